import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;
import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * An award earned in a practice session shows its popup on the report (87), then is listed
 * on the award list (86), also after a restart; the award conditions of pack /5 (src/main/packs/awards.txt)
 * and the code's own special awards, checked by the game's checkQuestCondition / tryCompleteQuest /
 * tryCompleteLevelQuest on save bytes set in the running game.
 */
public class AwardTest
{
    @After
    public void stop() throws Exception
    {
        Emulator.stop();
    }

    static int[] table;
    static byte[] save;

    @Test
    public void conditionsOfTheAwards() throws Throwable
    {
        Emulator.toMainMenu(false);
        MIDletBridge.getMIDletAccess().pauseApp();           // the game loop leaves the save alone
        // 12 ints per award record, the id first.
        table = (int[]) Emulator.get("menuTable");
        save = (byte[]) Emulator.get("saveData2");

        assertFalse("1 birth date", met(1));                // type 13: profile done (547)
        save[547] = 1;
        assertTrue("1 birth date", met(1));
        for (int game = 0; game < 8; game++)                // type 2: nine games played (450 + 4 game)
            RecordsTest.put(save, 450 + 4 * game, 1, 4);
        assertFalse("2 eight games", met(2));
        RecordsTest.put(save, 450 + 4 * 8, 49, 4);
        assertTrue("2 nine games", met(2));
        assertFalse("3 49 plays", met(3));                  // type 3: one game 50 times
        RecordsTest.put(save, 450 + 4 * 8, 50, 4);
        assertTrue("3 50 plays", met(3));
        int[] scores = (int[]) Emulator.get("playerScores"); // type 4: average score above 60
        java.util.Arrays.fill(scores, 600);
        assertFalse("4 average 60", met(4));
        scores[0] = 640;
        assertTrue("4 average 61", met(4));
        RecordsTest.put(save, 530, 3599999, 4);             // type 5: an hour of play (530..537)
        assertFalse("5 under an hour", met(5));
        RecordsTest.put(save, 530, 3600000, 4);
        assertTrue("5 an hour", met(5));
        java.util.Arrays.fill(save, 313, 373, (byte) 0);    // no award won (the other test leaves its own in the store)
        for (int i = 0; i < 4; i++)                         // type 8: five awards (ids below 1000)
            RecordsTest.put(save, 313 + 2 * i, i + 1, 2);
        // Slot 4 holds 3005, which does not count toward type 8, so only four are counted until
        // slot 5 gets id 5.
        RecordsTest.put(save, 321, 3005, 2);
        assertFalse("6 four awards", met(6));
        RecordsTest.put(save, 323, 5, 2);
        assertTrue("6 five awards", met(6));
        assertFalse("7 Memory", met(7));                    // type 16: category 0 complete (271)
        save[271] = 1;
        assertTrue("7 Memory", met(7));
        for (int i = 0; i < 10; i++)                        // type 10: ten medals (235..270)
            save[235 + 3 * i + i % 3] = 1;
        assertTrue("8 ten medals", met(8));
        save[235] = 0;
        assertFalse("8 nine medals", met(8));
        save[545] = 3;                                      // type 11: three quizzes
        assertTrue("9 quizzes", met(9));
        save[232] = 5;                                      // type 12: only on screens 64 and 74
        assertFalse("10 on the main menu", met(10));
        int hour;
        boolean early, late;
        do                                                  // once more if the hour turns meanwhile
        {
            hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
            early = met(11);
            late = met(12);
        } while (hour != Calendar.getInstance().get(Calendar.HOUR_OF_DAY));
        assertEquals("11 early", hour >= 5 && hour <= 7, early);   // type 15: the hour of play
        assertEquals("12 late", hour == 23, late);

        // Slots 0..5 were filled above, so this award lands in slot 6.
        RecordsTest.put(save, 450 + 4 * 3, 25, 4);          // 1000 + game: 25 plays of game 3
        assertTrue("mastery", (Boolean) PacksTest.call("tryCompleteQuest", 3));
        assertEquals("mastery stored", 1003, stored(6));
        assertFalse("mastery once", (Boolean) PacksTest.call("tryCompleteQuest", 3));
        assertTrue("score level", (Boolean) PacksTest.call("tryCompleteLevelQuest"));   // 2000 + average / 20
        assertEquals("score level stored", 2003, stored(7));
        assertEquals("popup of the last award", 2003, Emulator.get("activeQuestId"));
        // Reading the stored record shows the award outlived the running save.
        save = Emulator.record("BC4", 1);
        assertEquals("stored in BC4", 2003, stored(7));
    }

    @Test
    public void awardEarnedInPlayIsListedAndKept() throws Throwable
    {
        Emulator.returningPlayer();
        save = (byte[]) Emulator.get("saveData2");
        save[308] = 2;                                      // game 6, "True or false" (screen 47), unlocked
        RecordsTest.put(save, 450 + 4 * 6, 49, 4);          // 49 plays: the next one earns award 3 (type 3)
        Emulator.keys(Emulator.DOWN, Emulator.FIRE);        // Practice
        assertTrue("categories", Emulator.waitScreen(5, 40));
        Emulator.frames(4);
        Emulator.keys(Emulator.DOWN, Emulator.FIRE);        // Numbers
        assertTrue("games", Emulator.waitScreen(4, 40));
        Emulator.frames(4);
        Emulator.keys(Emulator.DOWN, Emulator.DOWN, Emulator.FIRE);
        assertTrue("difficulty", Emulator.waitScreen(6, 40));
        Emulator.frames(4);
        Emulator.keys(Emulator.FIRE);
        assertEquals("the game", 47, Emulator.startGame());
        for (int i = 0; i < 60 && Emulator.screen() != 10; i++)
        {
            Emulator.frames(12);
            if (Emulator.screen() == 47)
                Emulator.keys(Emulator.FIRE);               // "true", right or wrong: a play all the same
        }
        assertTrue("time up", Emulator.waitScreen(10, 100));
        assertTrue("report", Emulator.waitScreen(87, 100));
        Emulator.frames(70);
        Emulator.keys(Emulator.FIRE);                       // the award check of the report
        Emulator.frames(10);
        assertEquals("award popup", Boolean.TRUE, Emulator.get("dropPending"));
        assertEquals("award 3", 3, Emulator.get("activeQuestId"));
        Emulator.screenshot("award-87-popup");
        for (int i = 0; i < 10 && Emulator.screen() != 2; i++)
        {
            Emulator.keys(Emulator.FIRE);                   // this popup, any other award, the report
            Emulator.frames(20);
        }
        assertTrue("main menu", Emulator.waitScreen(2, 100));
        toAwardList();
        Emulator.screenshot("award-86-list");
        assertTrue("in the list", (Boolean) PacksTest.call("isQuestDone", 3));

        Emulator.stop();
        Emulator.toMainMenu(false);
        assertTrue("kept", (Boolean) PacksTest.call("isQuestDone", 3));
        toAwardList();
        Emulator.screenshot("award-86-after-restart");
    }

    /** Main menu -> records (93) -> awards (91) -> the award list (86). */
    static void toAwardList() throws Throwable
    {
        // Presses DOWN until the selected entry has flag 18 and its animation has come to rest, at
        // most 8 times.
        for (int i = 0; i < 8 && (((int[]) Emulator.get("menuFlags"))[(Integer) Emulator.get("selectedIndex")] != 18 || (Integer) Emulator.get("animStep") != 0); i++)
            Emulator.keys(Emulator.DOWN);
        Emulator.keys(Emulator.FIRE);
        assertTrue("records", Emulator.waitScreen(93, 20));
        Emulator.keys(Emulator.DOWN, Emulator.FIRE);
        assertTrue("awards", Emulator.waitScreen(91, 20));
        Emulator.frames(6);
        Emulator.screenshot("award-91");
        Emulator.keys(Emulator.FIRE);
        assertTrue("award list", Emulator.waitScreen(86, 20));
        Emulator.frames(10);
    }

    /** checkQuestCondition on the record of award id. */
    static boolean met(int id) throws Throwable
    {
        // The row passed is the start index of the record.
        for (int row = 0; row < table.length; row += 12)
            if (table[row] == id)
                return (Boolean) PacksTest.call("checkQuestCondition", row);
        throw new AssertionError("no award " + id);
    }

    /** Award id in save slot n (313 + 2n). */
    static int stored(int n)
    {
        // Low byte masked, high byte sign-extended: bytes 0xEB 0x07 give 2027.
        return (short) ((save[313 + 2 * n] & 255) | save[314 + 2 * n] << 8);
    }
}
