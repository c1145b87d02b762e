import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * A practice session: answers counted on screen 9, time up after 50 s (10), the report (87)
 * with its grade, back to the main menu, the best score stored per game and difficulty in "BC4".
 */
public class SessionTest
{
    @Test
    public void playsASessionToTheReport() throws Exception
    {
        Emulator.returningPlayer();
        ((byte[]) Emulator.get("saveData2"))[308] = 2;     // unlock game 6, "True or false" (screen 47)
        Emulator.keys(Emulator.DOWN, Emulator.FIRE);       // Practice
        assertTrue("categories", Emulator.waitScreen(5, 40));
        Emulator.frames(4);
        Emulator.keys(Emulator.DOWN, Emulator.FIRE);       // Numbers
        assertTrue("games", Emulator.waitScreen(4, 40));
        Emulator.frames(4);
        Emulator.keys(Emulator.DOWN, Emulator.DOWN, Emulator.FIRE);
        assertTrue("difficulty", Emulator.waitScreen(6, 40));
        Emulator.frames(4);
        Emulator.keys(Emulator.FIRE);                      // Easy
        assertEquals("the game", 47, Emulator.startGame());
        long start = System.currentTimeMillis();
        int answers = 0;
        int[] answered = null;
        // Capped at 60 s of wall time, in case time up never comes.
        while (Emulator.screen() != 10 && System.currentTimeMillis() - start < 60000) {
            Emulator.frames(2);
            // A nonzero width means no statement is waiting for an answer.
            if (Emulator.screen() != 47 || ((Integer) Emulator.get("width")).intValue() != 0)
                continue;                                  // until a statement waits for its answer
            // The right answer to the statement a op b (rel) c [op d]: left picks True, right False.
            int[] t = (int[]) Emulator.get("equationTerms");
            // An operator of 4 on the right side means it is the single value c.
            int left = apply(t[0], t[1], t[2]), right = t[5] == 4 ? t[4] : apply(t[4], t[5], t[6]);
            // Relations: 0 equal, 1 greater, 2 less, anything else not equal.
            boolean holds = t[3] == 0 ? left == right : t[3] == 1 ? left > right : t[3] == 2 ? left < right : left != right;
            Emulator.keys(holds ? Emulator.LEFT : Emulator.RIGHT, Emulator.FIRE);
            // The same array means the same statement is still up, so only a new array counts as a
            // new answer.
            if (t != answered)
                answers++;
            answered = t;
        }
        assertTrue("time up", Emulator.waitScreen(10, 10));
        // More than 45 s of wall time shows the session ran its full time.
        assertTrue("about 50 s", System.currentTimeMillis() - start > 45000);
        int counted = ((Integer) Emulator.get("bonusTimer")).intValue();
        // The last answer may meet the end of the time and not be scored.
        assertTrue("answers counted: " + counted + " of " + answers, counted == answers || counted == answers - 1);
        assertEquals("no miss", 0, Emulator.get("bonusCount2"));
        Emulator.frames(10);
        Emulator.screenshot("session-10-time-up");
        assertTrue("report", Emulator.waitScreen(87, 60));
        Emulator.frames(90);
        Emulator.screenshot("session-87-report");
        int grade = ((Integer) Emulator.get("animFrame3")).intValue();
        assertTrue("grade " + grade, grade >= 0 && grade <= 2);
        // actionDelay holds the report's score, compared below with the stored best.
        int score = ((Integer) Emulator.get("actionDelay")).intValue();
        assertTrue("score " + score, score > 0);
        // At most ten presses through the report and any awards before the menu.
        for (int i = 0; i < 10 && Emulator.screen() != 2; i++) {
            Emulator.keys(Emulator.FIRE);                  // the report, then any award it brings
            Emulator.frames(20);
        }
        assertTrue("main menu", Emulator.waitScreen(2, 100));
        byte[] save = Emulator.record("BC4", 1);
        // Two bytes, low first, masked because Java bytes are signed. Game 6 Easy sits at 154 and
        // 155.
        assertEquals("best score of game 6, Easy", score, (save[118 + 6 * 6] & 255) | save[119 + 6 * 6] << 8);
        // One byte per entry from 402; game 6 Easy is at 420.
        assertEquals("best grade of game 6, Easy", grade, save[402 + 6 * 3]);
    }

    private static int apply(int a, int op, int b)
    {
        // Operator 3 divides; integer division truncates, as the game's statements are read here.
        return op == 0 ? a + b : op == 1 ? a - b : op == 2 ? a * b : a / b;
    }
}
