import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * "No" at the boot's sound question sets the music and effects switches (musicOn, effectsOn),
 * and the player reads them under those names (it had its own name for the music switch): the title asks for
 * its music (playTrackOnce(9), which lets track 9 through to playMusic) and a menu move for an effect, and
 * nothing plays. The sound screen (89) does not open yet (its item table is not filled), so its on/off text
 * is not checked.
 */
public class SoundOffTest
{
    @Test
    public void noSoundPlaysNothing() throws Exception
    {
        Emulator.toMainMenu(false);
        Emulator.keys(Emulator.FIRE, Emulator.DOWN);        // closes the first-launch note, down focuses the list (effect 14)
        // The title has already asked for track 9 and the move for effect 14, so these switches
        // alone decide that nothing played.
        assertEquals("music off", Boolean.FALSE, Emulator.get("musicOn"));
        assertEquals("effects off", Boolean.FALSE, Emulator.get("effectsOn"));
        // currentTrack is set only when a player starts; the menu closes any player when music is off
        assertEquals("no track started", 0, Emulator.get("currentTrack"));
    }
}
