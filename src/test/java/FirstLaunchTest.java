import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;
import org.junit.Test;

/**
 * First launch: from a fresh store, the greeting, the main menu's left panel, message 74, then the
 * initial test: its four games end after 3 answers each with no clock, the result (70), message 656, the profile
 * (60, 61, 62) saved with award 1, and the main menu.
 */
public class FirstLaunchTest
{
    @Test
    public void initialTestThenTheProfile() throws Exception
    {
        Emulator.toMainMenu(false);
        // On a first launch, a bubble (59) follows the main menu that toMainMenu reached.
        assertTrue("first bubble", Emulator.waitScreen(59, 30));
        Emulator.frames(10);
        Emulator.keys(Emulator.FIRE);
        assertTrue("main menu", Emulator.waitScreen(2, 30));
        Emulator.frames(4);
        HubTest.leftPanel();
        Emulator.keys(Emulator.FIRE);
        assertTrue("message 74", Emulator.waitScreen(59, 30));
        assertEquals(74, Emulator.get("messageId"));
        Emulator.frames(10);
        Emulator.keys(Emulator.FIRE);
        for (int game = 0; game < 4; game++) {
            // The first game of each category: slots 0, 2, 4 and 7, the same first slots that
            // practise uses.
            int screen = nextGame(new int[] { 0, 2, 4, 7 }[game], "first-67-" + game);
            Emulator.frames(20);
            Emulator.screenshot("first-game-" + game);
            Object clock = Emulator.get("frameStamp");
            Emulator.frames(20);
            // An unchanged stamp over 20 frames shows that the initial test runs without a clock.
            assertEquals("no clock", clock, Emulator.get("frameStamp"));
            for (int answer = 0; answer < 3; answer++) {
                assertTrue("answer " + answer, Emulator.waitScreen(screen, 100));
                Emulator.frames(20);
                // The answers go right, wrong, right, so each game ends with two right answers.
                answer(screen, answer != 1);
                assertTrue("feedback", Emulator.waitScreen(9, 40));
            }
            assertTrue("game over after 3 answers", Emulator.waitScreen(10, 100));
            Emulator.frames(2);                            // screenId is set before the screen's enter rates the game
            // The initial rating of the category: the progress of the right answers * 10 / 3.
            int progress = (Integer) Emulator.get("animTick");
            assertTrue("progress " + progress, progress > 0);
            // Worked: progress 20 gives a rating of 20 * 10 / 3 = 66, with integer division.
            assertEquals("rating", progress * 10 / 3, ((int[]) Emulator.get("playerScores"))[game]);
        }
        assertTrue("result", Emulator.waitScreen(70, 100));
        Emulator.frames(40);
        Emulator.screenshot("first-70");
        // At most 20 presses, 30 frames apart, to move past the result's steps.
        for (int i = 0; i < 20 && Emulator.screen() == 70; i++) {
            Emulator.keys(Emulator.FIRE);
            Emulator.frames(30);
        }
        assertTrue("message 656", Emulator.waitScreen(59, 300));
        assertEquals(656, Emulator.get("messageId"));
        Emulator.frames(10);
        Emulator.screenshot("first-656");
        Emulator.keys(Emulator.FIRE);
        assertTrue("profile", Emulator.waitScreen(60, 60));
        Emulator.frames(10);
        Emulator.screenshot("first-60");

        // The profile: a name typed with a delete, the second choice, born on this day in 1992 (a leap year: a 29
        // February too; the year first, so that no year on the way shortens the month).
        ProfileTest.type("ABL");
        ProfileTest.press(2, 6);                               // the delete key after Z
        assertEquals("typed, one deleted", "AB", Emulator.get("playerName"));
        Emulator.keys(Emulator.SOFT_LEFT);
        assertTrue("choice", Emulator.waitScreen(61, 20));
        Emulator.keys(Emulator.RIGHT);
        Emulator.frames(2);
        Emulator.screenshot("first-61");
        Emulator.keys(Emulator.FIRE);
        assertTrue("date of birth", Emulator.waitScreen(62, 20));
        Calendar today = Calendar.getInstance();
        int month = today.get(Calendar.MONTH) + 1, day = today.get(Calendar.DAY_OF_MONTH);
        ProfileTest.setField(2, 1992);
        ProfileTest.setField(1, month);
        ProfileTest.setField(0, day);
        Emulator.screenshot("first-62");
        Emulator.keys(Emulator.SOFT_LEFT);                     // saved; the profile's award pops up
        Emulator.frames(10);
        // The award is read from the store itself, which shows the profile's save reached the
        // record.
        assertEquals("award 1, the profile", 1, Emulator.record("BC4", 1)[313]);
        Emulator.keys(Emulator.FIRE);
        assertTrue("main menu", Emulator.waitScreen(2, 40));
        byte[] save = Emulator.record("BC4", 1);
        assertEquals("the first launch is over", 1, save[232]);
        assertEquals("a profile", 1, save[547]);
        assertEquals("name, choice and date flags", 7, save[392]);
        assertEquals("choice", 1, save[380]);
        // Unused name places hold -1.
        assertArrayEquals("name", new byte[] { 'A', 'B', -1, -1, -1, -1 }, ProfileTest.slice(save, 373, 6));
        // The date is stored as digits with 46 ('.') between them: month, day, year. For example,
        // 2 March gives 0,3,46,0,2,46,1,9,9,2.
        assertArrayEquals("date", new byte[] { (byte) (month / 10), (byte) (month % 10), 46, (byte) (day / 10), (byte) (day % 10), 46, 1, 9, 9, 2 },
                          ProfileTest.slice(save, 381, 10));
        assertTrue("message", Emulator.waitScreen(59, 30));  // the main menu tells of the first save
        assertEquals("the name in the text's template", "AB, your profile is saved.", Emulator.get("currentText"));
        Emulator.frames(10);
        Emulator.keys(Emulator.FIRE);
        assertTrue("main menu", Emulator.waitScreen(2, 30));
    }

    /** The progress map (67) of the test's next game, its three blinks, then the instructions to the game's screen (returned). */
    static int nextGame(int game, String screenshot) throws Exception
    {
        assertTrue("progress map", Emulator.waitScreen(67, 60));
        assertEquals("game", game, Emulator.get("bonusIndex"));
        // The loop waits up to 60 frames for the third blink; the screenshot is taken even if it
        // did not come.
        for (int i = 0; i < 60 && (Integer) Emulator.get("blinkCount") < 3; i++)
            Emulator.frames(1);
        Emulator.screenshot(screenshot);
        Emulator.fireUntilGone(67, 120);
        return Emulator.startGame();
    }

    /** Answers the round on screen: game 13 by its digit keys, the others by the round's result (bonus). */
    static void answer(int screen, boolean right) throws Exception
    {
        if (screen == 13) {
            // A wrong answer is the right value plus 1. Each digit is sent as its char, whose code
            // 48..57 is the MIDP number key.
            int value = ((Integer) Emulator.get("compareValue")).intValue() + (right ? 0 : 1);
            for (char digit : String.valueOf(value).toCharArray())
                Emulator.keys(digit);
        } else
            Emulator.set("bonus", new Integer(right ? 1 : -1));
    }
}
