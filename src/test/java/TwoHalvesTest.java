import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Game 8, screen 51: cards (4, 6 or 9) each show one half (animTable[i][0]) of a 3x3 pattern
 * (animTable[i][1], cellOwners); the two halves of pattern 0 fill the whole pattern drawn at the left. The
 * cursor (cursor2) moves with the arrows, 5 picks a card (flags); the second pick settles the round: the two
 * halves of pattern 0 score (result screen 9, bonusTimer), other cards are a miss (bonusCount2). Each answer
 * brings new cards, and the session ends on its clock (10).
 */
public class TwoHalvesTest
{
    @Test
    public void picksTheTwoHalvesThenAWrongPair() throws Exception
    {
        Emulator.practise(3, 1, 0);
        int[][] cards = cards();
        Emulator.screenshot("game51-cards");
        // Picks every card of pattern 0. Its two halves are the two picks, and the second pick
        // settles the round.
        for (int i = 0; i < cards.length; i++)
            if (cards[i][1] == 0)
                pick(i);
        assertTrue("result", Emulator.waitScreen(9, 20));
        assertTrue("next round", Emulator.waitScreen(51, 60));
        assertEquals("scored", 1, Emulator.get("bonusTimer"));
        int[][] next = cards();
        assertNotSame("new cards", cards, next);
        int half = 0, other = 0;
        // half is the first card of pattern 0 and other is the first card of any other pattern.
        // Either loop runs off the array if no such card exists.
        while (next[half][1] != 0)
            half++;
        while (next[other][1] == 0)
            other++;
        pick(half);
        Emulator.screenshot("game51-picked");
        // A pattern-0 half paired with a foreign card has to count as a miss.
        pick(other);
        assertTrue("result", Emulator.waitScreen(9, 20));
        assertTrue("next round", Emulator.waitScreen(51, 60));
        assertEquals("missed", 1, Emulator.get("bonusCount2"));
        assertEquals("no score", 1, Emulator.get("bonusTimer"));
        // No further answers are given, so only the session clock can bring screen 10.
        assertTrue("time up", Emulator.waitScreen(10, 900));
    }

    /** Waits for the board and tells its cards: {half, pattern} each. */
    private static int[][] cards() throws Exception
    {
        for (int i = 0; i < 60 && !Emulator.get("boardShown").equals(true); i++)
            Emulator.frames(1);
        Emulator.frames(4);
        return (int[][]) Emulator.get("animTable");
    }

    /** Moves the cursor to card c and picks it. */
    private static void pick(int c) throws Exception
    {
        // Read on every pick because the grid width follows the card count (4, 6 or 9).
        int cols = ((Integer) Emulator.get("gridCols")).intValue();
        // Row first (index / cols), then column (index % cols). With 3 columns, card 7 is row 2,
        // column 1. Each loop re-reads cursor2 after every key and never ends if the cursor does
        // not move.
        for (int at; (at = ((Integer) Emulator.get("cursor2")).intValue()) / cols != c / cols;)
            Emulator.keys(at / cols < c / cols ? Emulator.DOWN : Emulator.UP);
        for (int at; (at = ((Integer) Emulator.get("cursor2")).intValue()) % cols != c % cols;)
            Emulator.keys(at % cols < c % cols ? Emulator.RIGHT : Emulator.LEFT);
        // Checked before FIRE so a stray cursor cannot pick the wrong card unnoticed.
        assertEquals("cursor", c, Emulator.get("cursor2"));
        Emulator.keys(Emulator.FIRE);
    }
}
