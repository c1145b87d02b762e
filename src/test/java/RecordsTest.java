import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Main menu item 18 -> records (93) -> statistics (90) -> the three tabs of screen 88 show the
 * figures stored in the save record "BC4" (written through the game's save, read back after a restart).
 */
public class RecordsTest
{
    @Test
    public void statisticsTabsShowTheStoredFigures() throws Throwable
    {
        Emulator.returningPlayer();
        byte[] save = (byte[]) Emulator.get("saveData2");
        // 2 marks a game as unlocked, as in the other tests; the totals tab then counts 9.
        for (int i = 302; i <= 310; i++)
            save[i] = 2;                                        // all nine games unlocked
        put(save, 442, 40, 4);                                  // attempts
        // 30 hits of 40 attempts give 75.00.
        put(save, 446, 30, 4);                                  // hits: 75 %
        // 100000 / 40 attempts = 2500 a try, shown as "2.50 sec".
        put(save, 438, 100000, 4);                              // answer time: 2.5 s a try
        save[545] = 3;                                          // quizzes taken
        save[680] = 1;                                          // favourite category: Reflexes
        save[679] = 3;                                          // favourite game: Last second
        // The first quiz: year as two bytes at 624, then 12 at 642, 5 at 651, the result at 660.
        put(save, 624, 2026, 2);                                // quiz 1: result type 2 on 12/5/2026
        save[642] = 12;
        save[651] = 5;
        save[660] = 2;
        save[99] = 2;                                           // two tests: category scores per test
        for (int test = 0; test < 2; test++)
            for (int tab = 0; tab < 4; tab++)
                put(save, 3 + test * 12 + tab * 2, 100 * (test + 1) + 10 * tab, 2);
        for (int tab = 0; tab < 4; tab++)
            put(save, 224 + tab * 2, 500 + tab, 2);             // the last test's game scores (bars)
        // Written through the game's own save, so the restart reads the record back rather than
        // memory.
        PacksTest.call("saveGame", true);
        Emulator.stop();                                        // a restart, then the boot to the menu
        Emulator.toMainMenu(false);

        for (int i = 0; i < 4; i++)                             // the panels, practice, random, options, records
            Emulator.keys(Emulator.DOWN);
        Emulator.keys(Emulator.FIRE);
        assertTrue("records", Emulator.waitScreen(93, 20));
        Emulator.keys(Emulator.FIRE);
        assertTrue("statistics menu", Emulator.waitScreen(90, 20));
        assertEquals("first row selected", 0, Emulator.get("cursor"));
        Emulator.screenshot("records-90");

        Emulator.keys(Emulator.FIRE);                           // scores: bars of the last test
        assertTrue("statistics", Emulator.waitScreen(88, 20));
        Emulator.frames(10);
        Emulator.screenshot("records-88-scores");
        Emulator.keys(Emulator.LEFT);                           // the history curve of category 3
        Emulator.frames(15);
        Emulator.screenshot("records-88-curve");
        // Eight history slots; tests not taken read -1. Category 3 gives 130 and 230 from the loop
        // above.
        assertArrayEquals("history of category 3", new int[] { 130, 230, -1, -1, -1, -1, -1, -1 }, (int[]) Emulator.get("levelCache"));

        Emulator.keys(Emulator.SOFT_RIGHT, Emulator.DOWN, Emulator.FIRE);   // quiz history
        assertTrue("quiz tab", Emulator.waitScreen(88, 20));
        Emulator.frames(10);
        // actionType tells the tabs apart: 0 scores, 1 quiz, 2 totals.
        assertEquals("quiz tab", 1, Emulator.get("actionType"));
        Emulator.screenshot("records-88-quiz");

        Emulator.keys(Emulator.SOFT_RIGHT, Emulator.DOWN, Emulator.DOWN, Emulator.FIRE);   // the totals
        Emulator.frames(10);
        assertEquals("totals tab", 2, Emulator.get("actionType"));
        Emulator.screenshot("records-88-totals");
        String[] labels = (String[]) Emulator.get("labels");
        assertEquals("unlocked games", "9", labels[0]);
        assertEquals("attempts", "40", labels[2]);
        assertEquals("hit rate", "75.00", labels[3]);
        assertEquals("average time", "2.50 sec", labels[4]);
        assertEquals("favourite category", "Reflexes", labels[5]);
        assertEquals("favourite game", "Last second", labels[6]);
        assertEquals("quizzes", "3", labels[7]);
        // The session so far is under ten minutes, so only the pattern is checked.
        assertTrue("play time " + labels[1], labels[1].matches("00:0\\d:\\d\\d"));

        Emulator.keys(Emulator.SOFT_RIGHT, Emulator.SOFT_RIGHT, Emulator.SOFT_RIGHT);   // 90, 93, main menu
        assertTrue("back to the main menu", Emulator.waitScreen(2, 20));
        // scoreIndex 0: every screen pushed on the way in has been popped.
        assertEquals("screen stack as before", 0, Emulator.get("scoreIndex"));
    }

    /** value as the game stores it: little-endian, size bytes at offset. */
    static void put(byte[] save, int offset, int value, int size)
    {
        // Low byte first. For example 2026 (0x7EA) becomes 0xEA, 0x07.
        for (int i = 0; i < size; i++)
            save[offset + i] = (byte) (value >> 8 * i);
    }
}
