import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite
{
    /**
     * Page that was current before text drawing began; drawWrapped always saves it,
     * drawTextInternal saves it when its savePage argument is true, and both put currentPage back
     * from it when they finish.
     */
    private static int   savedPage;
    /**
     * Width in pixels of the widest line found by the last measureText call. It is static, so
     * measuring text with one instance changes the value another instance reads when aligning.
     */
    public static int   textWidth;
    /**
     * Height of the last measured text: lineHeight for the first line plus lineGap + lineHeight
     * for each line break found.
     */
    private static int   textHeight;
    /**
     * Distance from the top of a text line to the bottom of its glyph row, set by loadCharMap as
     * ascent plus the y of element 1 of glyph 0.
     */
    public int   lineHeight;
    /**
     * Extra vertical space between lines, added together with lineHeight for every line break.
     */
    public int   lineGap;
    /**
     * Pen advance for a space character, taken from the x of element 0 of the glyph that the space
     * maps to.
     */
    private int   spaceWidth;
    private int   ascent;

    /**
     * Hash table from character code to glyph number. Each bucket starts with one (char, glyph)
     * pair; a bucket that has collisions gets more pairs appended after it.
     */
    private short[][]     charMap;
    private short         charMapSize;
    /**
     * Output of wrapText, allocated once with 600 slots and shared by all instances. Slot 0 holds
     * the line count and each line takes three slots after it, so one result holds up to 199 lines
     * and the next wrapText call overwrites it.
     */
    private static short[]       wrapBuffer;
    /**
     * Character range for measureText and drawTextInternal; -1 means from the start of the string.
     * drawWrapped sets startIndex and endIndex for each line and resets all three fields to -1
     * when done.
     */
    private static int         startIndex = -1;
    private static int           endIndex = -1;
    /**
     * Absolute character index at which drawTextInternal stops drawing, when zero or more.
     */
    private static int           maxChars = -1;

    /**
     * Set to 1 while load measures element bounds. drawFrame then accumulates into minX..maxY
     * instead of drawing.
     */
    private static int   measuring = 0;
    /**
     * Pixel output of renderGlyphPixels, allocated once with 7904 entries and reused for every
     * decode. The array itself is returned, so its contents hold only until the next decode, and a
     * glyph's pixel count rounded up to a whole packed byte must fit in it.
     */
    private static int[] pixelBuffer;

    /**
     * Number of records in the first section of load; it sizes glyphWidths, glyphHeights,
     * paletteOffsets and each row of pages.
     */
    private int           frameCount;
  
    /**
     * Per-record width and height, stored as raw bytes and always read back with & 255, so sizes
     * run from 0 to 255. An element's elementIndex value indexes these.
     */
    private byte[]        glyphWidths;
    private byte[]        glyphHeights;
    /**
     * Coordinate shorts of all arc and triangle records packed end to end; glyphIndexMap holds
     * (record number, start in polyPoints) pairs that findGlyphSlot searches.
     */
    private short[]       polyPoints;
    private short[]       glyphIndexMap;
    
    /**
     * For each glyph: how many elements it has and where its elements start in the element arrays.
     */
    private byte[]        glyphElementCounts;
    private short[]       glyphStart;
    /**
     * Four bytes per glyph: signed x and y, then unsigned width and height of its bounds, either
     * read from the file or measured by load.
     */
    private byte[]        elementData;
   
    private byte[]        glyphOffsets;
    
    /**
     * Running totals of per-glyph vertex counts with one extra final entry, so entry i + 1 minus
     * entry i gives glyph i's count.
     */
    private short[]     glyphVertexStart;
  
    /**
     * Per-element data: record index, signed x and y, and flags. The low three flag bits are an
     * orientation code, bit 2 swaps width and height, and bit 4 excludes the element from
     * getPolylinePoints.
     */
    private byte[]        elementIndex;
    private byte[]        elementFlags;
    private byte[]        elementX;
    private byte[]        elementY;
 
    /**
     * Animation list: a type byte that getFrameCount returns, and the first index of that
     * animation's entries in the image-entry arrays.
     */
    private byte[]        glyphTypes;
    private short[]       glyphFirstIndex;
   
    /**
     * Per animation entry: the glyph to draw, a byte returned by frameWeight, x and y offsets, and
     * flags whose low four bits are used as the drawFrame transform.
     */
    private byte[]        imageIndex;
    private byte[]        pixelData;
    private byte[]        offsetX;
    private byte[]        offsetY;
    private byte[]        glyphFlags;
    
    /**
     * All packed pixel data of every record in one array, with each record's start index in
     * paletteOffsets.
     */
    private byte[]        palettePixels;
    private int[]         paletteOffsets;
    /**
     * Flag word read at the start of load. The bits tested here: 2 per-record alpha byte, 7
     * four-byte pixel lengths, 10 skip copying offsets, 12 measure element bounds, 15 offsets and
     * vertex counts present, 24 palettes present; bits 3 or 24 enable bitmap drawing.
     */
    private int           fontFlags;
    /**
     * One ARGB palette per page, in an array fixed at 16 slots.
     */
    private int[][]       palettes;

    /**
     * Number of palettes read by load; setFrame and the text escapes accept only page numbers
     * below it.
     */
    public int           pageCount;
    private int           paletteSize;
    private int           currentPage;
    /**
     * Only bit 2 is ever changed here: load clears it when element bounds come from the file.
     */
    private int           state;
    /**
     * Selects how renderGlyphPixels unpacks pixel bytes; values other than the three it tests
     * leave the buffer unfilled.
     */
    private short         paletteType;
    /**
     * Images built by buildPage, indexed by page and then by record; drawFrame prefers these over
     * decoding.
     */
    private Image[][]     pages;

    /**
     * Maps an element's final orientation code to the transform value passed to drawRegion; a
     * result of 0 makes drawFrame use plain drawImage.
     */
    private static int[]  transformNone   = { 0, 2, 1, 3, 5, 7, 4, 6 };
    /**
     * These three tables remap an element's orientation code when the whole glyph is mirrored in
     * X, mirrored in Y or turned. drawFrame applies them in that order, and the result depends
     * on the order.
     */
    private static int[]  transformFlipX  = { 1, 0, 3, 2, 6, 7, 4, 5 };
    private static int[]  transformFlipY  = { 2, 3, 0, 1, 5, 4, 7, 6 };
    private static int[]  transformRot90  = { 4, 5, 6, 7, 3, 2, 1, 0 };

    /**
     * Record kind: 0 for a bitmap record, 1 to 7 for the primitive kinds set in load. Stays null
     * when the resource has only bitmap records, which the null checks in drawFrame and buildPage
     * treat as kind 0.
     */
    private byte[]        glyphKinds;
    private byte[]        alphaBytes;
    /**
     * Per-record colour read in load and passed to setColor before a primitive is drawn.
     */
    private int[]         glyphColors;

    /**
     * Bounds that drawFrame gathers while measuring; load resets them before each glyph.
     */
    private static int    minX;
    private static int    minY;
    private static int    maxX;
    private static int    maxY;

    private static int[]  boundsBuffer = new int[4];

    /**
     * Marks a point where wrapText may break a line; unlike a space it adds no width and is never
     * drawn.
     */
    private static char   breakChar    = '|';

    static
    {
        // PNG signature and chunk tags (unused)
        byte[] pngSignature  = { -119, 80, 78, 71, 13, 10, 26, 10 };
        byte[] chunkIHDR     = { 73, 72, 68, 82 };
        byte[] chunkPLTE     = { 80, 76, 84, 69 };
        byte[] chunkTRNS     = { 116, 82, 78, 83 };
        byte[] chunkIDAT     = { 73, 68, 65, 84 };
        byte[] chunkIEND     = { 73, 69, 78, 68 };
        byte[] headerRGBA    = { 8, 6, 0, 0, 0 };
        byte[] headerIndexed = { 8, 3, 0, 0, 0 };
        byte[] pngTrailer    = { 0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126 };
        byte[] zlibHeader    = { 120, -100, 1 };
    }


    /**
     * Drops the parsed per-record and per-glyph tables, then each palette and each page row before
     * the outer arrays, so this object no longer holds those images. Element, animation-entry and
     * pixel arrays are left as they are.
     */
    final void release()
    {
        glyphWidths        = null;
        glyphHeights       = null;
        elementIndex       = null;
        glyphElementCounts = null;
        imageIndex         = null;
        glyphTypes         = null;
        glyphStart         = null;
        elementData        = null;
        glyphOffsets       = null;
        glyphVertexStart   = null;

        glyphFirstIndex = null;


        if ( palettes != null )
            {
                for ( int i = 0; i < palettes.length; i++ )
                    palettes[ i ] = null;
                palettes = null;
            }

        if ( pages != null )
            {
                for ( int i = 0; i < pages.length; i++ )
                    pages[ i ] = null;
                pages = null;
            }
    }


    /**
     * Parsing begins at index 2 of data and reads sections in a fixed order: records, elements,
     * optional offsets, glyphs, animation entries, the animation list, then palettes and pixels.
     * Any exception, such as reading past the end of data, is caught at the end, so parsing stops
     * silently and the fields filled so far remain.
     */
    public final void load( byte[] data, int offset )
    {
        if ( data == null )
            return;
        try {
            int p = 2;

            // Four bytes in little-endian order; for example bytes 04, 80, 00, 01 give 0x01008004,
            // which sets bits 2, 15 and 24 of fontFlags.
            int magic

                = data[ p++ ] & 255 | ( ( data[ p++ ] & 255 ) << 8 ) |

                ( ( data[ p++ ] & 255 ) << 16 ) |

                ( ( data[ p++ ] & 255 ) << 24 );

            fontFlags = magic;

            // Counts are 16-bit and cast to short, so a count above 32767 turns negative and the
            // section is skipped by the check that follows.
            int nGlyphs

                = ( short ) ( ( data[ p++ ] & 255 ) + ( ( data[ p++ ] & 255 ) << 8 ) );

            frameCount = nGlyphs;

            if ( nGlyphs > 0 )
                {
                glyphWidths  = new byte[ nGlyphs ];
                glyphHeights = new byte[ nGlyphs ];

                short[][] tempPolyData = null;
                int tempCount = 0;
                int tempDataSize = 0;

                // Alpha bytes exist only when bit 2 is set, and only records of kind byte 0 fill
                // them.
                if ( ( fontFlags & 4 ) != 0 )

                    alphaBytes = new byte[ nGlyphs ];

                // an unknown kind byte keeps the previous glyph's settings
                boolean f_range = false;
                boolean f_size  = false;
                
                for ( int g = 0; g < nGlyphs; g++ )
                    {
                        // How many coordinate pairs this record carries after its colour and size:
                        // 1 for arcs, 2 for triangles.
                        int tempEntries = 0;

                        // Kind bytes: 0 is a bitmap record with size and optional alpha; 255 and
                        // 254 are rectangle outline and fill; 253 is kind 5 with size only; 252
                        // and 251 are arc outline and fill with one pair; 250 and 249 are triangle
                        // outline and fill with two pairs and no size.
                        if ( ( data[ p ] & 255 ) == 0 )
                            {
                                p++;

                                f_range = false;
                                f_size  = true;
                                
                                if ( ( fontFlags & 4 ) != 0 )
                                    {
                                        alphaBytes[ g ] = data[ p++ ];
                                    }
                            }
                        else if ( ( data[ p ] & 255 ) == 255 )
                            {
                                p++;
                                // The first non-bitmap record allocates glyphKinds and glyphColors
                                // for all records; bitmap records keep kind 0.
                                allocateFlags( nGlyphs );

                                glyphKinds[ g ] = 1;
                                
                                f_range = true;
                                f_size  = true;
                            }
                        else if ( ( data[ p ] & 255 ) == 254 )
                            {
                                p++;
                                
                                allocateFlags( nGlyphs );
                                
                                glyphKinds[ g ] = 2;
                                
                                f_range = true;
                                f_size  = true;
                            }
                        else if ( ( data[ p ] & 255 ) == 253 )
                            {
                                p++;
                                
                                allocateFlags( nGlyphs );
                                
                                glyphKinds[ g ] = 5;
                                
                                f_range = false;
                                f_size  = true;
                            }
                        else if ( ( data[ p ] & 255 ) == 252 )
                            {
                                p++;

                                allocateFlags( nGlyphs );
                                
                                glyphKinds[ g ] = 3;
                                
                                f_range     = true;
                                f_size      = true;
                                tempEntries = 1;
                            }
                        else if ( ( data[ p ] & 255 ) == 251 )
                            {
                                p++; 

                                allocateFlags( nGlyphs );
                                
                                glyphKinds[ g ] = 4;
                                
                                f_range     = true;
                                f_size      = true;
                                tempEntries = 1;
                            }
                        else if ( ( data[ p ] & 255 ) == 250 )
                            {
                                p++;

                                allocateFlags( nGlyphs );

                                glyphKinds[ g ] = 6;

                                f_range     = true;
                                f_size      = false;
                                tempEntries = 2;
                            }
                        else if ( ( data[ p ] & 255 ) == 249 )
                            {
                                p++;

                                allocateFlags( nGlyphs );

                                glyphKinds[ g ] = 7;

                                f_range     = true;
                                f_size      = false;
                                tempEntries = 2;
                            }

                        if ( f_range )
                            {
                                // Colour is four little-endian bytes, read only when the kind
                                // carries a range.
                                glyphColors[ g ] = ( data[ p ++ ] & 255 ) 
                                    + ( ( data[ p ++ ] & 255 ) << 8 )
                                    + ( ( data[ p ++ ] & 255 ) << 16 )
                                    + ( ( data[ p ++ ] & 255 ) << 24 );
                                
                            }

                        if ( f_size )
                            {
                                glyphWidths[ g ]  = data[ p++ ];
                                glyphHeights[ g ] = data[ p++ ];
                            }

                        // Coordinates go to a per-record temporary array first, because the total
                        // size of polyPoints is known only after every record has been read.
                        if ( tempEntries != 0 )
                            {
                                if ( tempPolyData == null )
                                    tempPolyData = new short[ nGlyphs ][];
                                
                                short[] src;
                                
                                ( src = new short[ tempEntries << 1 ] )[ 0 ] = ( short ) ( ( data[ p ++ ] & 255 )

                                                                                           + ( ( data[ p ++ ] & 255 ) << 8 ) );
 
                                src[ 1 ] = ( short ) ( ( data[ p ++ ] & 255 ) 

                                                       + ( ( data[ p ++ ] & 255 ) << 8 ) );

                                if ( tempEntries == 2 )
                                    {
                                        src[ 2 ] = ( short ) ( ( data[ p ++ ] & 255 ) 

                                                               + ( ( data[ p ++ ] & 255 ) << 8 ) );

                                        src[ 3 ] = ( short ) ( ( data[ p ++ ] & 255 ) 
                                                               + ( ( data[ p ++ ] & 255 ) << 8 ) );
                                    }

                                tempPolyData[ g ] = src;

                                tempCount ++;
                                tempDataSize += tempEntries << 1;
                            }
                    }

                // анализ полученного ***********
                if ( tempCount > 0 )
                    {
                        polyPoints    = new short[ tempDataSize ];
                        glyphIndexMap = new short[ tempCount << 1 ];

                        int count = 0;
                        short e = 0;

                        for ( short g = 0; g < nGlyphs; g++ )
                            {
                                int entries;

                                if ( glyphKinds[ g ] == 3 || 
                                     glyphKinds[ g ] == 4 )
                                    entries = 2;
                                else if ( glyphKinds[ g ] == 6 ||   
                                          glyphKinds[ g ] == 7 )
                                    entries = 4;
                                else
                                    entries = -1;

                                // Kinds without coordinates get -1 and are left out of the map.
                                if ( entries > 0 )
                                    {
                                        glyphIndexMap[ count << 1       ] = g;
                                        glyphIndexMap[ ( count << 1 ) + 1 ] = e;

                                        for ( int k = 0; k < entries; k++, e ++ )

                                            polyPoints[ e ] = tempPolyData[ g ][ k ];
                                        
                                        tempPolyData[ g ] = null;

                                        count++;
                                    }
                            }
                    }
                }

            int x;
            int y;


            // elements ********
            int nElements = ( short ) ( ( data[ p ++ ] & 255 ) + ( ( data[ p ++ ] & 255 ) << 8 ) );

            if ( nElements > 0 )
                {
                    elementIndex = new byte[ nElements ];
                    elementX     = new byte[ nElements ];
                    elementY     = new byte[ nElements ];
                    elementFlags = new byte[ nElements ];

                    for ( int t = 0; t < nElements; t++ )
                        {
                            elementIndex[ t ] = data[ p ++ ];
                            elementX[ t ]     = data[ p ++ ];
                            elementY[ t ]     = data[ p ++ ];

                            elementFlags[ t ] = data[ p ++ ];
                        }
                }

            // offsets ********
            int nOffsets;

            // With bit 15 set, a count follows; with bit 10 also set, only the count is read and
            // glyphOffsets stays unset.
            if ( ( fontFlags & 32768 ) != 0 )

                {
                    nOffsets = ( short ) ( ( data[ p ++ ] & 255 ) + ( ( data[ p ++ ] & 255 ) << 8 ) );

                    if ( ( fontFlags & 1024 ) == 0 )

                        {
                            // Four bytes per entry: signed x and y, then unsigned width and
                            // height, as the bounds query draw(..., int[], ...) reads them.
                            glyphOffsets = new byte[ nOffsets << 2 ];

                            System.arraycopy( data, p, glyphOffsets, 0, nOffsets << 2 );

                            p += nOffsets << 2;
                        }
                }

            // GLYPH ***************************
            nGlyphs = ( short ) ( ( data[ p ++ ] & 255 ) + ( ( data[ p ++ ] & 255 ) << 8 ) );

            if ( nGlyphs > 0 )

                {
                    glyphElementCounts = new byte[ nGlyphs ];
                    glyphStart         = new short[ nGlyphs ];

                    if ( ( fontFlags & 32768 ) != 0 )
                        {
                            glyphVertexStart = new short[ nGlyphs + 1 ];
                        }

                    x = 0;

                    for ( y = 0; y < nGlyphs; y++ )
                        {
                            glyphElementCounts[ y ] = data[ p ++ ];

                            glyphStart[ y ] = ( short ) ( ( data[ p ++ ] & 255 ) + 
                                                          ( ( data[ p ++ ] & 255 ) << 8 ) );

                            if ( ( fontFlags & 32768 ) != 0 && ( fontFlags & 32768 ) != 0 )
                                {
                                    glyphVertexStart[ y ] = ( short ) x;

                                    x += data[ p ++ ];
                                }
                        }
                    if ( ( fontFlags & 32768 ) != 0 )

                        glyphVertexStart[ glyphVertexStart.length - 1 ] = ( short ) x;

                    // With bit 12 clear, bounds come from the file, four bytes per glyph; with it
                    // set they are measured after the palettes are read.
                    if ( ( fontFlags & 4096 ) == 0 )

                        {
                            elementData = new byte[ nGlyphs << 2 ];

                            for ( int t = 0; t < elementData.length; t++ )
                                
                                elementData[ t ] = data[ p ++ ];
                        }
                }

            // images **************************
            int nImages = ( short ) ( ( data[ p ++ ] & 255 ) + ( ( data[ p ++ ] & 255 ) << 8 ) );

            if ( nImages > 0 )

                {
                    imageIndex = new byte[ nImages ];
                    pixelData  = new byte[ nImages ];
                    offsetX    = new byte[ nImages ];
                    offsetY    = new byte[ nImages ];
                    glyphFlags = new byte[ nImages ];

                    for ( int t = 0; t < nImages; t++ )

                        {
                            imageIndex[ t ] = data[ p++ ];
                            pixelData[ t ]  = data[ p++ ];
                            offsetX[ t ]    = data[ p++ ];
                            offsetY[ t ]    = data[ p++ ];
                            glyphFlags[ t ] = data[ p++ ];
                        }
                }

            // glyph list ****************************
            nGlyphs = ( short ) ( ( data[ p ++ ] & 255 ) + ( ( data[ p ++ ] & 255 ) << 8 ) );

            if ( nGlyphs > 0 )

                {
                    glyphTypes = new byte[ nGlyphs ];

                    glyphFirstIndex = new short[ nGlyphs ];

                    for ( int t = 0; t < nGlyphs; t++ )

                        {
                            glyphTypes[ t ] = data[ p++ ];

                            glyphFirstIndex[ t ] 
                                = 
                                ( short ) ( ( data[ p ++ ] & 255 ) + ( ( data[ p ++ ] & 255 ) << 8 ) );
                        }
                }

            // With no records, parsing ends here, which also skips palette reading and bounds
            // measuring.
            if ( frameCount <= 0 )
                return;
            
            // PALETTES *************************************
            
            if ( ( fontFlags & 16777216 ) != 0 )

                {
                    if ( ( fontFlags & 16777216 )
                         !=
                         0 && p < data.length )

                        {
                            // Palette header: a subtype, the page count and the number of colours
                            // in each palette. A page count above 16 runs past the palettes array
                            // and the catch ends parsing.
                            short subType = 
                                ( short ) ( ( data[ p ++ ] & 255 ) + ( ( data[ p ++ ] & 255 ) << 8 ) );

                            pageCount = data[ p ++ ] & 255;

                            paletteSize = data[ p ++ ] & 255;

                            if ( palettes == null )

                                palettes = new int[ 16 ][];

                            for ( int pal = 0; pal < pageCount; pal++ )

                                {
                                    palettes[ pal ] = new int[ paletteSize ];

                                    // RGB565 entries, magenta is transparent
                                    if ( subType == 25861 )

                                        for ( int col = 0; col < paletteSize; col++ )

                                            {
                                                short rgb565 = ( short ) ( ( data[ p ++ ] & 255 ) 
                                                                           + ( ( data[ p ++ ] & 255 ) << 8 ) );

                                                // Every colour is opaque except the value the
                                                // existing comment marks as transparent.
                                                int alpha = -16777216;

                                                if ( ( rgb565 & 65535 ) == 63519 )
                                                    alpha = 0;

                                                // Widens 5-6-5 bits into 8-bit channels: red moves
                                                // to bits 16-23, green to 8-15, blue to 0-7. For
                                                // example 0xFFFF becomes 0xFFF8FCF8, since the low
                                                // bits of each channel stay zero.
                                                int argb = alpha 
                                                    | ( rgb565 & 63488 ) << 8 
                                                    | ( rgb565 & 2016 ) << 5 
                                                    | ( rgb565 & 31 ) << 3;

                                                // The transparent entry expands to 0x00F800F8; this
                                                // raises each of its non-zero channels to 0xFF while
                                                // alpha stays 0.
                                                if ( argb == 16253176 )
                                                    argb = 16711935;

                                                palettes[ pal ][ col ] = argb;
                                            }
                                }

                            // Packing type of the pixel data, read after all palettes and tested
                            // by renderGlyphPixels.
                            paletteType = ( short ) ( ( data[ p ++ ] & 255 ) 
                                                      + ( ( data[ p ++ ] & 255 ) << 8 ) );

                            if ( frameCount > 0 )

                                {
                                    // Two passes over the same bytes: the first adds up the
                                    // lengths and records where each record starts while skipping
                                    // its data, so the array can be sized; the second reads again
                                    // from i and copies. Lengths are 32-bit with bit 7 set,
                                    // otherwise 16-bit cast to short.
                                    int dataTotal = 0;
                                    int i = p;

                                    paletteOffsets = new int[ frameCount ];

                                    for ( int length, n = 0; n < frameCount; n++ )

                                        {
                                            if ( ( fontFlags & 128 ) != 0 )

                                                length = ( data[ p ++ ] & 255 ) 
                                                    + ( ( data[ p ++ ] & 255 ) << 8 ) 
                                                    + ( ( data[ p ++ ] & 255 ) << 16 ) 
                                                    + ( ( data[ p ++ ] & 255 ) << 24 );
                                            else

                                                length = ( short ) ( ( data[ p ++ ] & 255 ) 
                                                                     + ( ( data[ p ++ ] & 255 ) << 8 ) );

                                            paletteOffsets[ n ] = dataTotal;

                                            dataTotal += length;
                                            p      += length;
                                        }

                                    palettePixels = new byte[ dataTotal ];

                                    for ( int length, n = 0; n < frameCount; n++ )

                                        {
                                            if ( ( fontFlags & 128 ) != 0 )

                                                length = ( data[ i ++ ] & 255 ) 
                                                    + ( ( data[ i ++ ] & 255 ) << 8 ) 
                                                    + ( ( data[ i ++ ] & 255 ) << 16 ) 
                                                    + ( ( data[ i ++ ] & 255 ) << 24 );
                                            else
                                   
                                                length = ( short ) ( ( data[ i ++ ] & 255 ) 
                                                                     + ( ( data[ i ++ ] & 255 ) << 8 ) );
                                              
                                            System.arraycopy( data, i, palettePixels, 
                                                              paletteOffsets[ n ], length ); 
                                            i += length;
                                        }
                                }
                        }
                }
        
            // Measured bounds need the palettes and element tables to be complete, which is why
            // this step comes last.
            if ( ( fontFlags & 4096 ) != 0 )

                {
                    // element bounds are computed by measuring every glyph
                    x = getGlyphCount();

                    if ( x > 0 )

                        {
                            y = 0;

                            elementData = new byte[ x << 2 ];

                            for ( int glyph = 0; glyph < x; glyph++ )

                                {
                                    // Bounds accumulate in static fields, so they are reset and
                                    // the measuring flag is set around each glyph. drawFrame
                                    // with null Graphics only measures.
                                    Sprite.minX = Integer.MAX_VALUE;
                                    Sprite.minY = Integer.MAX_VALUE;
                                    Sprite.maxX = Integer.MIN_VALUE;
                                    Sprite.maxY = Integer.MIN_VALUE;

                                    Sprite.measuring = 1;

                                    drawFrame( null, glyph, 0, 0, 0, 0, 0 );

                                    Sprite.measuring = 0;

                                    boundsBuffer[ 0 ] = Sprite.minX;
                                    boundsBuffer[ 1 ] = Sprite.minY;
                                    boundsBuffer[ 2 ] = Sprite.maxX;
                                    boundsBuffer[ 3 ] = Sprite.maxY;

                                    // Stored as min x, min y, width and height, each cast to a
                                    // byte. For example bounds from -3 to 5 in x store -3 and a
                                    // width of 8.
                                    elementData[ y ++ ] = ( byte ) boundsBuffer[ 0 ];
                                    elementData[ y ++ ] = ( byte ) boundsBuffer[ 1 ];
                                    elementData[ y ++ ] = ( byte ) ( boundsBuffer[ 2 ] - boundsBuffer[ 0 ] );
                                    elementData[ y ++ ] = ( byte ) ( boundsBuffer[ 3 ] - boundsBuffer[1] );
                                }
                        }
                }
            else if ( ( state & 4 ) != 0 )
                {
                    // Clears bit 2 of state when the bounds were read from the file.
                    state &= -5;
                }
            } catch ( Exception exception ) {  
            }
        }


    /**
     * Allocates both arrays once with N slots; later calls find them set and keep the kinds and
     * colours already stored.
     */
    private void allocateFlags( int N )
    {
        if ( glyphKinds == null )
            {
                glyphKinds = new byte[ N ];
                for ( int i = 0; i < N; i++ )
                    glyphKinds[ i ] = 0;
            }
        if ( glyphColors == null )
            glyphColors = new int[ N ];
    }


    /**
     * Drops the palette data; renderGlyphPixels then returns null, so only images that buildPage
     * already made can still be drawn.
     */
    final void clearPalettes()
    {
        palettes       = null;
        palettePixels  = null;
        paletteOffsets = null;
    }


    /**
     * Reads the weight byte of entry pixel of animation glyph as 0 to 255; pixel is not checked
     * against the animation's type byte.
     */
    public final int frameWeight( int glyph, int pixel )
    {
        return pixelData[ glyphFirstIndex[ glyph ] + pixel ] & 255;
    }


    /**
     * Returns the unsigned type byte of the animation at that index.
     */
    public final int getFrameCount( int glyph )
    {
        return glyphTypes[ glyph ] & 255;
    }


    private int getElementCount( int glyph )
    {
        return glyphElementCounts[ glyph ] & 255;
    }


    /**
     * Width and height are bytes 2 and 3 of the four-byte bounds record; element 3 reads bytes 14
     * and 15.
     */
    final int getFrameWidth( int element )
    {
        return elementData[ ( element << 2 ) + 2 ] & 255;
    }


    final int getFrameHeight( int element )
    {
        return elementData[ ( element << 2 ) + 3 ] & 255;
    }


    /**
     * Signed x and y of the first glyph's bounds record.
     */
    final int getFirstX()
    {
        return elementData[ 0 ];
    }


    final int getFirstY()
    {
        return elementData[ 1 ];
    }


    /**
     * Signed x of an element, found through the glyph's first element index; for element 0 the
     * text code uses it as the glyph's advance width.
     */
    private int getElementX( int glyph, int element )
    {
        int index = glyphStart[ glyph ] + element;

        int x
            = elementX[ index ];
        return x;
    }


    private int getElementY( int glyph, int element )
    {
        int index = glyphStart[ glyph ] + element;

        int y = elementY[ index ];

        return y;
    }


    /**
     * Number of glyphs, or 0 before the glyph section has been loaded.
     */
    private int getGlyphCount()
    {
        if ( glyphElementCounts == null )
            return 0;

        return glyphElementCounts.length;
    }


    /**
     * Collects the x, y positions of a glyph's kind-5 elements whose flag bit 4 is clear. The
     * first pass counts them so the array has exactly two ints per match; the second pass fills it
     * in element order. Returns null when none match.
     */
    public final int[] getPolylinePoints( int glyph, int[] buffer, int offset, int k )
    {
                                int flags;
                                int kind;
                                
                                int count = getElementCount( glyph );
                                int en = 0;
                                
                                for ( int i = 0; i < count; i++ )
                                    {
                                        int index = glyphStart[ glyph ] + i;
                                        
                                        flags = elementFlags[ index ] & 255;
                                        kind  = elementIndex[ index ] & 255;
                                        
                                        if ( ( flags & 16 ) == 0
                                             && ( glyphKinds != null ? glyphKinds[ kind ] : 0 ) == 5 )
                                            en++;
                                    }
                                
                                int n = en;
                                if ( en <= 0 )
                                    return null;
                                
                                en = 0;
                                
                                int[] arr = new int[ n << 1 ];
                                
                                count = getElementCount( glyph );
                               
                                for ( int i = 0; i < count; i++ )
                                    {
                                        int index = glyphStart[ glyph ] + i;
                                        
                                        flags = elementFlags[ index ] & 255;
                                        kind  = elementIndex[ index ] & 255;
                                        
                                        if ( ( flags & 16 ) == 0
                                             && ( glyphKinds != null ? glyphKinds[ kind ] : 0 ) == 5 )
                                            {
                                                arr[ en     ] = getElementX( glyph, i );
                                                arr[ en + 1 ] = getElementY( glyph, i );
                                               
                                                en += 2;
                                            }
                                    }
                                return arr;
    }


    /**
     * Writes a bounding box for entry element of animation glyph into boundsOut: x, y, width,
     * height of the first vertex record of the referenced glyph, mirrored per the entry's flags,
     * then moved by the entry's offsets. A glyph with no vertices gets an empty box at the entry
     * offset.
     */
    final void draw( int glyph, int element, int k, int[] boundsOut, int boundsOffset, boolean fullBounds )

    {
        int index = glyphFirstIndex[ glyph ] + element;

        int i
            = imageIndex[ index ] & 255;

        int flags = glyphFlags[ index ] & 15;

        if ( glyphVertexStart != null )

            if ( boundsOut != null )

                {
                    short vertexStart = glyphVertexStart[ i ];

                    int vertexCount = ( glyphVertexStart[ i + 1 ] - vertexStart );

                    if ( vertexCount > 0 )

                            {
                                int vertexOffset = vertexStart << 2;

                                if ( glyphOffsets != null )

                                    {
                                        boundsOut[ 0 ] = glyphOffsets[ vertexOffset ];

                                        boundsOut[ 1 ] = glyphOffsets[ vertexOffset+1 ];

                                        boundsOut[ 2 ] = glyphOffsets[ vertexOffset+2 ] & 255;

                                        boundsOut[ 3 ] = glyphOffsets[ vertexOffset+3 ] & 255;
                                    }

                                // Mirroring a box that spans x to x + w gives -x - w to -x; for
                                // example x = -2 and w = 6 becomes -4, so -2..4 turns into -4..2.
                                if ( ( flags & 1 ) != 0 )

                                    boundsOut[ 0 ] = - boundsOut[ 0 ] - boundsOut[ 2 ];

                                if ( ( flags & 2 ) != 0 )

                                    boundsOut[ 1 ] = - boundsOut[ 1 ] - boundsOut[ 3 ];
                            }
                        else
                            {
                                boundsOut[ 0 ] = 0;
                                boundsOut[ 1 ] = 0;
                                boundsOut[ 2 ] = 0;
                                boundsOut[ 3 ] = 0;
                            }
                }



        boundsOut[ 0 ] += offsetX[ index ];

        boundsOut[ 1 ] += offsetY[ index ];
    }


    /**
     * Draws one entry of an animation glyph: the referenced glyph is drawn at the given position
     * plus the entry's offset, using the low four bits of the entry's flags as the transform.
     */
    public final void drawAnimFrame( Graphics graphics, int glyph, int element, int x, int y, int k, int offset )
    {
        int index = glyphFirstIndex[ glyph ] + element;

        int i
            = imageIndex[ index ] & 255;

        drawFrame( graphics, i, x + offsetX[ index ], y + offsetY[ index ], glyphFlags[ index ] & 15, 0, 0 );
    }


    /**
     * Draws every element of a glyph at x, y. Transform bit 0 mirrors in X, bit 1 mirrors in Y and
     * bit 2 turns the glyph, applied in that order. An element is drawn as a primitive when its
     * record has a non-zero kind and graphics is set, adds to the static bounds when measuring,
     * and otherwise is drawn as a bitmap image.
     */
    final void drawFrame( Graphics graphics, int glyph, int x, int y,
                             int transform, int kflags, int k )
    {
        int     kindD;
        int     depth;

        int width;
        int height;
        int adjust;

        int rectWidth;
        int rectHeight;

        int offsetx;
        int offsety;
        

        int elementCount = getElementCount( glyph );

        if ( elementCount > 0 )

            {
                int flags;
                int kind;
                int decodedFlags;
                int ex;
                int ey;

                for ( int i = 0; i < elementCount; i++ )

                    {
                                int index = glyphStart[ glyph ] + i;

                                flags = elementFlags[ index ] & 255;
                                kind  = elementIndex[ index ] & 255;

                                width  = glyphWidths[ kind ] & 255;
                                height = glyphHeights[ kind ] & 255;
                                adjust = index;

                                ex = elementX[ index ];
                                ey = elementY[ adjust ];

                                            // Flag bit 2 marks an element stored turned, so its
                                            // on-screen width and height are swapped before
                                            // mirroring uses them.
                                            if ( ( flags & 4 ) != 0 )

                                                {
                                                    adjust = width;

                                                    width = height;

                                                    height = adjust;
                                                }

                                            if ( ( transform & 1 ) != 0 )

                                                {
                                                    flags = flags & -8 | transformFlipX[ flags & 7 ];

                                                    // Mirroring in X keeps the element's span mirrored:
                                                    // x = 2 with width 5 covers 2..7 and becomes -7,
                                                    // covering -7..-2.
                                                    ex = - ex - width;
                                                }

                                            if ( ( transform & 2 ) != 0 )

                                                {
                                                    flags = flags & - 8 | transformFlipY[ flags & 7 ];

                                                    ey = - ey - height;
                                                }

                                            if ( ( transform & 4 ) != 0 )

                                                {
                                                    // Turning maps (x, y) to (-y - height, x); for
                                                    // example x = 1, y = 3 with height 4 becomes (-7,
                                                    // 1).
                                                    flags = flags & -8 | transformRot90[ flags & 7 ];

                                                    adjust = - ey - height;

                                                    ey = ex;

                                                    ex = adjust;
                                                   
                                                }

                                ey += y;
                                ex += x;

                                // Only the low four bits of the remapped flags matter from here
                                // on; bit 2 now reflects the final orientation, not the stored
                                // one.
                                decodedFlags = flags & 15;

                                offsety = ey;
                                offsetx = ex;

                                int[] buf;
                                
                                // The drawn size is recomputed from the final orientation, which
                                // may differ from the swap applied before mirroring.
                                rectWidth  = glyphWidths[ kind ] & 255;
                                rectHeight = glyphHeights[ kind ] & 255;

                                if ( ( decodedFlags & 4 ) != 0 )
                                    {
                                        adjust     = rectWidth;
                                        rectWidth  = rectHeight;
                                        rectHeight = adjust;
                                    }

                                if ( ( glyphKinds != null ? glyphKinds[ kind ] : 0 ) != 0
                                     && graphics != null )
                                    {
                                        // The colour is set once before the kind is checked, so
                                        // every primitive kind draws in its record's colour.
                                        graphics.setColor( glyphColors[ kind ] );
                                       
                                        switch ( glyphKinds[ kind ] )

                                            {
                                            case 1:
                                                {
                                                    // The outline size is reduced by one in each
                                                    // direction before it is drawn.
                                                    rectWidth--;
                                                    rectHeight--;

                                                    GameCanvas.drawRectangle( GameCanvas.graphics, offsetx, offsety, rectWidth, rectHeight );
                                                }
                                                break;
                                                
                                            case 2:
                                                {
                                                    GameCanvas.fillRectangle( graphics, ex, ey, rectWidth, rectHeight );
                                                }
                                                break;

                                            case 3:
                                            case 4:
                                                {
                                                    // Arc records carry a start angle and an arc angle
                                                    // in polyPoints.
                                                    int j = findGlyphSlot( kind );

                                                    if ( j != -1 )

                                                        {
                                                            int startAngle = polyPoints[ j ];
                                                            int arcAngle   = polyPoints[ j + 1 ];

                                                            // Angles follow the orientation: mirroring in X maps
                                                            // start to 90 - start (30 becomes 60), mirroring in
                                                            // Y negates both angles, and turning subtracts 90
                                                            // from the start.
                                                            if ( ( decodedFlags & 1 ) != 0 )

                                                                {
                                                                    startAngle = 90 - startAngle;
                                                                }

                                                            if ( ( decodedFlags & 2 ) != 0 )

                                                                {
                                                                    startAngle = - startAngle;
                                                                    arcAngle   = - arcAngle;
                                                                }

                                                            if ( ( decodedFlags & 4 ) != 0 )

                                                                {
                                                                    startAngle -= 90;
                                                                }

                                                            if ( glyphKinds[ kind ] == 3 )

                                                                {
                                                                    GameCanvas.drawArcShape( GameCanvas.graphics, 
                                                                                  offsetx, offsety, 
                                                                                  rectWidth, 
                                                                                  rectHeight, 
                                                                                  startAngle, 
                                                            
                                                                                  arcAngle );
                                                                }
                                                            else

                                                                {
                                                                    GameCanvas.fillArcShape( GameCanvas.graphics, 
                                                                                  offsetx, offsety, 
                                                                                  rectWidth, 
                                                                                  rectHeight, 
                                                                                  startAngle, arcAngle );
                                                                }
                                                        }
                                                }
                                                break;

                                            case 6:
                                            case 7:
                                                {
                                                    int j = findGlyphSlot( kind );

                                                    if ( j != -1 )

                                                        {
                                                            // Triangle records hold two vertices relative to the
                                                            // element's position; the third vertex is the
                                                            // position itself.
                                                            int polyX1     = polyPoints[ j ];
                                                            int polyY1     = polyPoints[ j + 1 ];

                                                            int polyX2     = polyPoints[ j + 2 ];
                                                            int polyY2     = polyPoints[ j + 3 ];

                                                            // Mirroring negates the vertex offsets and moves the
                                                            // origin by the larger magnitude, so the triangle
                                                            // stays inside the element box. For example offsets
                                                            // 4 and -6 become -4 and 6, and offsetx grows by 6.
                                                            if ( ( decodedFlags & 1 ) != 0 )

                                                                {
                                                                    polyX1 = - polyX1;
                                                                    polyX2 = - polyX2;

                                                                    offsetx += Math.abs( polyX1 ) > Math.abs( polyX2 ) ? Math.abs( polyX1 ) : Math.abs( polyX2 );
                                                                }

                                                            if ( ( decodedFlags & 2 ) != 0 )

                                                                {
                                                                    polyY1 = - polyY1;
                                                                    polyY2 = - polyY2;

                                                                    offsety += Math.abs( polyY1 ) > Math.abs(polyY2)?Math.abs(polyY1):Math.abs(polyY2);
                                                                }

                                                            if ((decodedFlags & 4) != 0)

                                                                {
                                                                    // Turning maps each vertex (px, py) to (-py, px) and
                                                                    // moves the origin so that the shift gained by
                                                                    // mirroring is carried over into the new axes.
                                                                    depth = Math.abs( polyY1 ) > Math.abs( polyY2 ) ? Math.abs( polyY1 ) : Math.abs( polyY2 );

                                                                    height = offsety - ey;

                                                                    offsety = ey + ( offsetx - ex );
                                                                    offsetx = ex - height + depth;

                                                                    kindD = polyX1;

                                                                    polyX1 =- polyY1;
                                                                    polyY1 = kindD;

                                                                    kindD = polyX2;
                                                                    polyX2 = - polyY2;
                                                                    polyY2 = kindD;
                                                                }

                                                            if ( glyphKinds[ kind ] == 6 )

                                                                {
                                                                    graphics.drawLine( offsetx, offsety, offsetx + polyX1, 
                                                                                           offsety + polyY1 );
                                                                    graphics.drawLine( offsetx + polyX1, 
                                                                                           offsety + polyY1, 
                                                                                           offsetx + polyX2, offsety + polyY2 );
                                                                    graphics.drawLine( offsetx, offsety, offsetx + polyX2, 
                                                                                           offsety + polyY2 );
                                                                }
                                                            else

                                                                {
                                                                    graphics.fillTriangle( offsetx, offsety, offsetx + polyX1, 
                                                                                               offsety + polyY1,  offsetx + polyX2, offsety + polyY2 );
                                                                }
                                                        }
                                                }
                                                break;

                                            default:
                                                break;
                                            }
                                    }
                                else if ( measuring == 1 )
                                    {
                                        // Kind-5 elements are measured as centred on their
                                        // position: a 6-pixel-wide element at x 10 counts from 7
                                        // to 13.
                                        if ( ( glyphKinds != null
                                               ? glyphKinds[ kind ] : (byte)0 )
                                             ==
                                             5 )

                                            {
                                                offsetx = offsetx - ( rectWidth >> 1 );
                                                offsety = offsety - ( rectHeight >> 1 );
                                            }

                                        if ( offsetx < minX )

                                            minX = offsetx;

                                        if ( offsety < minY )

                                            minY = offsety;

                                        if ( offsetx + rectWidth > maxX )

                                            maxX = offsetx + rectWidth;

                                        if ( offsety + rectHeight  > maxY )

                                            maxY = offsety + rectHeight;
                                    }
                                else if ( rectWidth > 0 && rectHeight > 0 )

                                    {
                                        // Elements lying wholly outside the clip of
                                        // GameCanvas.graphics are skipped before any pixels are
                                        // decoded.
                                        boolean f_outside = false;

                                        if ( graphics != null )

                                            {
                                                int clipX = GameCanvas.graphics.getClipX();
                                                int clipY = GameCanvas.graphics.getClipY();
                                                       
                                                int clipW = GameCanvas.graphics.getClipWidth();
                                                int clipH = GameCanvas.graphics.getClipHeight();
                                            
                                                if ( offsetx + rectWidth < clipX
                                                     || offsety + rectHeight < clipY
                                                     || offsetx  >= clipX + clipW
                                                     || offsety >= clipY + clipH )

                                                    f_outside = true;
                                            }

                                        if ( !f_outside )

                                            {
                                                Image image = null;

                                                // Bitmap drawing needs flag bit 3 or 24. A cached
                                                // page image is used when present; otherwise the
                                                // pixels are decoded into a new image on every call,
                                                // and an element whose pixels cannot be decoded is
                                                // skipped.
                                                if ( ( fontFlags & 16777224 ) != 0 )

                                                    {
                                                        if ( pages != null )

                                                            if ( pages[ currentPage ] != null )

                                                                image = pages[ currentPage ][ kind ];

                                                        if ( image == null )

                                                            {
                                                                if ( ( buf = renderGlyphPixels( kind ) ) == null )

                                                                    continue;
                                                                
                                                                // rectWidth and rectHeight are swapped for a turned
                                                                // element, so passing them in reverse order gives
                                                                // the record's stored width and height.
                                                                if ( ( decodedFlags & 4 ) != 0 )
                                                                    {
                                                                         image = Image.createRGBImage( buf, 
                                                                                           rectHeight, rectWidth, 
                                                                                           false );
                                                                    }
                                                                else

                                                                    {
                                                                        image = Image.createRGBImage( buf, 
                                                                                           rectWidth, rectHeight, 
                                                                                                     false );
                                                                    }
                                                            }

                                                        int imgWidth  = glyphWidths[ kind ] & 255;
                                                        int imgHeight = glyphHeights[ kind ] & 255;

                                                        if ( ( image == null
                                                               ? 0 : 1 ) != 0 )

                                                            {
                                                                // Orientation codes that the table maps to 0 use
                                                                // drawImage; any other code uses drawRegion over the
                                                                // full stored size with the mapped transform.
                                                                if ( transformNone[ decodedFlags & 7 ] == 0 )

                                                                    graphics.drawImage( image, offsetx, offsety, 0 );
                                                                else

                                                                    graphics.drawRegion( image, 0, 0, imgWidth, imgHeight, transformNone[ decodedFlags & 7 ], offsetx, offsety, 0 );
                                                            }
                                                    }
                                            }
                                    }
                    }
            }
    }


    /**
     * Builds and caches images for all bitmap records of one page, using that page's palette.
     * pages is sized to pageCount on the first call, so pageIndex must be below it. currentPage is
     * switched for the decode and put back afterwards.
     */
    public final void buildPage( int pageIndex, int width, int height, int flag )
    {
        if ( pages == null )

            pages = new Image[ pageCount ][];

        if ( pages[ pageIndex ] == null )

            pages[ pageIndex ] = new Image[ frameCount ];

        if ( frameCount == 0 )
            return;
        
        int last = frameCount - 1;
        
        if ( ( fontFlags & 16777224 ) != 0 )
            {
                int savePage = currentPage;
                
                currentPage = pageIndex;
                
                int[] buffer;
                int w;
                int h;
                
                          
                for ( int i = 0; i <= last; i++ )
                    {
                        if ( ( glyphKinds != null ? glyphKinds[ i ] : (byte)0 ) == 0 )
                            {
                                w = glyphWidths[ i ] & 255;
                                h = glyphHeights[ i ] & 255;

                                if ( ( buffer = renderGlyphPixels( i ) ) != null )
                                    {
                                        int pix_idx = i;
                                        boolean f_trans = false;

                                        // An image is made with alpha processing only if some
                                        // pixel is not fully opaque; for example a single pixel
                                        // with alpha 0 turns it on for the whole image.
                                        for ( int p = 0, count=w*h; p < count; p++ )

                                            {
                                                if ( ( buffer[ p ] & 0xFF000000 ) != -16777216 )

                                                    {
                                                        f_trans = true;

                                                        break;
                                                    }
                                            }

                                        pages[ pageIndex ][ pix_idx ] = Image.createRGBImage( buffer, w, h, f_trans );
                                    }
                            }
                    }
                currentPage = savePage;
            }
    }


    /**
     * Linear search of the (record, start) pairs; returns -1 when the record has no coordinates or
     * the map was never built.
     */
    private int findGlyphSlot( int glyph )
    {
        if ( glyphIndexMap != null )

            for ( int i = 0; i < glyphIndexMap.length; i += 2 )

                if ( glyphIndexMap[ i ] == glyph )

                    return glyphIndexMap[ i + 1 ];
        return -1;
    }


    /**
     * Unpacks one record's packed palette indices into pixelBuffer, using the palette of
     * currentPage, high bits first in each byte. Returns null when the pixel data or the current
     * page's palette is missing.
     */
    private int[] renderGlyphPixels( int glyph )
    {
        byte[] buffer;
        int    palette_idx;
        int    i;
        int    w;
        int    h;
        
        boolean f_not_null = false;

        if ( ( paletteOffsets == null
               ? 0 : ( palettePixels == null ? 0 : 1 ) ) != 0 )

            {
                buffer = palettePixels;

                palette_idx = paletteOffsets[ glyph ];

                w = glyphWidths[ glyph ] & 255;
                h = glyphHeights[ glyph ] & 255;
             
                i = w * h;

                if ( pixelBuffer == null )

                    pixelBuffer = new int[ 7904 ];

                if ( palettes != null )

                    if ( palettes[ currentPage ] != null )
                        {
                            f_not_null = true;

                            int[] pal = palettes[ currentPage ];

                        // 4 bits per pixel
                        if ( paletteType == 5632 )

                            for ( int _k, k = i + ( ( i & 1 ) == 0 ? 0 : 2 ) >> 1, j = 0; --k >= 0; j += 2 )

                                {
                                    _k = buffer[ palette_idx++ ];

                                    pixelBuffer[ j ] = pal[ _k >> 4 & 15 ];
                                    pixelBuffer[ j + 1 ] = pal[ _k & 15 ];
                                }
                        // 2 bits per pixel
                        else if ( paletteType == 1024 )

                            for ( int _k, k = i + ( ( i & 3 ) == 0 ? 0 : 4 ) >> 2, j = 0; --k >= 0; j += 4 )

                                {
                                    _k = buffer[ palette_idx++ ];

                                    pixelBuffer[0+ ( j ) ] = pal[ _k >> 6 & 3 ];
                                    pixelBuffer[1+ ( j ) ] = pal[ _k >> 4 & 3 ];
                                    pixelBuffer[2+ ( j ) ] = pal[ _k >> 2 & 3 ];
                                    pixelBuffer[3+ ( j ) ] = pal[ _k & 3 ];
                                }
                        // 1 bit per pixel
                        else if ( paletteType == 512 )

                            for ( int _k, k = i + ( ( i & 7 ) == 0 ? 0 : 8 ) >> 3, j = 0; --k >= 0; j += 8 )

                                {
                                    _k = buffer[ palette_idx++ ];

                                    pixelBuffer[0+(j)]=pal[_k >> 7 & 1];
                                    pixelBuffer[1+(j)]=pal[_k >> 6 & 1];
                                    pixelBuffer[2+(j)]=pal[_k >> 5 & 1];
                                    pixelBuffer[3+(j)]=pal[_k >> 4 & 1];

                                    pixelBuffer[4+(j)]=pal[_k >> 3 & 1];
                                    pixelBuffer[5+(j)]=pal[_k >> 2 & 1]; 
                                    pixelBuffer[6+(j)]=pal[_k >> 1 & 1]; 
                                    pixelBuffer[7+(j)]=pal[_k & 1];
                                }
                    }


                if ( f_not_null )
                    return pixelBuffer;
            }
       
        return null;
    }
        
        
    /**
     * Reads map[0] as the bucket count, then one (char, glyph) pair per bucket, then collision
     * records until the end. Then it sets the line metrics from elements 0 to 2 of glyph 0 and the
     * space width from the space's glyph, so load must run first.
     */
    public final void loadCharMap( short[] map )
    {
        charMapSize = map[ 0 ];

        charMap = new short[ charMapSize ][];

        int i_map = 1;

        for ( int i = 0; i < charMapSize; i++ )

            {
                charMap[ i ] = new short[ 2 ];

                charMap[ i ][ 0 ] = map[ i_map++ ];

                charMap[ i ][ 1 ] = map[ i_map++ ];
            }

        int p = i_map;

        // collision chains: bucket index, pair count, then (char, glyph) pairs
        for ( int j, idx, count; p < map.length; )

            {
                idx = map[ p++ ];

                // Each collision record gives a bucket, a pair count and the pairs; the bucket is
                // replaced by an array whose first pair is the bucket's existing pair.
                short[] arr = new short[ ( ( count = map[ p++ ] ) << 1 ) + 2 ];

                arr[ 0 ] = charMap[ idx ][ 0 ];
                arr[ 1 ] = charMap[ idx ][ 1 ];

                for ( j = 0; j < count; j++ )

                    {
                        arr[ ( j << 1 ) + 2 ] = map[ p ++ ];
                        arr[ ( j << 1 ) + 3 ] = map[ p ++ ];
                    }

                charMap[ idx ] = arr;
            }

        // For example element y values -10, 3 and 5 give ascent 10, lineHeight 13 and lineGap 2.
        ascent = -getElementY( 0, 0 );

        lineHeight = ascent + getElementY( 0, 1 );

        lineGap = getElementY( 0, 2 ) - getElementY( 0, 1 );
     


        spaceWidth = getElementX( mapCharacter( ' ' ), 0 );
    }


    /**
     * Looks up ch in bucket ch % charMapSize, first in the leading pair and then in any appended
     * pairs. With 64 buckets, 'A' (65) goes to bucket 1. An unknown character gives glyph 1, and
     * no table at all gives glyph 0.
     */
    private int mapCharacter( int ch )
    {
        if ( charMap == null )
            return 0;

        int i = ch % charMapSize;

        if ( charMap[ i ][ 0 ] == ch )
            return charMap[ i ][ 1 ];

        for ( int j = 2, n = charMap[ i ].length; j < n; j += 2 )

            if ( charMap[ i ][ j ] == ch )

                return charMap[ i ][ j + 1 ];

        return 1;
    }


    final int getFontHeight()
    {
        return lineHeight;
    }
    



    /**
     * Splits str into lines no wider than maxWidth, breaking only at spaces or breakChar and at
     * explicit line breaks. Each line appends three shorts: its end index in str, its width, and
     * the page and caret and underline state at the line's start. Slot 0 gets the line count, and
     * the shared wrapBuffer is returned.
     */
    public final short[] wrapText( String str, int maxWidth, boolean f_attr )
    {
        if ( wrapBuffer == null )

            wrapBuffer = new short[ 600 ];

        int length = str.length();

        short textWidth = 0;
        short wordWidth = 0;
        int out_idx = 1;
        short last_space_idx = 0;

        int old_page;
        int old;
        int _pages;

        boolean f_space_fix = false;
        boolean f_caret = false;
        boolean f_under = false;
        boolean f_prev_caret = false;
        boolean f_prev_under = false;

        int charWidth;
        int glyph;

        char ch;
        char extra;
        char test;

        _pages = old_page = currentPage;

        // each line: end index, width, page | caret (4096) | underline (8192)
        old = _pages & 4095;

        // Upper-casing here and in drawWrapped keeps character indices the same in both, and "\n"
        // written as two characters becomes "\N".
        str = str.toUpperCase();
      
        for ( int n, i = 0; i < length; i++ )

            {
                ch = str.charAt( i );

                extra = '0';

                if ( i < length - 1 )

                    extra = str.charAt( i + 1 );

             // A break point records where the line may end and saves the caret, underline and
             // page state in effect there, so the next line can start with it.
             if ( ch == ' ' || ch == breakChar )

                        {
                            if ( ch == ' ' )

                                textWidth += spaceWidth;

                            last_space_idx = ( short ) i;

                            f_prev_caret = f_caret;

                            f_space_fix = true;

                            wordWidth = 0;

                            f_prev_under = f_under;

                            old_page = _pages;

                            // When the added space itself overflows, the space is taken off the
                            // width again, last_space_idx is advanced past any run of separators,
                            // and the line ends just before the first character after them; the
                            // loop then resumes at that character.
                            if ( textWidth > maxWidth )

                                {
                                    f_space_fix = false;

                                    for ( n = last_space_idx; n >= 0 && ( ( test = str.charAt( n ) ) == ' ' || test == breakChar ); n-- )

                                        if ( test == ' ' )

                                            textWidth -= spaceWidth;

                                    for ( ; last_space_idx < length && ( str.charAt( last_space_idx ) == ' ' || str.charAt( last_space_idx ) == breakChar ); last_space_idx++ )
                                        {
                                        }

                                    i = --last_space_idx;

                                    f_caret = f_prev_caret;

                                    wrapBuffer[ out_idx ++ ] = ( short ) ( last_space_idx + 1 );

                                    wrapBuffer[ out_idx ++ ] = textWidth;

                                    wrapBuffer[ out_idx ++ ] = ( short ) old;

                                    f_under = f_prev_under;

                                    _pages = old_page;

                                    old
                                        =   old_page & 4095 | ( f_prev_caret ? 4096 : 0 ) | ( f_prev_under ? 8192 : 0 );

                                    textWidth = 0;
                                }
                        }
                    else if ( ch == '\n' || ch == '\\' && extra == 'N' )

                        {
                            wrapBuffer[ out_idx ++ ] = ( short ) i;

                            wrapBuffer[ out_idx ++ ] = textWidth;

                            if ( ch == '\\' && extra == 'N' )

                                i++;

                            textWidth = 0; wordWidth = 0;

                            wrapBuffer[ out_idx ++ ] = ( short ) old;

                            old
                                =   _pages & 4095 | ( f_caret ? 4096 : 0) |( f_under ? 8192 : 0);
                        }
                    else if ( ch == '\\' )
                        {
                            // "\^" toggles caret mode, which widens every character by one; "\_"
                            // toggles underline; "\" and a digit selects a page when the digit
                            // value is below pageCount.
                            test = str.charAt( ++i );

                            if ( test == '^' )

                                f_caret = !f_caret;
                            else if ( test == '_' )

                                f_under = !f_under;
                            else
                                {
                                    int page = ( test & 255 ) - 48;

                                    if ( page < pageCount )

                                        _pages = page;
                                }
                        }
                    else
                        {
                            // Control code 1 skips itself and the next character; code 2 takes the
                            // next character's code as a raw glyph number; other control codes are
                            // ignored.
                            if ( ch < ' ' )

                                {
                                    if ( ch == 1 )

                                        {
                                            i ++;

                                            continue;
                                        }

                                    if ( ch != 2 )
                                        continue;

                                    glyph = str.charAt( ++ i );
                                }
                            else

                                glyph = mapCharacter( ch );


                            // Glyph numbers at or beyond the glyph count fall back to glyph 0.
                            if ( glyph >= getGlyphCount() )

                                glyph = 0;

                            charWidth = getElementX( glyph, 0 );

                            if ( f_caret )

                                charWidth++;

                            wordWidth += charWidth;

                            // A word that overflows after an earlier break point ends the line at
                            // that break, stores the width without the word or the trailing space,
                            // and rewinds i so the word is measured again on the new line. Without
                            // a break point in the line, the word stays and the line exceeds
                            // maxWidth.
                            if ( ( textWidth += charWidth ) > maxWidth && f_space_fix )
                                {
                                    f_space_fix = false;

                                    for ( n = last_space_idx; n >= 0 && ( str.charAt( n ) == ' ' || str.charAt( n ) == breakChar ); n-- )

                                        if ( str.charAt( n ) == ' ' )

                                            textWidth -= spaceWidth;

                                    // For example with maxWidth 20, letters 4 wide and a space 3
                                    // wide, "AAA BBB" overflows at the second B; the stored width
                                    // is 12 and the end index is 4.
                                    wrapBuffer[ out_idx ++ ] = ( short ) ( last_space_idx + 1 );
                                    wrapBuffer[ out_idx ++ ] = ( short ) ( textWidth - wordWidth );

                                    wrapBuffer[ out_idx ++ ] = ( short ) old;

                                    f_under = f_prev_under;
                                    _pages = old_page;

                                    old
                                        =
                                        old_page & 4095 |( f_prev_caret ? 4096 : 0 ) | ( f_prev_under ? 8192 : 0);

                                    textWidth = 0;

                                    i = last_space_idx;

                                    f_caret = f_prev_caret;
                                }
                        }
            }

        // The last line ends at the string length; the third slot is written without advancing
        // out_idx.
        wrapBuffer[ out_idx ++ ] = ( short ) length;
        wrapBuffer[ out_idx ++ ] = textWidth;
        wrapBuffer[ out_idx ] = ( short ) old;

        // Line count from the final write index: one line leaves out_idx at 3, giving (3 + 1) / 3
        // = 1; two lines leave it at 6, giving 2.
        wrapBuffer[ 0 ] = ( short ) ( ( out_idx + 1 ) / 3 );

        return wrapBuffer;
    }


    /**
     * Draws lines of str using the result of wrapText. firstLine is the first line to draw and
     * lastLine acts as a count, where -1 means all lines and the count is clipped so it does not
     * run past the last line. Each line is drawn with its own stored page, and the page current
     * before the call is restored.
     */
    public final void drawWrapped( Graphics graphics, String str, short[] linePages,
                                   int x, int y, int firstLine, int lastLine, int flag, int caret )
    {
        int line;
        int textX;
        int textY;

        str = str.toUpperCase();

        int totalLines = linePages[ 0 ];

        int lineHeight = this.lineHeight;

        if ( lastLine == -1 )

            lastLine = totalLines;

        if ( firstLine + lastLine > totalLines )

            lastLine = totalLines - firstLine;

        // Vertical alignment shifts the whole block: with 15 pixels per line, four lines aligned
        // to BOTTOM move y up by 45, and each line then moves up by lineHeight.
        int offset = lineHeight + lineGap;

        if ( ( flag & Graphics.BOTTOM ) != 0 )

            y -= offset * ( lastLine - 1 );
        else if ( ( flag & Graphics.VCENTER ) != 0 )

            y -= offset * ( lastLine - 1 ) >> 1;

        savedPage = currentPage;

        for ( line = 0; firstLine < totalLines && line <= lastLine - 1; firstLine++, line++ )

            {
               
                // A line runs from the previous line's end index to its own, read from slots 3L -
                // 2 and 3L + 1 of the buffer for line L.
                startIndex = firstLine > 0 ? linePages[ ( firstLine - 1 ) * 3 + 1 ] : 0;

                endIndex = linePages[ firstLine * 3 + 1 ];

                // skip the line break that ended the previous line
                if ( ( startIndex < str.length()
                       &&
                       ( str.charAt( startIndex ) == '\n'
                         ||
                         (     startIndex < str.length() - 1
                                  &&
                              str.charAt( startIndex ) == '\\'
                                  &&
                              str.charAt( startIndex + 1 ) == 'N' ) ) ) )

                    {
                        if ( ( startIndex < str.length()-1
                               && ( str.charAt( startIndex ) == '\\'
                                    &&  str.charAt( startIndex + 1 ) == 'N' ) ) )

                            startIndex++;

                        startIndex++;
                    }

                textX = x;

                textY = y + line * offset;

                if ( ( flag & ( Graphics.RIGHT | Graphics.HCENTER | 
                                    Graphics.BOTTOM | Graphics.VCENTER ) ) != 0 )

                    {
                        // Horizontal alignment uses the line's stored width in slot 3L + 2, so
                        // each line is placed on its own.
                        if ( ( flag & Graphics.RIGHT ) != 0 )

                            textX = x - linePages[ ( firstLine + 1 ) * 3 - 1 ];
                        else if ( ( flag & Graphics.HCENTER ) != 0 )

                            textX = x - ( linePages[ ( firstLine + 1 ) * 3 - 1 ] >> 1 );

                        if ( ( flag & Graphics.BOTTOM ) != 0 )

                            textY -= lineHeight;
                        else if ( ( flag & Graphics.VCENTER ) != 0 )

                            textY -= lineHeight >> 1;
                    }

                // The page in effect at the line's start, stored in the low 12 bits of slot 3L +
                // 3.
                setFrame( linePages[ ( firstLine + 1 ) * 3 ] & 4095 );


                drawLine( graphics, str, textX, textY, 0, false );
            }

        // Clears the range so later text calls draw whole strings again.
        startIndex = endIndex = maxChars = -1;

        currentPage = savedPage;
    }  


    /**
     * Sets textWidth and textHeight for str, limited to the startIndex and endIndex range when
     * they are set. Width is the widest line, with line breaks at '\n' or "\N"; caret mode adds
     * one per character and escapes add no width.
     */
    final void measureText( String str, char[] charArray )
    {
        if ( str == null )
            return;
        
        int width;
        int length;
        int n;
        
        str = str.toUpperCase();

        textWidth = 0; textHeight = lineHeight;

        width = 0;

        boolean f_string = str != null;

        length = startIndex >= 0 ? startIndex : 0;

        if ( f_string )

            {
                n = endIndex >= 0 ? endIndex : str.length();
            }
        else

            {
                n = endIndex >= 0 ? endIndex : ( ( ( Object[] )null ).length );
            }

        boolean f_spaced = false;

        int code;

        char ch;
        char extra;


        for ( int i = length; i < n; i++ )

            {
                ch = ( f_string ) ? str.charAt( i ) : charArray[ i ];

                extra = '0';

                if ( i < n - 1 )

                    extra = ( f_string ) ? str.charAt( i + 1 ) : charArray[ i + 1 ];

                if ( ch == '\n' || ch == '\\' && extra == 'N' )

                    {
                        if ( ch == '\\' && extra == 'N' )

                            i++;

                        if ( width > textWidth )

                            textWidth = width;

                        width
                            = ( int ) 0;
                        textHeight += lineGap + lineHeight;
                    }
                else if ( ch == '\\' )

                    {
                        i++;

                        char test = ( f_string ) ? str.charAt( i ) : charArray[ i ];

                        if ( test == '^' )

                            f_spaced = !f_spaced;
                    }
                else
                    {
                        // breakChar and control codes add no width; code 1 skips the next
                        // character, and code 2 measures the next character as a raw glyph number.
                        if ( ch > ' ' && ch != breakChar )
                                
                            code = mapCharacter( ch );
                        else
                            {
                                if ( ch == ' ' || ch == breakChar )   
                                    {     
                                        if ( ch == ' ' )
                                    
                                            width += spaceWidth;
                                
                                        continue;
                                    }

                                if ( ch == ' ' )
                                    {
                                        width += spaceWidth;

                                        continue;
                                    }

                                if ( ch == 1 )
                                    {
                                        i++;

                                        continue;
                                    }

                                if ( ch != 2 )
                                    continue;

                                i++;
                                code = ( f_string ) ? str.charAt( i ) : charArray[ i ];
                            }

                        width += getElementX( code, 0 );
                                
                        if ( f_spaced )
                                        
                            width++;
                    }
            }

                    // The last line has no break after it, so its width is compared here.
                    if ( width > textWidth )

                        textWidth = width;
    }


    /**
     * Goes through drawLine, so the text is always measured first and the page in effect before
     * the call is restored afterwards.
     */
    public final void drawString( Graphics graphics, String str,int x, int y )
    {
        drawLine( graphics, str, 64, x, y, true );
    }


    /**
     * Measures only when the alignment needs the text size, and restores the page afterwards.
     */
    public final void drawStringAligned( Graphics graphics, String str, int x, int y, int align )
    {
        drawTextInternal( graphics, str, null, x, y, align, true, false );
    }


    /**
     * Always measures before drawing; drawWrapped calls it with savePage false because it saves
     * and restores the page itself.
     */
    private void drawLine( Graphics graphics, String str, int x, int y, int align, boolean savePage )
    {
        drawTextInternal( graphics, str, null, x, y, align, savePage, true );
    }


    /**
     * Draws str glyph by glyph from the pen position, applying line breaks, page escapes and
     * control codes, limited to the startIndex, endIndex and maxChars range. measureStart forces a
     * measurement first; alignment measures anyway if that has not been done.
     */
    private void drawTextInternal( Graphics graphics, String str, char[] charArray, int x, int y,
                                   int align, boolean savePage, boolean measureStart )
    {
                                    if ( str == null )
                                        return;

                                int length;
                                
                                char ch;
                                char ch2;

                                int glyph;
                                int penX;
                                int top;
                                int n;

                                str = str.toUpperCase();

                                // Glyphs are drawn at top, which is y moved down by ascent, so y
                                // gives the top of the text.
                                top = y + ascent;
                                
                                boolean f_string = str != null;

                                if ( measureStart )

                                    measureText( str, null );

                                if ( ( align & ( Graphics.RIGHT | Graphics.HCENTER | Graphics.BOTTOM | Graphics.VCENTER ) ) != 0 )

                                    {
                                        if ( !measureStart )

                                            measureText( str, null );
                                        
                                        // For example a measured width of 40 with HCENTER moves x
                                        // left by 20; BOTTOM and VCENTER move top by all or half
                                        // of the measured height.
                                        if ( ( align & Graphics.RIGHT ) != 0 )

                                            x -= textWidth;
                                        else if ( ( align & Graphics.HCENTER ) != 0 )

                                            x -= textWidth >> 1;
                                        
                                        if ( ( align & Graphics.BOTTOM ) != 0 )

                                            top -= textHeight;
                                        else if ( ( align & Graphics.VCENTER ) != 0 )

                                            top -= textHeight >> 1;
                                    }

                                penX = x;

                                if ( savePage )

                                    savedPage = currentPage;

                               
                                length = startIndex >= 0 ? startIndex : 0;

                                if ( f_string )

                                    n = endIndex >= 0 ? endIndex : str.length();
                                else

                                    n = endIndex >= 0 ? endIndex : ( ( ( Object[] )null ).length );

                                // maxChars is an absolute character index, so it cuts drawing
                                // short whatever the start index is.
                                if ( maxChars >= 0 && n > maxChars )

                                    n = maxChars;

                                for ( int l = length; l < n; l++ )

                                    {
                                        ch = f_string ? str.charAt( l ) : charArray[ l ];

                                        ch2 = '0';

                                        if ( l < n - 1 )

                                            ch2 = f_string ? str.charAt( l + 1 ) : charArray[ l + 1 ];
                                       
                                        // Both "\n" and "\N" count as line breaks here; the pen
                                        // returns to the line's left edge and moves down one line
                                        // plus the gap.
                                        if ( ch == '\n' || ch == '\\' && ( ch2 == 'n' || ch2 == 'N' ) )

                                            {
                                                if ( ch == '\\' && ( ch2 == 'n' || ch2 == 'N' ) )

                                                    l ++;

                                                penX = x;

                                                top += lineGap + lineHeight;
                                            }
                                        else if ( ch == '\\' )

                                            {
                                                l++;

                                                ch2 = f_string ? str.charAt( l ) : charArray[ l ];

                                                // A backslash followed by anything other than _ or ^
                                                // selects the page given by that digit. setFrame
                                                // ignores values outside 0..pageCount-1.
                                                if ( ch2 != '_' && ch2 != '^' )

                                                    setFrame( ( ch2 & 255 ) - 48 );
                                            }
                                        else if ( ch != breakChar )
                                            {
                                                if ( ch > ' ' )

                                                    glyph = mapCharacter( ch );
                                                else
                                                    {
                                                        // A space only moves the pen; breakChar is skipped
                                                        // before this point and takes no space at all.
                                                        if ( ch == ' ' )

                                                            {
                                                                penX += spaceWidth;

                                                                continue;
                                                            }

                                                        // Code 1 reads the next character as a page number:
                                                        // a value below pageCount selects that page, and 255
                                                        // returns to the page saved at the start.
                                                        if ( ch == 1 )

                                                            {
                                                                l++;

                                                                if ( ( ch2 = ( f_string ? str.charAt( l ) : charArray[ l ] ) ) < pageCount )

                                                                    setFrame( ch2 );
                                                                if ( ch2 == 255 )

                                                                    currentPage = savedPage;

                                                                continue;
                                                            }

                                                        if ( ch != 2 )
                                                            continue;

                                                        l++;

                                                        glyph = f_string ? str.charAt( l ) : charArray[ l ];
                                                    }

                                                // The pen advances by the x of the glyph's element
                                                // 0, the same advance width that measureText and
                                                // wrapText use.
                                                drawFrame( graphics, glyph, penX, top, 0, 0, 0 );

                                                penX += getElementX( glyph, 0 );
                                            }
                                    }

                                if ( savePage )

                                    currentPage = savedPage;
                                 
    }


    /**
     * Page numbers outside 0 to pageCount - 1 are ignored, so currentPage stays a valid palette
     * index.
     */
    public final void setFrame( int page )
    {
        if ( page >= pageCount || page < 0 )

            return;

        currentPage = page;
    }

    final int getFrame()
    {
        return currentPage;
    }
}
