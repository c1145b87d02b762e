import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Game 5, screen 39: four boxes of pegs on a 2x2 grid, picked with the arrows (cursor2)
 * and 5 from fewest to most pegs (playerOrder), or from most to fewest when comboCount is 1. The right
 * order scores (result screen 9, bonusTimer), a wrong first pick is a miss at once (bonusCount2); each
 * answer brings new boxes.
 */
public class PegCountTest
{
    @Test
    public void picksTheBoxesInOrderThenAWrongOne() throws Exception
    {
        Emulator.practise(2, 1, 0);
        Emulator.screenshot("game39-boxes");
        int[] order = (int[]) Emulator.get("playerOrder");
        for (int i = 0; i < 4; i++)
            pick(order[Emulator.get("comboCount").equals(0) ? i : 3 - i]);
        assertTrue("result", Emulator.waitScreen(9, 20));
        assertTrue("next round", Emulator.waitScreen(39, 60));
        Emulator.frames(4);
        assertEquals("scored", 1, Emulator.get("bonusTimer"));
        int[] next = (int[]) Emulator.get("playerOrder");
        // This compares references, so it shows a new array.
        assertNotSame("new boxes", order, next);
        // Picking the box that belongs last is a wrong first pick.
        pick(next[Emulator.get("comboCount").equals(0) ? 3 : 0]);
        assertTrue("result", Emulator.waitScreen(9, 20));
        assertTrue("next round", Emulator.waitScreen(39, 60));
        assertEquals("missed", 1, Emulator.get("bonusCount2"));
        assertEquals("no score", 1, Emulator.get("bonusTimer"));
    }

    /** Moves the cursor to box b (0 1 over 2 3) and picks it. */
    private static void pick(int b) throws Exception
    {
        int at = ((Integer) Emulator.get("cursor2")).intValue();
        // On a 2x2 grid each axis needs at most one key. From box 0 to box 3: DOWN, then RIGHT.
        if (at / 2 != b / 2)
            Emulator.keys(at / 2 < b / 2 ? Emulator.DOWN : Emulator.UP);
        if (at % 2 != b % 2)
            Emulator.keys(at % 2 < b % 2 ? Emulator.RIGHT : Emulator.LEFT);
        assertEquals("cursor", b, Emulator.get("cursor2"));
        Emulator.keys(Emulator.FIRE);
    }
}
