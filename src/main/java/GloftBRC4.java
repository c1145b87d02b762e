import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/* *****************************************************************************
 * MIDlet
 **************************************************************************** */
public final class GloftBRC4 extends MIDlet
{
    /**
     * Created on the first startApp only and kept for the life of the MIDlet, so later resumes
     * reuse it.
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
        // startApp runs again after every pauseApp, so this guard keeps a resume from building a
        // second canvas and starting a second thread.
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
            // The save happens before the index is overwritten, so the value written out is the
            // one from the session being closed.
            GameCanvas.saveGame(true);
            GameCanvas.last_played_index = 0xFFFFFFFF;
        }
    }

}
