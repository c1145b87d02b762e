import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Game 0, screen 30: the memory grid. The lit cells (palette) show, hide, and are picked
 * by moving the cursor (counterB) with the arrows and 5: exactly the lit set scores (result screen 9,
 * bonusTimer), a wrong pick is a miss at once (bonusCount2); each answer brings a new grid.
 */
public class LightGridTest
{
    @Test
    public void picksTheLitCellsThenAWrongOne() throws Exception
    {
        // Easy gives a 3x3 grid, which the 3-wide arithmetic in pick relies on.
        Emulator.practise(0, 0, 0);                        // Easy: 3x3
        Emulator.screenshot("game30-memorize");
        int[] lit = recall();
        Emulator.screenshot("game30-recall");
        for (int i = 0; i < lit.length; i++)
            if (lit[i] == 1)
                pick(i);
        assertTrue("result", Emulator.waitScreen(9, 20));
        assertTrue("next round", Emulator.waitScreen(30, 60));
        Emulator.frames(2);
        assertEquals("scored", 1, Emulator.get("bonusTimer"));
        assertEquals("mode of a new round", 0, Emulator.get("mode"));
        int[] next = recall();
        // This compares references, so it shows a new array, not different cells.
        assertNotSame("a new grid", lit, next);
        int wrong = 0;
        // Picks the first unlit cell, a pick that is wrong at once.
        while (next[wrong] == 1)
            wrong++;
        pick(wrong);
        assertTrue("result", Emulator.waitScreen(9, 20));
        assertTrue("next round", Emulator.waitScreen(30, 60));
        assertEquals("missed", 1, Emulator.get("bonusCount2"));
        // The hit count stays at 1 after the miss.
        assertEquals("no score", 1, Emulator.get("bonusTimer"));
    }

    /** Waits for the lit cells to hide; they are the palette entries 1. */
    private static int[] recall() throws Exception
    {
        // Gives the grid up to 60 frames to hide (mode 1).
        for (int i = 0; i < 60 && ((Integer) Emulator.get("mode")).intValue() != 1; i++)
            Emulator.frames(1);
        assertEquals("recall", 1, Emulator.get("mode"));
        return (int[]) Emulator.get("palette");
    }

    /** Moves the cursor to cell i of the 3-wide grid and picks it. */
    private static void pick(int i) throws Exception
    {
        int at = ((Integer) Emulator.get("counterB")).intValue();
        // Rows first, then columns, one key per step. From cell 0 to cell 5: one DOWN (row 0 to
        // 1), then two RIGHTs (column 0 to 2).
        for (int r = at / 3; r != i / 3; r += r < i / 3 ? 1 : -1)
            Emulator.keys(r < i / 3 ? Emulator.DOWN : Emulator.UP);
        for (int c = at % 3; c != i % 3; c += c < i % 3 ? 1 : -1)
            Emulator.keys(c < i % 3 ? Emulator.RIGHT : Emulator.LEFT);
        assertEquals("cursor", i, Emulator.get("counterB"));
        Emulator.keys(Emulator.FIRE);
    }
}
