import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The pause menu of a game, on the left soft key and after an interruption. */
public class PauseTest
{
    private static int selected() throws Exception
    {
        // Dropping the top four bits of the entry leaves the item's string id.
        return ((int[]) Emulator.get("menuFlags"))[(Integer) Emulator.get("selectedIndex")] & 0xfffffff;
    }

    @Test
    public void pausesAndResumesAGame() throws Exception
    {
        Emulator.practise(1, 1, 0);                        // game 23
        Emulator.keys(Emulator.SOFT_LEFT);
        assertTrue("pause menu", Emulator.waitScreen(11, 30));
        Emulator.frames(4);
        Emulator.screenshot("pause-11");
        // 9 is the string id of "continue".
        assertEquals("first item: continue", 9, selected());
        Emulator.keys(Emulator.FIRE);
        assertTrue("back in the game", Emulator.waitScreen(23, 30));

        // pauseApp and startApp stand for the phone taking over; the game has to come back on its
        // pause menu.
        MIDletBridge.getMIDletAccess().pauseApp();        // the phone takes over, then gives the game back
        Emulator.frames(10);
        MIDletBridge.getMIDletAccess().startApp();
        assertTrue("pause menu after the interruption", Emulator.waitScreen(11, 30));

        quitToMainMenu();
    }

    /** From the pause menu (11): quit to the menu, "Yes", to the main menu. */
    static void quitToMainMenu() throws Exception
    {
        // 14 is the string id of the quit item.
        HubTest.moveTo(14);
        Emulator.keys(Emulator.FIRE);
        assertTrue("quit dialog", Emulator.waitScreen(68, 30));
        Emulator.frames(4);
        Emulator.keys(Emulator.UP, Emulator.FIRE);         // the dialog opens on "No"
        // Leaving a game for the main menu gets up to 200 frames.
        assertTrue("main menu", Emulator.waitScreen(2, 200));
    }
}
