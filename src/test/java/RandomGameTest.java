import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Play a random game: main menu item Random game picks an unlocked game and a difficulty. */
public class RandomGameTest
{
    @Test
    public void playsARandomUnlockedGame() throws Exception
    {
        Emulator.returningPlayer();
        byte[] save = (byte[]) Emulator.get("saveData2");
        // One unlock byte per game at 302 + game, so game 6 is at 308. All are cleared first so
        // the random pick has one choice.
        for (int i = 302; i <= 310; i++)
            save[i] = 0;
        save[308] = 2;                                     // only game 6, "True or false" (screen 47), is unlocked
        Emulator.keys(Emulator.DOWN, Emulator.DOWN, Emulator.FIRE);
        assertTrue("loader", Emulator.waitScreen(0, 40));
        // The loader (0) comes first, then the instructions, within 200 frames.
        assertTrue("instructions", Emulator.waitScreen(66, 200));
        assertEquals("random mode", 4, Emulator.get("gameMode"));
        assertEquals("the unlocked game", 6, Emulator.get("bonusIndex"));
        int difficulty = ((Integer) Emulator.get("cursorSlot")).intValue();
        // Difficulty 0 or 1 are the only values accepted here.
        assertTrue("difficulty " + difficulty, difficulty == 0 || difficulty == 1);
        Emulator.frames(4);
        Emulator.keys(Emulator.FIRE);
        assertTrue("the game", Emulator.waitScreen(47, 140));
        Emulator.frames(4);
        Emulator.screenshot("random-47-game");
    }
}
