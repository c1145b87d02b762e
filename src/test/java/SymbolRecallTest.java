import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Game 1, screen 48: 3 to 5 symbols (slotValues, the cards of sheet /6 8) show for 30 ticks
 * and are covered (mode 2); "which was at position X?" (pickSlot) is answered by choosing among the offered
 * symbols (heightTable, activeRow) with left/right and 5. The right symbol scores (result screen 9,
 * bonusTimer); a wrong one is a miss (bonusCount2) and uncovers the asked slot (pickShown); each answer
 * brings new symbols.
 */
public class SymbolRecallTest
{
    @Test
    public void recallsOneSymbolRightAndOneWrong() throws Exception
    {
        Emulator.practise(0, 1, 0);
        Emulator.screenshot("game48-symbols");
        int[] slots = (int[]) Emulator.get("slotValues");
        choose(true);
        assertTrue("result", Emulator.waitScreen(9, 20));
        assertTrue("next round", Emulator.waitScreen(48, 60));
        // The new round's first update deals a new array. Until then slotValues still holds the
        // old one.
        for (int i = 0; i < 40 && Emulator.get("slotValues") == slots; i++)   // the new round's first update deals them
            Emulator.frames(1);
        assertEquals("scored", 1, Emulator.get("bonusTimer"));
        assertNotSame("new symbols", slots, Emulator.get("slotValues"));
        choose(false);
        assertTrue("result", Emulator.waitScreen(9, 20));
        // pickShown is set only by a wrong answer.
        assertEquals("the asked slot uncovered", true, Emulator.get("pickShown"));
        Emulator.screenshot("game48-wrong");
        assertTrue("next round", Emulator.waitScreen(48, 60));
        assertEquals("missed", 1, Emulator.get("bonusCount2"));
        // The miss leaves bonusTimer at the 1 from the right answer.
        assertEquals("no score", 1, Emulator.get("bonusTimer"));
    }

    /** Waits for the question, walks right to the right (or a wrong) offered symbol and picks it. */
    private static void choose(boolean right) throws Exception
    {
        // The symbols show for 30 ticks before mode 2 covers them; 80 frames allow for that.
        for (int i = 0; i < 80 && !Emulator.get("mode").equals(2); i++)
            Emulator.frames(1);
        assertEquals("question", 2, Emulator.get("mode"));
        int[] offered = (int[]) Emulator.get("heightTable");
        int asked = ((Integer) Emulator.get("pickValue")).intValue(), j = 0;
        // The first offered symbol equal to the asked one when right, the first different one when
        // wrong. This needs at least one of each among the offered symbols.
        while ((offered[j] == asked) != right)
            j++;
        for (int k = 0; k < j; k++)
            Emulator.keys(Emulator.RIGHT);
        // The cursor starts at 0, so j presses of right land on row j.
        assertEquals("chosen", j, Emulator.get("activeRow"));
        Emulator.screenshot("game48-question-" + right);
        Emulator.keys(Emulator.FIRE);
    }
}
