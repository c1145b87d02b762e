import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.time.LocalDate;
import java.time.LocalDateTime;
import org.junit.After;
import org.junit.Test;

/**
 * The daily test from the main menu's left panel: the pre-test question (63), four games one per
 * category, each after the progress map (67) and its instructions (66), the result (70), the comment (74), the
 * answer and the unlocks (64, 65), the post-test menu (73); the category ratings by the rule of screen 10, the
 * scores, the history (the oldest of 8 tests dropped) and the stamp in "BC4"; then the 6-hour cooldown of the panel.
 */
public class DailyTestTest
{
    @After
    public void close() throws Exception
    {
        Emulator.stop();
    }

    /**
     * The whole test. Each game is answered right once, then given its points and its category rating and ended
     * on its clock; screen 10 moves the rating towards the points: expected = 200 + rating * 300 / 1000, below it
     * by (points - expected) * 30 / expected, above it by (points - expected) * 60 / (1000 - expected), over 1000
     * points by 60, kept within 0..1000.
     */
    @Test
    public void takesTheTestAndSavesIt() throws Exception
    {
        Emulator.returningPlayer();
        // History layout: byte 99 is the count, and each test takes 12 bytes from byte 3, with
        // each category as a 2-byte little-endian rating. Test t, category g sits at 3 + 12t + 2g;
        // for example, test 7, category 3 is at 93.
        byte[] history = (byte[]) Emulator.get("saveData2");    // a full history: 8 tests, ratings 10 * test + category
        history[99] = 8;
        for (int t = 0; t < 8; t++)
            for (int g = 0; g < 4; g++) {
                history[3 + t * 12 + 2 * g] = (byte) (10 * t + g);
                // The high byte is 0, so each rating is only its low byte 10t + g, and the shift
                // check below can compare single bytes.
                history[4 + t * 12 + 2 * g] = 0;
            }
        HubTest.leftPanel();
        Emulator.keys(Emulator.FIRE);
        assertTrue("question", Emulator.waitScreen(63, 30));
        shown();
        Emulator.keys(Emulator.FIRE);                      // the question, then its answer menu
        shown();
        Emulator.frames(12);
        // The questions are numbered from 93, and beatPattern gives the right answer's place in
        // the menu, reached by that many DOWN presses.
        int question = (Integer) Emulator.get("choiceIndex") - 93;
        int right = ((int[]) Emulator.get("beatPattern"))[question];
        for (int i = 0; i < right; i++)
            Emulator.keys(Emulator.DOWN);
        Emulator.screenshot("daily-63-answer-menu");
        Emulator.keys(Emulator.FIRE);
        assertEquals("the answer kept for screen 64", right, Emulator.get("expectedValue"));
        shown();
        Emulator.keys(Emulator.FIRE);

        int[] games = { 1, 3, 5, 8 };                      // the second test: the second game of each category
        int[][] cases = { { 500, 200 }, { 500, 600 }, { 980, 1200 }, { 10, 0 } };   // {rating, points}
        // Worked: rating 500 gives an expected 350; 200 points move it by -150 * 30 / 350 = -12
        // (truncated), giving 488; 600 points move it by 250 * 60 / 650 = +23, giving 523; 980 +
        // 60 = 1040 is clamped to 1000; rating 10 gives an expected 203, so 0 points move it by
        // -30, and -20 is clamped to 0.
        int[] rated = { 488, 523, 1000, 0 };               // below, above, over 1000 (clamped), below (clamped)
        int[] scores = new int[4];
        for (int g = 0; g < 4; g++) {
            int screen = FirstLaunchTest.nextGame(games[g], "daily-67-" + g);
            assertEquals("its category on the map", g, Emulator.get("routeStep"));
            Emulator.frames(20);
            FirstLaunchTest.answer(screen, true);
            assertTrue("feedback", Emulator.waitScreen(9, 40));
            assertTrue("back in the game", Emulator.waitScreen(screen, 60));
            ((int[]) Emulator.get("playerScores"))[g] = cases[g][0];
            Emulator.set("performancePoints", new Integer(cases[g][1]));
            // A zero clock stamp ends the game on its time, so screen 10 comes without playing the
            // game out.
            Emulator.set("frameStamp", new Long(0));
            assertTrue("time up", Emulator.waitScreen(10, 40));
            Emulator.frames(2);
            assertEquals("rating " + g, rated[g], ((int[]) Emulator.get("playerScores"))[g]);
            scores[g] = (Integer) Emulator.get("actionDelay");
            assertTrue("score " + g, scores[g] > 0);
            for (int i = 0; i < 10 && Emulator.screen() == 10; i++) {
                Emulator.keys(Emulator.FIRE);              // after 3.8 s, and any award it brings
                Emulator.frames(20);
            }
        }

        assertTrue("result", Emulator.waitScreen(70, 60));
        Emulator.frames(40);
        Emulator.screenshot("daily-70-score");
        Emulator.keys(Emulator.FIRE);                      // skips the count
        Emulator.frames(30);
        Emulator.keys(Emulator.FIRE);                      // the bar chart of today's scores
        Emulator.frames(100);
        Emulator.screenshot("daily-70-chart");
        for (int i = 0; i < 10 && Emulator.screen() == 70; i++) {
            Emulator.keys(Emulator.FIRE);
            Emulator.frames(20);
        }
        assertTrue("comment", Emulator.waitScreen(74, 300));
        // The weakest category is 3 (rated 0), so its text is 263 + 3. The best is 2 (rated 1000),
        // giving 268 + 2.
        assertEquals("second comment: the weakest category's", 263 + 3, Emulator.get("holdMax"));
        assertEquals("or the best category's", 268 + 2, Emulator.get("iconB"));
        shown();
        Emulator.screenshot("daily-74");
        Emulator.keys(Emulator.FIRE);
        shown();
        Emulator.keys(Emulator.FIRE);
        assertTrue("answer", Emulator.waitScreen(64, 30));
        shown();
        Emulator.keys(Emulator.FIRE);                      // the question again
        shown();
        Emulator.keys(Emulator.FIRE);                      // its answer
        shown();
        Emulator.screenshot("daily-64-answer");
        LocalDate before = LocalDate.now();                // the day this key stamps, or the next if midnight comes
        Emulator.keys(Emulator.FIRE);                      // the unlocks: game 1 after the first daily test
        assertTrue("new games", Emulator.waitScreen(65, 30));
        Emulator.frames(80);
        Emulator.screenshot("daily-65");
        for (int i = 0; i < 10 && Emulator.screen() != 73; i++) {
            Emulator.keys(Emulator.FIRE);                  // the new games, and the award of the test count
            Emulator.frames(60);
        }
        assertTrue("post-test menu", Emulator.waitScreen(73, 30));
        Emulator.screenshot("daily-73");

        byte[] save = Emulator.record("BC4", 1);
        assertEquals("history full", 8, save[99]);
        // The newest test fills the last slot, so the old test t + 1 now sits at slot t and the
        // first test is gone.
        for (int t = 0; t < 7; t++)
            for (int g = 0; g < 4; g++)
                assertEquals("history " + t + " one test older", 10 * (t + 1) + g, save[3 + t * 12 + 2 * g]);
        for (int g = 0; g < 4; g++) {
            assertEquals("game order " + g, games[g], save[220 + g]);
            // Scores are 16-bit little-endian; the high byte is read signed, which holds for
            // scores below 32768.
            assertEquals("score " + g, scores[g], (save[224 + 2 * g] & 255) | save[225 + 2 * g] << 8);
            int at = 3 + (save[99] - 1) * 12 + 2 * g;
            assertEquals("history " + g, rated[g], (save[at] & 255) | save[at + 1] << 8);
        }
        assertEquals("weakest category", 3, save[398]);
        assertEquals("tests done", 2, save[232]);
        assertEquals("game 1 unlocked", 2, save[303]);
        // The stamp is stored as a little-endian year, a 0-based month and a day.
        LocalDate stamped = LocalDate.of((save[293] & 255) | save[294] << 8, save[295] + 1, save[296]);
        // The stamp may fall on the day of the key press or the next day, in case midnight passed
        // in between.
        assertTrue("stamp " + stamped, !stamped.isBefore(before) && !stamped.isAfter(LocalDate.now()));

        Emulator.keys(Emulator.DOWN, Emulator.FIRE);       // main menu
        assertTrue("main menu", Emulator.waitScreen(2, 60));
        Emulator.frames(4);
        Emulator.screenshot("daily-2-closed");
        assertEquals("the panel is closed", Boolean.FALSE, Emulator.get("dailyTestOpen"));
        HubTest.leftPanel();
        Emulator.keys(Emulator.FIRE);
        Emulator.frames(10);
        assertEquals("no test", 2, Emulator.screen());
    }

    /**
     * The cooldown: a test stamped 1 hour ago holds the panel closed for the 5 hours left, one stamped 7 hours ago
     * lets it open. In the first hour of a month the first stamp is the month's start (a stamp in the month before
     * counts as a day ago), and the wait is 6 hours less its minutes. The test then quit from its first game
     * leaves the menus drawn: Records -> Statistics (90) has its sprite.
     */
    @Test
    public void panelWaitsSixHours() throws Exception
    {
        Emulator.returningPlayer();
        LocalDateTime now = LocalDateTime.now();
        // Worked: in the first hour of a month's first day, at 00:25, ago is 25 so the stamp stays
        // in this month, and the wait is (360 - 25) * 60000 = 20,100,000 ms.
        int ago = now.getDayOfMonth() == 1 && now.getHour() == 0 ? now.getMinute() : 60;
        stamp(now.minusMinutes(ago));
        assertEquals(ago + " minutes ago: closed", Boolean.FALSE, Emulator.get("dailyTestOpen"));
        long left = (Long) Emulator.get("delayMillis"), wait = (360 - ago) * 60000L;
        // The game counts down from the stamp's whole second, so up to a minute may already be
        // gone.
        assertTrue("about " + wait + " ms to wait: " + left, left > wait - 60000 && left <= wait);
        HubTest.leftPanel();
        Emulator.keys(Emulator.FIRE);
        Emulator.frames(10);
        assertEquals("no test", 2, Emulator.screen());
        // Seven hours is past the 6-hour cooldown.
        stamp(LocalDateTime.now().minusHours(7));
        assertEquals("7 hours ago: open", Boolean.TRUE, Emulator.get("dailyTestOpen"));
        Emulator.keys(Emulator.FIRE);
        assertTrue("the test's question", Emulator.waitScreen(63, 30));

        shown();                                           // quit from its first game
        Emulator.keys(Emulator.FIRE);
        shown();
        Emulator.frames(12);
        Emulator.keys(Emulator.FIRE);
        shown();
        Emulator.keys(Emulator.FIRE);
        FirstLaunchTest.nextGame(1, "daily-67-quit");
        Emulator.keys(Emulator.SOFT_LEFT);
        assertTrue("pause menu", Emulator.waitScreen(11, 30));
        PauseTest.quitToMainMenu();
        Emulator.frames(4);
        shown();                                           // "stopped already?", until a key
        Emulator.keys(Emulator.FIRE);
        HubTest.moveTo(18);
        Emulator.keys(Emulator.FIRE);
        assertTrue("records", Emulator.waitScreen(93, 20));
        Emulator.keys(Emulator.FIRE);
        assertTrue("statistics menu", Emulator.waitScreen(90, 20));
        Emulator.frames(4);
        Emulator.screenshot("daily-90-after-quit");
        assertNotNull("the sprite it draws", ((Object[]) Emulator.get("sprites"))[10]);
    }

    /**
     * Stamps the last test at the local time c (save bytes 293..299, as stampClock writes them; on the clock, as the
     * game counts, whatever a daylight saving change did) and lets the menu look again.
     */
    private static void stamp(LocalDateTime c) throws Exception
    {
        byte[] save = (byte[]) Emulator.get("saveData2");
        // The year is split into a low and a high byte, and the month is 0-based, the same way the
        // save check above reads them.
        save[293] = (byte) c.getYear();
        save[294] = (byte) (c.getYear() >> 8);
        save[295] = (byte) (c.getMonthValue() - 1);
        save[296] = (byte) c.getDayOfMonth();
        save[297] = (byte) c.getHour();
        save[298] = (byte) c.getMinute();
        save[299] = (byte) c.getSecond();
        Emulator.set("dailyTestWaiting", Boolean.FALSE);      // the menu's own wait for the cooldown's end
        Emulator.frames(4);
    }

    /**
     * Waits until the message box has shown its text: its state 2, held for more than 2 frames since its last line
     * came into view. A text taller than its box scrolls in from below, a pixel each 100 ms of the game's clock, the
     * text's whole height (the question 95, the longest of 93-112, about 7 s); 600 frames give a slow machine room.
     */
    private static void shown() throws Exception
    {
        boolean shown = false;
        // The loop waits for state 2 to have lasted more than 2 ticks, up to 601 checks.
        for (int i = 0; i <= 600 && !(shown = (Integer) Emulator.get("hitCount2") == 2 && (Integer) Emulator.get("delayTicks") > 2); i++)
            Emulator.frames(1);
        assertTrue("the message shown", shown);
        // Two more frames let the box take the next key press.
        Emulator.frames(2);
    }
}
