import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The game boots to the main menu: loader with the logo, sound question, title, greeting, main menu. */
public class BootTest
{
    @Test
    public void bootsToTheMainMenu() throws Exception
    {
        Emulator.start();
        // start() waits only 2 frames, so the loader (screen 0) must still be on screen when this
        // check runs.
        assertEquals("loader", 0, Emulator.screen());
        Emulator.screenshot("boot-0-loader");
        assertTrue("sound question", Emulator.waitScreen(68, 150));
        Emulator.frames(2);
        Emulator.screenshot("boot-68-sound");
        Emulator.keys(Emulator.DOWN, Emulator.UP, Emulator.FIRE);    // down to "No", back up to "Yes"
        assertTrue("title", Emulator.waitScreen(3, 100));
        // Answering "Yes" has switched both music and sound effects on by the time the title
        // comes.
        assertEquals("music on", Boolean.TRUE, Emulator.get("musicOn"));
        assertEquals("effects on", Boolean.TRUE, Emulator.get("effectsOn"));
        Emulator.frames(30);                               // the title music starts first
        assertEquals("title music", 9, Emulator.get("currentTrack"));
        Emulator.screenshot("boot-3-title");
        Emulator.keys(Emulator.FIRE);
        assertTrue("greeting", Emulator.waitScreen(59, 100));
        Emulator.frames(10);
        Emulator.screenshot("boot-59-greeting");
        Emulator.keys(Emulator.FIRE);
        // Closing the greeting needs paint 59 to read the message state under the names updateMessage2 sets
        // (promptMode is messageState, overlayMode is messageActive).
        assertTrue("main menu", Emulator.waitScreen(2, 300));
        // A few frames let the menu paint before the screenshot.
        Emulator.frames(4);
        Emulator.screenshot("boot-2-menu");
    }
}
