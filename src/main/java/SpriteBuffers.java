/*
 * initBuffers allocates count (4) collections of one Image slot and one Graphics slot each and
 * leaves them empty. It also fills an eight-entry size table in which only indices 0, 1, 2 and 5
 * get nonzero values; the rest stay 0.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/* *****************************************************************************
 * Class: SpriteBuffers
 **************************************************************************** */
final class SpriteBuffers
{
    private static int count = 4;
    private static int sprite_sizes[];
    static Image buffer_collections[][];
    static Graphics buffer_graphics[][];

    static void initBuffers()
    {
        sprite_sizes = new int[8];
        buffer_collections = new Image[count][1];
        buffer_graphics = new Graphics[count][1];
        sprite_sizes[2] = 40;
        sprite_sizes[4] = 0;
        sprite_sizes[5] = 40;
        sprite_sizes[7] = 0;
        sprite_sizes[0] = 128;
        sprite_sizes[1] = 160;
    }

}
