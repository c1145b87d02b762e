import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Game 7, "Noisy digit" (screen 13): the digit drawn on the 5x3 grid is typed on the digit keys; a
 * right digit scores, a wrong one is a miss, each answer brings the feedback (9) and then a new digit, and the
 * session ends on its clock (10).
 */
public class Game13Test
{
    @Test
    public void typesTheDigitShown() throws Exception
    {
        Emulator.practise(3, 0, 0);
        Emulator.screenshot("game13-digit");
        int digit = ((Integer) Emulator.get("compareValue")).intValue();
        // '0' + digit is the key code of that digit's character; for example, 7 gives '7'.
        Emulator.keys('0' + digit);
        assertTrue("feedback", Emulator.waitScreen(9, 20));
        assertEquals("right", 1, Emulator.get("hitResult"));
        assertEquals("hits", 1, Emulator.get("bonusTimer"));
        assertTrue("a new round", Emulator.waitScreen(13, 60));
        // The new round needs a few frames to clear the digits typed so far.
        Emulator.frames(4);
        assertEquals("no digit typed yet", 0, Emulator.get("digitCount"));
        Emulator.screenshot("game13-next-digit");
        digit = ((Integer) Emulator.get("compareValue")).intValue();
        // (digit + 1) % 10 is always a different digit, and 9 wraps to 0.
        Emulator.keys('0' + (digit + 1) % 10);
        assertTrue("feedback", Emulator.waitScreen(9, 20));
        assertEquals("wrong", -1, Emulator.get("hitResult"));
        assertEquals("misses", 1, Emulator.get("bonusCount2"));
        assertTrue("a new round", Emulator.waitScreen(13, 60));
        // The session clock gets up to 900 frames to run out.
        assertTrue("time up", Emulator.waitScreen(10, 900));
        // The miss left the hit count unchanged.
        assertEquals("hits at the end", 1, Emulator.get("bonusTimer"));
    }
}
