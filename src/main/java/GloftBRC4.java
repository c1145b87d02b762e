/*
 * Entry point that creates one GameCanvas on the first startApp, starts its thread and resumes the
 * game on each start. pauseApp hands off to GameCanvas.pauseGame, and destroyApp saves and then
 * halts the loop.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/* *****************************************************************************
 * MIDlet
 **************************************************************************** */
public final class GloftBRC4 extends MIDlet
{
    /**
     * Static, so a second startApp reuses the running canvas instead of starting another thread.
     */
    private static GameCanvas game = null;

    static GloftBRC4 instance;

    public GloftBRC4()
    {
        GloftBRC4.instance = this;
    }

    /* *************************************************************************
     * MIDlet Life-Cycle
     ********************************************************************** */
    final public void startApp()
    {
        if (game == null)
        {
            game = new GameCanvas(this, Display.getDisplay(this));
            game.startThread();
        }

        game.resumeGame();
    }

    final public void pauseApp()
    {
        GameCanvas.pauseGame();
    }

    final public void destroyApp(boolean unconditional)
    {
        if (game != null)
        {
            // Save first, then stop the game loop: it runs while GameCanvas.activeIndex is not
            // negative, as the in-game quit does.
            GameCanvas.saveGame(true);
            GameCanvas.activeIndex = 0xFFFFFFFF;
        }
    }

}
