import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Game 2, "Tight squeeze" (screen 12): the middle piece is steered with left/right, held, between
 * two pieces that drift together; kept clear of both for the round's time it scores, a touch is a miss; each
 * result comes on the feedback (9) and a new round follows.
 */
public class Game12Test
{
    @Test
    public void steersTheMiddlePiece() throws Exception
    {
        Emulator.practise(1, 0, 0);
        Emulator.screenshot("game12-round");
        // Right: keep the middle piece halfway between its neighbours until the round is over.
        int held = 0;
        while (Emulator.screen() == 12) {
            int left = x("centerBall"), middle = x("cardA"), right = x("ballPaddle");
            // The ±1 dead zone stops the piece jittering at the midpoint. With left 20 and right
            // 60 the midpoint is 40: 38 or less steers right, 42 or more steers left, and 39..41
            // holds no key.
            int key = middle < (left + right) / 2 - 1 ? Emulator.RIGHT : middle > (left + right) / 2 + 1 ? Emulator.LEFT : 0;
            // A key is pressed or released only when the wanted direction changes, so a held key
            // stays down across frames instead of being pressed again each frame.
            if (key != held) {
                if (held != 0)
                    Emulator.release(held);
                if (key != 0)
                    Emulator.press(key);
                held = key;
            }
            Emulator.frames(1);
        }
        // Lets go of the key still down when the round ends, so the feedback and the next round
        // start with no key held.
        if (held != 0)
            Emulator.release(held);
        assertEquals("feedback", 9, Emulator.screen());
        assertEquals("right", 1, Emulator.get("hitResult"));
        assertEquals("hits", 1, Emulator.get("bonusTimer"));
        assertTrue("a new round", Emulator.waitScreen(12, 60));
        Emulator.frames(2);
        // Two frames into a new round, no touch is flagged yet.
        assertEquals("pieces apart", Boolean.FALSE, Emulator.get("ballsLaunched"));
        // Wrong: steer into the neighbour that the drift brings nearer.
        while (Emulator.screen() == 12) {
            // A drift to the right (0) brings the left neighbour nearer, so the piece is steered
            // left, and the other way round.
            int key = direction() == 0 ? Emulator.LEFT : Emulator.RIGHT;
            if (key != held) {
                if (held != 0)
                    Emulator.release(held);
                Emulator.press(key);
                held = key;
            }
            Emulator.frames(1);
            if (Boolean.TRUE.equals(Emulator.get("ballsLaunched")))
                Emulator.screenshot("game12-touch");
        }
        Emulator.release(held);
        assertEquals("feedback", 9, Emulator.screen());
        assertEquals("wrong", -1, Emulator.get("hitResult"));
        assertEquals("misses", 1, Emulator.get("bonusCount2"));
        assertTrue("a new round", Emulator.waitScreen(12, 60));
    }

    /** x of one of the three pieces (Animator objects of the running game). */
    private static int x(String piece) throws Exception
    {
        Object a = Emulator.get(piece);
        // posX is read by reflection because Animator belongs to the MIDlet's class loader.
        return a.getClass().getField("posX").getInt(a);
    }

    /** The shared drift direction of the pieces: 0 right, 1 left. */
    private static int direction() throws Exception
    {
        java.lang.reflect.Field f = Emulator.get("cardA").getClass().getDeclaredField("direction");
        f.setAccessible(true);
        // A static field, so it is read with no instance.
        return f.getInt(null);
    }
}
