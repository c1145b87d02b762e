import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Game 4, screen 31: a board of symbol rows (pack /3 entry 0) whose last row hides up to
 * three answers (frameX, -1 = none); the candidate tiles (barWidths) are walked with right (pickIndex) and
 * taken with 5. Tiles summing to the answers score (result screen 9, bonusTimer), others are a miss
 * (bonusCount2); each answer brings a new board.
 */
public class SumPuzzleTest
{
    @Test
    public void takesTheAnswersThenWrongTiles() throws Exception
    {
        Emulator.practise(2, 0, 0);
        Emulator.screenshot("game31-board");
        int[] answers = (int[]) Emulator.get("frameX");
        take(true);
        assertTrue("result", Emulator.waitScreen(9, 20));
        assertTrue("next round", Emulator.waitScreen(31, 60));
        Emulator.frames(4);
        assertEquals("scored", 1, Emulator.get("bonusTimer"));
        // Checks identity: each board brings a new answers array.
        assertNotSame("a new board", answers, Emulator.get("frameX"));
        // fieldH counts the tiles taken and restarts at 0 on a new board.
        assertEquals("nothing taken", 0, Emulator.get("fieldH"));
        take(false);
        assertTrue("result", Emulator.waitScreen(9, 20));
        assertTrue("next round", Emulator.waitScreen(31, 60));
        assertEquals("missed", 1, Emulator.get("bonusCount2"));
        assertEquals("no score", 1, Emulator.get("bonusTimer"));
    }

    /** Takes as many tiles as there are answers, summing to the answers' sum when right, else not. */
    private static void take(boolean right) throws Exception
    {
        int[] answers = (int[]) Emulator.get("frameX"), tiles = (int[]) Emulator.get("barWidths");
        int n = ((Integer) Emulator.get("fieldW")).intValue(), sum = 0, set = 0;
        for (int k = 0; k < 3; k++)
            sum += answers[k] == -1 ? 0 : answers[k];
        // Tries every subset of the tiles as a bitmask, smallest first, and keeps the first that
        // fits. If none fits, set stays 0 and nothing is taken.
        for (int s = 1; s < 1 << tiles.length && set == 0; s++) {
            int count = 0, total = 0;
            for (int k = 0; k < tiles.length; k++)
                if ((s >> k & 1) == 1) {
                    count++;
                    total += tiles[k];
                }
            // Both cases take exactly fieldW tiles. The right case matches the sum; the wrong case
            // must differ from it.
            if (count == n && (total == sum) == right)
                set = s;
        }
        for (int k = 0; k < tiles.length; k++)
            if ((set >> k & 1) == 1) {
                // The cursor only moves right, so tiles are taken in rising index order and
                // pickIndex must not already be past k.
                while (((Integer) Emulator.get("pickIndex")).intValue() < k)
                    Emulator.keys(Emulator.RIGHT);
                // bitCount(set >> k) == 1 means k is the last tile of the set, so the shot shows
                // the board before the final take.
                if (k == tiles.length - 1 || Integer.bitCount(set >> k) == 1)
                    Emulator.screenshot("game31-" + right);
                Emulator.keys(Emulator.FIRE);
            }
    }
}
