import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The questionnaire (string 410). From the main menu's right panel: instructions (66), 8 questions
 * of screen 69 answered by keys, the result, the score count-up, back to the menu; the result, its date and
 * the stamp are saved in "BC4", every category score rises by 10..30, and the cooldown then keeps the
 * questionnaire closed.
 */
public class QuizTest
{
    /** Waits up to maxFrames for the GameCanvas int field name to equal value; tells whether it did. */
    static boolean waitField(String name, int value, int maxFrames) throws Exception
    {
        // The loop may stop on maxFrames, so the field is read once more for the answer.
        for (int i = 0; i < maxFrames && ((Integer) Emulator.get(name)).intValue() != value; i++)
            Emulator.frames(1);
        return ((Integer) Emulator.get(name)).intValue() == value;
    }

    @Test
    public void answersEightQuestionsAndSeesTheResult() throws Exception
    {
        Emulator.returningPlayer();
        Emulator.keys(Emulator.UP, Emulator.RIGHT, Emulator.FIRE);    // focus to the panels, the right one: 410
        assertTrue("instructions", Emulator.waitScreen(66, 100));
        Emulator.frames(60);                                            // the text scrolls into its box
        Emulator.screenshot("quiz-66-instructions");
        Emulator.keys(Emulator.FIRE);
        assertTrue("questions", Emulator.waitScreen(69, 50));
        // A copy, so the baseline keeps the scores from before the answers even if the game's
        // array changes.
        int[] scores = ((int[]) Emulator.get("playerScores")).clone();
        for (int q = 0; q < 8; q++)
        {
            // cellWidth counts the answers given so far.
            assertEquals("answers given", q, Emulator.get("cellWidth"));
            Emulator.keys(Emulator.DOWN, Emulator.DOWN, Emulator.UP);    // to the second answer
            if (q == 0)
                Emulator.screenshot("quiz-69-question");
            Emulator.keys(Emulator.FIRE);
            // mode 10 is the next question; mode 11 follows the eighth answer.
            assertTrue("next question", waitField("mode", q < 7 ? 10 : 11, 30));
        }
        Emulator.frames(20);
        Emulator.screenshot("quiz-69-result");
        int result = ((Integer) Emulator.get("barX")).intValue();
        byte[] save = Emulator.record("BC4", 1);
        // Offsets in the saved record: 545 counts questionnaires, 660 holds the newest result, 681
        // counts results towards the summary.
        assertEquals("questionnaires taken", 1, save[545]);
        assertEquals("newest result in the history", result, save[660]);
        assertEquals("results towards the summary", 1, save[681]);
        // The year is two bytes at 669, so either nonzero byte shows a stamp.
        assertTrue("stamp (year)", save[669] != 0 || save[670] != 0);

        Emulator.keys(Emulator.FIRE);                                   // the score count-up
        // The count-up ends in phase 3, within 150 frames.
        assertTrue("count-up done", waitField("phase", 3, 150));
        Emulator.screenshot("quiz-69-score");
        int[] raised = (int[]) Emulator.get("playerScores");
        for (int i = 0; i < 4; i++)
            assertTrue("category " + i + " +10..30", raised[i] - scores[i] >= 10 && raised[i] - scores[i] <= 30);
        Emulator.keys(Emulator.FIRE, Emulator.FIRE);                    // "your type", then back
        assertTrue("main menu", Emulator.waitScreen(2, 150));
        Emulator.frames(10);
        if (Emulator.screen() == 59)                                    // a queued greeting may show first
            Emulator.keys(Emulator.SOFT_RIGHT);
        assertTrue("main menu again", Emulator.waitScreen(2, 100));
        // Right after a questionnaire the cooldown has to close it.
        assertFalse("cooldown", (Boolean) Emulator.get("quizOpen"));
        Emulator.keys(Emulator.UP, Emulator.RIGHT, Emulator.FIRE);
        Emulator.frames(10);
        Emulator.screenshot("quiz-2-closed");
        // FIRE on the right panel must leave the menu (screen 2) as it was.
        assertEquals("the questionnaire stays closed", 2, Emulator.screen());
    }
}
