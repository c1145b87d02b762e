import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * How screen 9 scores a round (timing band, streak bonus, the points of the difficulty band) and
 * how the report grades a game. The rounds' state (the answer, its time, the streak so far) is set in the running
 * game; the game itself is "True or false" (screen 47), reached as a random game.
 */
public class ScoringTest
{
    @Test
    public void scoresRoundsAndGradesTheGame() throws Exception
    {
        Emulator.returningPlayer();
        byte[] save = (byte[]) Emulator.get("saveData2");
        for (int i = 302; i <= 310; i++)
            save[i] = 0;
        save[308] = 2;
        Emulator.keys(Emulator.DOWN, Emulator.DOWN, Emulator.FIRE);
        assertTrue("instructions", Emulator.waitScreen(66, 200));
        Emulator.frames(4);
        Emulator.keys(Emulator.FIRE);
        assertTrue("the game", Emulator.waitScreen(47, 140));

        // Right and fast (answered before the early mark), the 5th in a row: 120 % and 105 %.
        int change = round(0L, 4, 1);
        // One integer division over both factors. For 150 points: 150 * 120 * 105 / 10000 = 189.
        assertEquals(points * 120 * 105 / 10000, change);
        assertEquals("Fast! banner", 1, Emulator.get("difficulty"));
        assertEquals("streak banner", 5, Emulator.get("fastMode"));
        Emulator.frames(2);
        Emulator.screenshot("scoring-9-fast-5-in-a-row");
        // Right but slow (after the late mark): 80 %, and no streak bonus below 5.
        change = round(10000L, 0, 1);
        assertEquals(points * 80 / 100, change);
        assertEquals("Slow! banner", -1, Emulator.get("difficulty"));
        // On time, 10 and 15 in a row: 115 % and 130 %.
        change = round(2600L, 9, 1);
        assertEquals(points * 115 / 100, change);
        assertEquals("Good! banner", 0, Emulator.get("difficulty"));
        change = round(2600L, 14, 1);
        assertEquals(points * 130 / 100, change);
        // A wrong answer takes the plain points off and ends the streak.
        change = round(2600L, 3, -1);
        // A miss takes only the plain points; no timing or streak factor applies.
        assertEquals(-points, change);
        assertEquals("streak", 0, Emulator.get("combo"));
        // bonusTimer counts the right answers (four rounds so far), bonusCount2 the misses.
        assertEquals("answers", 4, Emulator.get("bonusTimer"));
        assertEquals("misses", 1, Emulator.get("bonusCount2"));

        // A game of 20 right answers, all fast and in a row, then time up: every rating is Great, grade 0.
        Emulator.set("bonusTimer", new Integer(20));
        Emulator.set("bonusCount2", new Integer(0));
        Emulator.set("combo", new Integer(20));
        Emulator.set("comboCount2", new Integer(20));
        Emulator.set("flatCount", new Integer(0));
        Emulator.set("frameStamp", new Long(0));
        // Set as above, the game has to reach time up (10) within 20 frames.
        assertTrue("time up", Emulator.waitScreen(10, 20));
        assertTrue("report", Emulator.waitScreen(87, 60));
        int[] ratings = (int[]) Emulator.get("ratings");
        for (int i = 0; i < 4; i++)
            assertEquals("rating " + i, 3, ratings[i]);
        // animFrame3 holds the grade; 0 is the best one.
        assertEquals("grade", 0, Emulator.get("animFrame3"));
        Emulator.frames(80);
        Emulator.screenshot("scoring-87-report");
    }

    /** Points of a right answer in the last round's difficulty band (gridB: 100, 150, 200). */
    private static int points;

    /** Plays one round with the given answer time, streak so far and result; the change of rawScore. */
    private static int round(long elapsed, int streak, int result) throws Exception
    {
        assertTrue("next round", Emulator.waitScreen(47, 40));
        Emulator.frames(3);
        // animTick / 33 picks the band, capped at 2. animTick 40 gives 150 points; 70 and above
        // give 200.
        points = 100 + 50 * Math.min(2, ((Integer) Emulator.get("animTick")).intValue() / 33);
        int before = ((Integer) Emulator.get("rawScore")).intValue();
        // The round state is set only after the round's screen is up, and before the game answers
        // and moves to 9.
        Emulator.set("combo", new Integer(streak));
        Emulator.set("elapsedTime", new Long(elapsed));
        Emulator.set("bonus", new Integer(result));
        assertTrue("feedback", Emulator.waitScreen(9, 20));
        Emulator.frames(2);                                // screenId is set before the screen's enter scores the round
        return ((Integer) Emulator.get("rawScore")).intValue() - before;
    }
}
