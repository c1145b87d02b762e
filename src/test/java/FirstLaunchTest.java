import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Issue 12 (J4, first launch): from a fresh store, the greeting, the main menu's left panel, message 74, then the
 * initial test: its four games end after 3 answers each with no clock, the result (70), message 656 and the profile
 * (60).
 */
public class FirstLaunchTest
{
    @Test
    public void initialTestLeadsToTheProfile() throws Exception
    {
        Emulator.toMainMenu(false);
        assertTrue("first bubble", Emulator.waitScreen(59, 30));
        Emulator.frames(10);
        Emulator.keys(Emulator.FIRE);
        assertTrue("main menu", Emulator.waitScreen(2, 30));
        Emulator.frames(4);
        Emulator.keys(Emulator.UP, Emulator.LEFT, Emulator.FIRE);
        assertTrue("message 74", Emulator.waitScreen(59, 30));
        assertEquals(74, Emulator.get("messageId"));
        Emulator.frames(10);
        Emulator.keys(Emulator.FIRE);
        for (int game = 0; game < 4; game++) {
            assertTrue("progress map " + game, Emulator.waitScreen(67, 60));
            assertEquals("game", new int[] { 0, 2, 4, 7 }[game], Emulator.get("bonusIndex"));
            Emulator.frames(50);
            Emulator.keys(Emulator.FIRE);
            assertTrue("instructions " + game, Emulator.waitScreen(66, 300));
            Emulator.frames(10);
            Emulator.keys(Emulator.FIRE);
            int screen = ((int[]) Emulator.get("highScores"))[(Integer) Emulator.get("bonusIndex")];
            assertTrue("game " + screen, Emulator.waitScreen(screen, 150));
            Emulator.frames(20);
            Emulator.screenshot("first-game-" + game);
            Object clock = Emulator.get("frameStamp");
            Emulator.frames(20);
            assertEquals("no clock", clock, Emulator.get("frameStamp"));
            for (int answer = 0; answer < 3; answer++) {
                assertTrue("answer " + answer, Emulator.waitScreen(screen, 100));
                Emulator.frames(20);
                answer(screen, answer != 1);
                assertTrue("feedback", Emulator.waitScreen(9, 40));
            }
            assertTrue("game over after 3 answers", Emulator.waitScreen(10, 100));
            // The initial rating of the category: the progress of the right answers * 10 / 3.
            int progress = (Integer) Emulator.get("animTick");
            assertTrue("progress " + progress, progress > 0);
            assertEquals("rating", progress * 10 / 3, ((int[]) Emulator.get("playerScores"))[game]);
        }
        assertTrue("result", Emulator.waitScreen(70, 100));
        Emulator.frames(40);
        Emulator.screenshot("first-70");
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
    }

    /** Answers the round on screen: game 13 by its digit keys, the others by the round's result (bonus). */
    static void answer(int screen, boolean right) throws Exception
    {
        if (screen == 13) {
            int value = ((Integer) Emulator.get("compareValue")).intValue() + (right ? 0 : 1);
            for (char digit : String.valueOf(value).toCharArray())
                Emulator.keys(digit);
        } else
            Emulator.set("bonus", new Integer(right ? 1 : -1));
    }
}
