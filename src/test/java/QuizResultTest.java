import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * How the questionnaire's result is chosen. Answer k of a question (tag letter A + k) is of type
 * k + 1; the type answered most often is the result, and of tied types the lower one.
 */
public class QuizResultTest
{
    @Test
    public void mostFrequentTypeWinsAndTiesGoToTheLowerType() throws Exception
    {
        Emulator.returningPlayer();
        Emulator.keys(Emulator.UP, Emulator.RIGHT, Emulator.FIRE);
        assertTrue("instructions", Emulator.waitScreen(66, 100));
        Emulator.frames(10);
        Emulator.keys(Emulator.FIRE);
        assertTrue("questions", Emulator.waitScreen(69, 50));
        // Type 5 answered three times, type 2 three times and type 1 twice, so types 2 and 5 tie.
        int[] types = { 4, 4, 4, 1, 1, 1, 0, 0 };                       // 3 x E, 3 x B, 2 x A (k = type - 1)
        for (int q = 0; q < 8; q++)
        {
            int[] order = (int[]) Emulator.get("keyCodes");             // the answer shown in each row
            int row = 0;
            // Walks down to the row that shows the wanted type. The row order can differ per
            // question, so it is read afresh each time.
            while (order[row] != types[q])
                row++;
            for (int i = 0; i < row; i++)
                Emulator.keys(Emulator.DOWN);
            Emulator.keys(Emulator.FIRE);
            // cellWidth counts the answers given. Waits up to 30 frames for it to move past q
            // before the next question.
            for (int i = 0; i < 30 && ((Integer) Emulator.get("cellWidth")).intValue() == q; i++)
                Emulator.frames(1);
            Emulator.frames(8);
        }
        // The units digit is type 1. Reading right to left: A 2, B 3, C 0, D 0, E 3.
        assertEquals("tally, one digit per type", 30032, Emulator.get("boardLeft"));
        // barX holds k (type - 1), so type 2 reads as 1.
        assertEquals("result: type 2 (B ties with E, the lower type wins)", 1, Emulator.get("barX"));
        assertEquals("saved result", 1, Emulator.record("BC4", 1)[660]);
    }
}
