import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/**
 * The hub around the main menu (screen 2): its list, options (92), settings (84), sound (89),
 * help (58), about (75), reset (dialog 38), the promotion pages (76, 78) and quitting (dialog 32).
 */
public class HubTest
{
    @After
    public void close() throws Exception
    {
        // Each test stops the emulator, so the next one starts a fresh MIDlet.
        Emulator.stop();
    }

    /** The main menu, the assistant's first bubble (message 225) closed. */
    private static void menu() throws Exception
    {
        Emulator.toMainMenu(false);
        // The bubble screen (59) appears only while the first launch is still open; otherwise the
        // menu is already up.
        if (Emulator.waitScreen(59, 30))                   // none once a test has ended the first launch
        {
            Emulator.frames(10);
            Emulator.keys(Emulator.FIRE);
            assertTrue("main menu", Emulator.waitScreen(2, 30));
        }
    }

    /** The string id of the selected item of the list on screen. */
    private static int selected() throws Exception
    {
        // Dropping the top four bits of the entry leaves the item's string id.
        return ((int[]) Emulator.get("menuFlags"))[(Integer) Emulator.get("selectedIndex")] & 0xfffffff;
    }

    /** Moves down the list on screen to item (its string id); on the main menu first from the panels to the list. */
    static void moveTo(int item) throws Exception
    {
        // A non-zero animStep means a panel has focus, and one DOWN returns to the list.
        if (Emulator.screen() == 2 && (Integer) Emulator.get("animStep") != 0)
            Emulator.keys(Emulator.DOWN);
        // At most 8 presses, so an item that is not in the list fails on the assert instead of
        // looping forever.
        for (int i = 0; i < 8 && selected() != item; i++)
            Emulator.keys(Emulator.DOWN);
        assertEquals("item", item, selected());
    }

    /** On the main menu, up and left to the left panel; again if a key was lost while the menu came in. */
    static void leftPanel() throws Exception
    {
        // Retried up to 8 times, because keys sent while the menu slides in can be lost.
        for (int i = 0; i < 8 && (Integer) Emulator.get("animStep") != 1; i++)
            Emulator.keys(Emulator.UP, Emulator.LEFT);
        assertEquals("left panel", 1, Emulator.get("animStep"));
    }

    private static void choose(int item, int screen) throws Exception
    {
        moveTo(item);
        Emulator.keys(Emulator.FIRE);
        assertTrue("screen " + screen, Emulator.waitScreen(screen, 30));
        // Two frames let the new screen draw before anything is read.
        Emulator.frames(2);
    }

    /** Waits until the game has run 3 more frames (starting the music holds the game loop for a while). */
    private static void settle() throws Exception
    {
        // frameTime counts game frames. Because starting the music can stall the loop, this waits
        // up to 100 emulator frames for 3 game frames.
        long start = (Long) Emulator.get("frameTime");
        for (int i = 0; i < 100 && (Long) Emulator.get("frameTime") < start + 3; i++)
            Emulator.frames(1);
    }

    private static void back(int screen) throws Exception
    {
        Emulator.keys(Emulator.SOFT_RIGHT);
        assertTrue("back to " + screen, Emulator.waitScreen(screen, 30));
        Emulator.frames(2);
    }

    /** The list scrolls with the selection (3 rows shown), and up from the first row goes to the panels. */
    @Test
    public void mainMenuListScrollsAndPanelsTakeFocus() throws Exception
    {
        menu();
        moveTo(23);
        int rows = (Integer) Emulator.get("entryCount");
        assertTrue("scrolled", rows > 0);
        Emulator.frames(2);
        // Rows are 18 pixels high, so the list is scrolled by 18 per row; an entryCount of 2 gives
        // an offset of 36.
        assertEquals("list offset", 18 * rows, Emulator.get("listScrollY"));
        Emulator.screenshot("hub-2-menu-last");
        for (int i = 0; i < 8 && (Integer) Emulator.get("selectedIndex") > 0; i++)
            Emulator.keys(Emulator.UP);
        // UP from the first row moves focus to the panels, and LEFT moves it to the left one.
        Emulator.keys(Emulator.UP, Emulator.LEFT);
        assertEquals("left panel (daily test)", 1, Emulator.get("animStep"));
        assertEquals("list back at the top", 0, Emulator.get("listScrollY"));
    }

    /** Options -> settings -> sound; music and effects switch; back returns level by level. */
    @Test
    public void optionsSettingsAndSound() throws Exception
    {
        menu();
        choose(11, 92);
        choose(682, 84);
        choose(140, 89);
        // The first item of the sound list switches the music.
        Emulator.keys(Emulator.FIRE);
        assertEquals("music on", Boolean.TRUE, Emulator.get("musicOn"));
        // Keys sent while starting the music holds the loop would be lost.
        settle();
        Emulator.keys(Emulator.DOWN, Emulator.FIRE);
        assertEquals("effects on", Boolean.TRUE, Emulator.get("effectsOn"));
        Emulator.screenshot("hub-89-sound");
        back(84);
        // The menu stack is back to depth 2 on settings. Leaving options for the main menu brings
        // it to 0.
        assertEquals("popped back", 2, Emulator.get("scoreIndex"));
        assertEquals("settings list again", 140, selected());
        back(92);
        back(2);
        assertEquals("a fresh main menu stack", 0, Emulator.get("scoreIndex"));
    }

    /** "unlock everything" in the settings unlocks every game and ends the first launch, saved at once. */
    @Test
    public void unlockEverything() throws Exception
    {
        menu();
        choose(11, 92);
        choose(682, 84);
        moveTo(143);
        Emulator.keys(Emulator.FIRE);
        assertEquals("switch on", Boolean.TRUE, Emulator.get("allUnlocked"));
        // Record 1 of "BC4" holds one byte per game from 302 (2 is unlocked) and the first-launch
        // flag at 232.
        byte[] saved = Emulator.record("BC4", 1);
        for (int game = 0; game < 9; game++)
            assertEquals("game " + game + " unlocked", 2, saved[302 + game]);
        assertEquals("past the first launch", 1, saved[232]);
    }

    /** Help from the options pages through 9 games and 3 more pages, left from the first wraps to the last. */
    @Test
    public void helpPages() throws Exception
    {
        menu();
        choose(11, 92);
        choose(21, 58);
        Emulator.keys(Emulator.RIGHT);
        assertEquals("page 2: second game of the first category", 1, Emulator.get("helpPageOffset"));
        // From page 2, one LEFT reaches page 1 and the next wraps to page 12, which helpPage
        // reports as 6.
        Emulator.keys(Emulator.LEFT, Emulator.LEFT);
        assertEquals("page 12: the third extra page", 6, Emulator.get("helpPage"));
        Emulator.frames(2);
        Emulator.screenshot("hub-58-help-12");
        back(92);
    }

    /** About shows string 570 with the version of the jad. */
    @Test
    public void aboutShowsTheVersion() throws Exception
    {
        menu();
        choose(11, 92);
        choose(22, 75);
        // The run must set the midlet.version system property, or indexOf is called with null.
        assertTrue("version", ((String) Emulator.get("currentText")).indexOf(System.getProperty("midlet.version")) >= 0);
        Emulator.screenshot("hub-75-about");
        back(92);
    }

    /**
     * Reset data (settings, dialog 38, message 667) erases the save, the daily test's cooldown with it (the
     * panel opens on the initial test again), and a restart reads it so.
     */
    @Test
    public void resetDataSurvivesARestart() throws Throwable
    {
        Emulator.returningPlayer();
        // Stamps the daily test's clock, so the panel starts closed until the reset clears it.
        PacksTest.call("stampClock", 0);                  // a daily test just taken, as its end (message 663) stamps it
        Emulator.frames(4);
        assertEquals("the panel is closed", Boolean.FALSE, Emulator.get("dailyTestOpen"));
        choose(11, 92);
        choose(682, 84);
        choose(142, 68);
        // The dialog opens on No, so UP selects Yes.
        Emulator.keys(Emulator.UP, Emulator.FIRE);
        assertTrue("message 667", Emulator.waitScreen(59, 30));
        Emulator.frames(10);
        Emulator.keys(Emulator.FIRE);
        Emulator.frames(10);
        assertEquals("then message 73", 73, Emulator.get("messageId"));
        Emulator.keys(Emulator.FIRE);
        Emulator.frames(10);
        assertEquals("a first-time main menu again (its first bubble)", 225, Emulator.get("messageId"));
        // The first-launch flag is cleared in the stored record, not only in memory.
        assertEquals("tests done, stored", 0, Emulator.record("BC4", 1)[232]);
        Emulator.keys(Emulator.FIRE);
        assertTrue("main menu", Emulator.waitScreen(2, 30));
        Emulator.frames(4);
        assertEquals("the panel is open again", Boolean.TRUE, Emulator.get("dailyTestOpen"));
        leftPanel();
        Emulator.keys(Emulator.FIRE);
        assertTrue("the initial test's message", Emulator.waitScreen(59, 30));
        assertEquals(74, Emulator.get("messageId"));
        // A restart reads the save again from the store, so this checks what was written.
        Emulator.restart();
        assertEquals("tests done, read back", 0, ((byte[]) Emulator.get("saveData2"))[232]);
    }

    /** "more games" (19) and the second offer (397) open the promotion pages; back returns to the menu. */
    @Test
    public void moreGamesAndBack() throws Exception
    {
        menu();
        choose(19, 76);
        // Opening the page stores byte 676 at once.
        assertEquals("claim stored", 1, Emulator.record("BC4", 1)[676]);
        Emulator.screenshot("hub-76-more-games");
        back(2);
        choose(397, 78);
        back(2);
        Emulator.frames(4);
        // Drawing resumes on the menu once back from the promotion pages.
        assertNotNull("the menu draws again", Emulator.get("bufferGraphics"));
    }

    /** Quit (23) asks (No first); Yes saves and ends the game loop. */
    @Test
    public void quitEndsTheGame() throws Exception
    {
        menu();
        choose(23, 68);
        assertEquals("No first", 1, Emulator.get("dialogIndex"));
        Emulator.keys(Emulator.UP);
        // Only pressed: the MIDlet is gone before a release could be delivered.
        Emulator.press(Emulator.FIRE);    // the MIDlet ends before the key comes up
        Emulator.frames(4);
        // An activeIndex of -1 shows the game loop has ended.
        assertEquals("loop ended", -1, Emulator.get("activeIndex"));
        assertEquals("stopped", Boolean.FALSE, Emulator.get("initialized"));
    }
}
