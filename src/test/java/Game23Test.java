import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Game 3, "Last second" (screen 23): a countdown from 6000, shown at first, is stopped with 5 (the
 * select key); a stop in its last second scores and is kept as the best, an early stop is a miss; each round's
 * result comes on the feedback (9) and a new countdown follows.
 */
public class Game23Test
{
    @Test
    public void stopsTheCountdownInTheLastSecond() throws Exception
    {
        Emulator.practise(1, 1, 0);
        Emulator.frames(10);
        Emulator.screenshot("game23-countdown");
        // animFrame2 is the countdown. Waiting until it is 800 or less puts the stop inside the
        // last second (1000 or less), after the count has hidden.
        while (((Integer) Emulator.get("animFrame2")).intValue() > 800)
            Emulator.frames(1);
        Emulator.screenshot("game23-hidden");
        Emulator.keys(Emulator.FIRE);
        int stop = ((Integer) Emulator.get("stopTime")).intValue();
        // A stop above 0 means it came before the count ran out.
        assertTrue("stopped at " + stop, stop > 0 && stop <= 1000);
        Emulator.screenshot("game23-stopped");
        assertTrue("feedback", Emulator.waitScreen(9, 40));
        assertEquals("right", 1, Emulator.get("hitResult"));
        assertEquals("hits", 1, Emulator.get("bonusTimer"));
        assertEquals("best stop", stop, ((Integer) Emulator.get("bestItemTime")).intValue());
        assertTrue("a new round", Emulator.waitScreen(23, 60));
        // stopTime is an Integer, so equals(0) compares it with a boxed 0. Waiting is limited to
        // 40 frames.
        for (int i = 0; i < 40 && !Emulator.get("stopTime").equals(0); i++)   // the round's first update resets it
            Emulator.frames(1);
        assertEquals("not stopped yet", 0, Emulator.get("stopTime"));
        // Still above 5000 shows the countdown was restarted from 6000.
        assertTrue("a new countdown", ((Integer) Emulator.get("animFrame2")).intValue() > 5000);
        Emulator.keys(Emulator.FIRE);                      // far too early
        assertTrue("feedback", Emulator.waitScreen(9, 40));
        assertEquals("wrong", -1, Emulator.get("hitResult"));
        assertEquals("misses", 1, Emulator.get("bonusCount2"));
        // An early stop does not replace the best stop.
        assertEquals("best stop kept", stop, ((Integer) Emulator.get("bestItemTime")).intValue());
        assertTrue("a new round", Emulator.waitScreen(23, 60));
    }
}
