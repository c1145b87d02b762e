// Stand-in for the outside "more games" promotion module (the phone's promotion portal).
// It is NOT the real module: it has only the members the game calls, shows a plain page with
// the text it was given, and reports that the user left on the back action.
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

final class Progress
{
    // Action code of the back key, from GameCanvas.mapKeyToSlot.
    private static final int ACTION_BACK   = 26;

    private static Canvas canvas;
    private static String text = "";

    static void load( Sprite font, MIDlet midlet, Canvas host )
    {
        canvas = host;
    }

    // The portal is always reported available (both menu entries).
    static boolean isReady()        { return true; }
    static boolean isActive()       { return true; }
    static boolean canClaimFirst()  { return true; }
    static boolean isDone()         { return true; }
    static boolean canClaimSecond() { return true; }

    static void setText( String s )
    {
        text = s;
    }

    static void reset()
    {
        text = "";
    }

    // Returns true once the user has left the page (back). Select has nothing to open here; the
    // release of the select key that opened the page comes to this page too.
    static boolean handleSlot( int action )
    {
        return action == ACTION_BACK;
    }

    static boolean matchesKey( int action )
    {
        return handleSlot( action );
    }

    // The page is drawn whole here, so the game leaves out its own soft-key hints (it does so
    // while this returns 0).
    static int getFrame()
    {
        return 0;
    }

    static void draw( Graphics g )
    {
        int width  = canvas.getWidth();
        int height = canvas.getHeight();
        Font f = Font.getDefaultFont();
        g.setClip( 0, 0, width, height );
        g.setColor( 0xFFFFFF );
        g.fillRect( 0, 0, width, height );
        g.setColor( 0x000000 );
        g.setFont( f );
        // Plain word wrap into the screen width.
        int y = 4;
        String line = "";
        int start = 0;
        while ( start < text.length() )
        {
            int end = text.indexOf( ' ', start );
            if ( end < 0 )
                end = text.length();
            String word = text.substring( start, end );
            String next = line.length() == 0 ? word : line + " " + word;
            if ( line.length() > 0 && f.stringWidth( next ) > width - 8 )
            {
                g.drawString( line, 4, y, Graphics.TOP | Graphics.LEFT );
                y += f.getHeight();
                next = word;
            }
            line = next;
            start = end + 1;
        }
        g.drawString( line, 4, y, Graphics.TOP | Graphics.LEFT );
    }
}
