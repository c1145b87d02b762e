import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;
import org.junit.After;
import org.junit.Test;

/**
 * The player profile. The name (60, keyboard charTable, up to 6 letters), the two-way
 * choice (61) and the date of birth (62, within the last 100 years and not past today) are saved in "BC4"
 * (name 373..378 and flag 392 bit 1, choice 380 and bit 2, date digits 381..390 and bit 4), at the end of the
 * first launch (FirstLaunchTest) and again from settings (141); the name heads the title bars and the date
 * brings the birthday greeting.
 */
public class ProfileTest
{
    @After
    public void close() throws Exception
    {
        Emulator.stop();
    }

    /** An edit from settings (141) starts from the stored profile and returns to settings; the next start greets by it. */
    @Test
    public void profileEditedFromSettings() throws Throwable
    {
        Emulator.returningPlayer();
        Calendar today = Calendar.getInstance();
        // Calendar.MONTH counts from 0, so 1 is added for the stored month.
        int month = today.get(Calendar.MONTH) + 1, day = today.get(Calendar.DAY_OF_MONTH);
        byte[] stored = (byte[]) Emulator.get("saveData2");   // the profile and its award 1 as the first launch
        stored[547] = 1;                                       // leaves them (FirstLaunchTest): "AB", born on this
        stored[313] = 1;                                       // day in 1992 (a leap year: a 29 February too)
        // Bits 1, 2 and 4 mark the name, the choice and the date as set.
        stored[392] = 7;
        // -1 fills the unused name bytes.
        System.arraycopy(new byte[] { 'A', 'B', -1, -1, -1, -1 }, 0, stored, 373, 6);
        // The date is stored as digits in the order month, day, year, with 46 ('.') between. The
        // 7th of March 1992 is 0,3,46,0,7,46,1,9,9,2.
        System.arraycopy(new byte[] { (byte) (month / 10), (byte) (month % 10), 46, (byte) (day / 10), (byte) (day % 10), 46, 1, 9, 9, 2 }, 0,
                         stored, 381, 10);

        // Settings -> "Edit your profile?" Yes: the stored name, one more letter.
        toNameEntry();
        type("C");
        assertEquals("the stored name, one more letter", "ABC", Emulator.get("playerName"));
        Emulator.keys(Emulator.SOFT_LEFT);
        assertTrue("choice", Emulator.waitScreen(61, 20));
        Emulator.keys(Emulator.FIRE);
        assertTrue("date of birth", Emulator.waitScreen(62, 20));
        Emulator.frames(2);
        // cursorPath holds day, month and year, in that order.
        assertArrayEquals("the stored date", new int[] { day, month, 1992 }, (int[]) Emulator.get("cursorPath"));
        Emulator.keys(Emulator.SOFT_LEFT);
        assertTrue("back in settings", Emulator.waitScreen(84, 40));
        Emulator.frames(4);
        Emulator.screenshot("profile-84-settings");
        // The name is written to the stored record at once, not only held in memory.
        assertArrayEquals("new name", new byte[] { 'A', 'B', 'C', -1, -1, -1 }, slice(Emulator.record("BC4", 1), 373, 6));

        // Next start: the name is read with the save, the greeting wishes a happy birthday.
        Emulator.stop();
        Emulator.toMainMenu(false);
        assertEquals("name loaded", "ABC", Emulator.get("playerName"));
        String birthday = (String) PacksTest.call("readString", 249);
        // The greeting opens with string 249.
        assertTrue("birthday greeting", ((String) Emulator.get("currentText")).startsWith(birthday));
        Emulator.screenshot("profile-2-menu");          // the name at the top right
    }

    /** The date of birth: the year runs from 100 years ago to this year; in this year no later month, no later day. */
    @Test
    public void dateOfBirthWithinTheLast100Years() throws Throwable
    {
        Emulator.returningPlayer();
        ((byte[]) Emulator.get("saveData2"))[547] = 1;         // a profile, as the first launch leaves it
        toNameEntry();
        type("A");
        Emulator.keys(Emulator.SOFT_LEFT);
        assertTrue("choice", Emulator.waitScreen(61, 20));
        Emulator.keys(Emulator.FIRE);
        assertTrue("date of birth", Emulator.waitScreen(62, 20));
        Calendar today = Calendar.getInstance();
        int year = today.get(Calendar.YEAR), month = today.get(Calendar.MONTH) + 1, day = today.get(Calendar.DAY_OF_MONTH);
        // Starts from 1 January of this year, so the steps below test the limits.
        setField(0, 1);
        setField(1, 1);
        setField(2, year);
        // RIGHT on the year cannot pass this year.
        Emulator.keys(Emulator.RIGHT);
        assertEquals("not past this year", year, date()[2]);
        focus(1);
        // LEFT from January wraps to the latest allowed month, this one.
        Emulator.keys(Emulator.LEFT);
        assertEquals("January back to this month", month, date()[1]);
        focus(0);
        Emulator.keys(Emulator.LEFT);
        // LEFT from the 1st wraps to the latest allowed day, today.
        assertEquals("the 1st back to today", day, date()[0]);
        Emulator.screenshot("profile-62-today");
        Emulator.keys(Emulator.RIGHT);
        // RIGHT from today wraps back to the 1st.
        assertEquals("today on to the 1st", 1, date()[0]);
        setField(2, year - 100);
        // LEFT cannot go before 100 years ago.
        Emulator.keys(Emulator.LEFT);
        assertEquals("not before 100 years ago", year - 100, date()[2]);
        Emulator.screenshot("profile-62-100-years");
    }

    private static int[] date() throws Exception
    {
        return (int[]) Emulator.get("cursorPath");
    }

    /** Types the letters on the keyboard of screen 60 (rows of 10 from A). */
    static void type(String letters) throws Exception
    {
        for (char c : letters.toCharArray())
            press((c - 'A') / 10, (c - 'A') % 10);
    }

    /** Moves the keyboard's cursor to row, column by the arrows and presses fire. */
    static void press(int row, int col) throws Exception
    {
        // The cursor moves one row or column per key until it matches.
        while ((Integer) Emulator.get("cursorRow") != row)
            Emulator.keys((Integer) Emulator.get("cursorRow") < row ? Emulator.DOWN : Emulator.UP);
        while ((Integer) Emulator.get("cursorColumn") != col)
            Emulator.keys((Integer) Emulator.get("cursorColumn") < col ? Emulator.RIGHT : Emulator.LEFT);
        Emulator.keys(Emulator.FIRE);
    }

    /** Moves the date screen's focus (0 day, 1 month, 2 year) down to field. */
    private static void focus(int field) throws Exception
    {
        // At most 3 presses, so a field that never takes focus fails on the assert.
        for (int i = 0; i < 3 && (Integer) Emulator.get("dateField") != field; i++)
            Emulator.keys(Emulator.DOWN);
        assertEquals("field", field, Emulator.get("dateField"));
    }

    /** Steps a date field by left/right to value (short presses: the game latches each press for its next frame). */
    static void setField(int field, int value) throws Exception
    {
        focus(field);
        // Each step is a short press and release, one frame each, so each press moves one unit. It
        // stops after 300 steps.
        for (int i = 0; i < 300 && date()[field] != value; i++)
        {
            int key = date()[field] < value ? Emulator.RIGHT : Emulator.LEFT;
            Emulator.press(key);
            Emulator.frames(1);
            Emulator.release(key);
            Emulator.frames(1);
        }
        // Two more frames let the last step settle before the value is checked.
        Emulator.frames(2);
        assertEquals("field " + field, value, date()[field]);
    }

    /** Main menu -> options -> settings -> 141 "Edit your profile?" Yes -> the name entry (60). */
    private static void toNameEntry() throws Exception
    {
        HubTest.moveTo(11);
        Emulator.keys(Emulator.FIRE);
        assertTrue("options", Emulator.waitScreen(92, 30));
        Emulator.keys(Emulator.FIRE);
        assertTrue("settings", Emulator.waitScreen(84, 30));
        HubTest.moveTo(141);
        Emulator.keys(Emulator.FIRE);
        assertTrue("dialog", Emulator.waitScreen(68, 30));
        // The dialog opens on No, so UP selects Yes.
        Emulator.keys(Emulator.UP, Emulator.FIRE);
        assertTrue("name entry", Emulator.waitScreen(60, 40));
        Emulator.frames(4);
    }

    /**
     * Copies n bytes from offset from, for comparing parts of the save.
     */
    static byte[] slice(byte[] b, int from, int n)
    {
        byte[] r = new byte[n];
        System.arraycopy(b, from, r, 0, n);
        return r;
    }
}
