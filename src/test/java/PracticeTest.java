import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Practise a chosen game: main menu item Practice, category (5), game (4, a locked game can't be
 * chosen), difficulty (6), the loader (0) with the game's sheets, the instructions (66), the ready countdown (8)
 * and the game's screen.
 */
public class PracticeTest
{
    @Test
    public void practisesAChosenGame() throws Exception
    {
        Emulator.returningPlayer();
        ((byte[]) Emulator.get("saveData2"))[308] = 2;     // unlock game 6, "True or false" (screen 47)
        Emulator.keys(Emulator.DOWN, Emulator.FIRE);       // from the daily-test panel down to Practice
        assertTrue("categories", Emulator.waitScreen(5, 40));
        Emulator.frames(4);
        Emulator.keys(Emulator.DOWN);                      // Numbers, below Memory
        Emulator.frames(4);
        Emulator.screenshot("practice-5-categories");
        Emulator.keys(Emulator.FIRE);
        assertTrue("games", Emulator.waitScreen(4, 40));
        Emulator.frames(4);
        // Fire on a locked game leaves the list on screen (4).
        Emulator.keys(Emulator.DOWN, Emulator.FIRE);       // Peg count is still locked
        Emulator.frames(10);
        assertEquals("locked game", 4, Emulator.screen());
        Emulator.keys(Emulator.DOWN);
        Emulator.frames(15);
        Emulator.screenshot("practice-4-games");
        Emulator.keys(Emulator.FIRE);
        assertTrue("difficulty", Emulator.waitScreen(6, 40));
        Emulator.frames(4);
        Emulator.keys(Emulator.DOWN);                      // Normal
        Emulator.frames(4);
        Emulator.screenshot("practice-6-difficulty");
        Emulator.keys(Emulator.FIRE);
        assertTrue("loader", Emulator.waitScreen(0, 40));
        Emulator.frames(2);
        Emulator.screenshot("practice-0-loader");
        // The loader gets up to 200 frames to read the game's sheets.
        assertTrue("instructions", Emulator.waitScreen(66, 200));
        // bonusIndex holds the chosen game and cursorSlot the difficulty (1, Normal).
        assertEquals("game", 6, Emulator.get("bonusIndex"));
        assertEquals("difficulty", 1, Emulator.get("cursorSlot"));
        // Slot 28 holds the game's sheet once the loader is done.
        assertTrue("its sheet", ((Object[]) Emulator.get("sprites"))[28] != null);
        Emulator.frames(10);
        Emulator.screenshot("practice-66-instructions");
        Emulator.keys(Emulator.FIRE);
        assertTrue("ready countdown", Emulator.waitScreen(8, 40));
        Emulator.frames(10);
        Emulator.screenshot("practice-8-ready");
        assertTrue("the game", Emulator.waitScreen(47, 100));
        // A gameMode of 0 is practice.
        assertEquals("practice mode", 0, Emulator.get("gameMode"));
        Emulator.frames(4);
        Emulator.screenshot("practice-47-game");
    }
}
