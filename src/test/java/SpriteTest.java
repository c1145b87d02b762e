import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.Test;

/** Sprite reads a small sheet in the game's format and answers what the game asks. */
public class SpriteTest
{
    // 2 modules (a 2x2 1-bpp image, a red 3x1 filled rect), 2 frames with measured boxes, 1 animation of 2 frames.
    static final int[] SHEET = {
        0xDF, 0x03, 0x00, 0x10, 0x00, 0x01,                // header, flags 0x01001000
        0x02, 0x00, 0x00, 0x02, 0x02,                      // modules: image 2x2
        0xFE, 0x00, 0x00, 0xFF, 0xFF, 0x03, 0x01,          //          filled rect 0xFFFF0000 3x1
        0x03, 0x00, 0x00, 0x00, 0x00, 0x00,                // frame-modules: module 0 at (0,0)
        0x00, 0x01, 0x01, 0x00, 0x01, 0xFE, 0x04, 0x00,    //   module 0 at (1,1), module 1 at (-2,4)
        0x02, 0x00, 0x01, 0x00, 0x00, 0x02, 0x01, 0x00,    // frames: 1 from 0, 2 from 1
        0x02, 0x00, 0x00, 0x02, 0x00, 0x00, 0x00,          // anim-frames: frame 0 time 2,
        0x01, 0x03, 0x05, 0x00, 0x00,                      //   frame 1 time 3 at (5,0)
        0x01, 0x00, 0x02, 0x00, 0x00,                      // animations: 2 from 0
        0x05, 0x65, 0x01, 0x02, 0x1F, 0xF8, 0xFF, 0xFF,    // RGB565, 1 page of 2 colours: transparent, white
        0x00, 0x02, 0x01, 0x00, 0x90, 0x00, 0x00 };        // 1 bpp; module 0: 1 byte (pixels 1001), module 1: none

    @Test
    public void loadsAndDraws() throws Exception
    {
        Emulator.startDevice();
        // The sheet is kept as ints so values above 0x7F need no casts; each is narrowed to a byte
        // here.
        byte[] data = new byte[SHEET.length];
        for (int i = 0; i < data.length; i++)
            data[i] = (byte) SHEET[i];
        Sprite s = new Sprite();
        s.load(data, 0);
        assertEquals(1, s.pageCount);
        assertEquals(2, s.getFrameCount(0));                // anim-frames of animation 0
        // Animation 0's second frame has time 3.
        assertEquals(3, s.frameWeight(0, 1));                 // time of its 2nd frame
        // Frame 0 is module 0 alone at (0,0): 2 by 2.
        assertEquals(2, s.getFrameWidth(0));             // frame boxes
        assertEquals(2, s.getFrameHeight(0));
        // Frame 1 spans x -2..2 (module 1 at -2, 3 wide; module 0 at 1, 2 wide), so 5 wide. It
        // spans y 1..4, so 4 high.
        assertEquals(5, s.getFrameWidth(1));
        assertEquals(4, s.getFrameHeight(1));

        s.buildPage(0, 0, -1, -1);                         // as loadResource: build every page, then drop the palettes
        s.clearPalettes();
        Image img = Image.createImage(128, 160);
        Graphics g = GameCanvas.graphics = img.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 128, 160);
        // The anim-frame offset (5,0) moves it to (15,10). Module 0 then lands at (16,11) and
        // module 1 at (13,14).
        s.drawAnimFrame(g, 0, 1, 10, 10, 0, 0);                // frame 1 at (15,10)
        int[] px = new int[4];
        img.getRGB(px, 0, 2, 16, 11, 2, 2);                // the 2x2 image at (16,11): pixels 1 0 / 0 1
        // White 0xFFFF in RGB565 widens to 0xF8FCF8: five and six bits shifted up, low bits zero.
        assertEquals(0xF8FCF8, px[0] & 0xFFFFFF);
        // A transparent pixel leaves the black fill.
        assertEquals(0, px[1] & 0xFFFFFF);
        assertEquals(0xF8FCF8, px[3] & 0xFFFFFF);
        img.getRGB(px, 0, 4, 13, 14, 4, 1);                // the rect at (13,14), 3 wide
        // The rect covers x 13..15, so px[2] (x 15) is red and px[3] (x 16) is background.
        assertEquals(0xFF0000, px[2] & 0xFFFFFF);
        assertEquals(0, px[3] & 0xFFFFFF);
    }
}
