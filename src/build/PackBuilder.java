/*
 * Converts the text sources into the binary packs the game loads, all written through the
 * little-endian Out writer and framed by pack into an offset table plus padded entries. main has
 * to run strings on EN.txt before font, because strings appends every decoded text to the shared
 * shown buffer and font picks its glyphs from it. The font sheet becomes entry 0 of /2, and the
 * character map it returns is written on its own as /7. Sprite sheets, boards, digits, the cosine
 * table, awards and MIDI tracks are each built from their own source file. Any bad source ends the
 * run through fail, or through an exception from check or from parsing.
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Build step: writes the resource packs the game reads, /1 .. /7 and /EN, from the plain
 * sources in src/main/packs. Run by Maven in generate-resources:
 * java -Djava.awt.headless=true src/build/PackBuilder.java SOURCE_DIR OUTPUT_DIR
 * Formats (see GameCanvas openResource/readResourceBytes, deserializeObject, readStringTable and
 * Sprite.load): a pack is u16 count of offsets, u32 absolute offsets, then per entry one pad byte
 * and its data; all numbers little-endian.
 */
public class PackBuilder {
    /**
     * Source directory that every read resolves against; main sets it before any file is read.
     */
    static File src;
    static StringBuilder shown = new StringBuilder();   // every decoded string, for the font's character set

    public static void main(String[] args) throws IOException {
        src = new File(args[0]);
        File out = new File(args[1]);
        // mkdirs also returns false when the directory already exists, so its result is not
        // checked; a directory that cannot be made shows up later as an IOException in write.
        out.mkdirs();
        Map<String, List<String[]>> sheets = sheets();
        // EN goes first: strings fills shown, and font needs all of it to choose its glyph set.
        write(out, "EN", pack(strings(read("EN.txt"))));
        List<byte[]> p2 = new ArrayList<byte[]>(), p6 = new ArrayList<byte[]>();
        short[] charMap = null;
        // The loop stops at the first missing index, so sheets must be numbered from 0 without
        // gaps; any sheet after a gap is never packed.
        for (int i = 0; sheets.containsKey("2 " + i); i++) {
            if (i == 0) {
                // Index 0 of pack 2 is always the font sheet, built from its description and the
                // collected text; its character map is kept for pack 7.
                Object[] font = font(sheets.get("2 0"), shown.toString());
                p2.add((byte[]) font[0]);
                charMap = (short[]) font[1];
            } else p2.add(sheet(sheets.get("2 " + i)));
        }
        for (int i = 0; sheets.containsKey("6 " + i); i++) p6.add(sheet(sheets.get("6 " + i)));
        write(out, "1", pack(music()));
        write(out, "2", pack(p2));
        write(out, "3", pack(list(boards(), digits())));
        write(out, "4", pack(list(trig(), new byte[] {0, 0})));
        write(out, "5", pack(list(awards())));
        write(out, "6", pack(p6));
        // Pack 7 is one entry: byte 0x19, a u16 count, then each short of the map.
        Out m = new Out().u8(0x19).u16(charMap.length);
        for (short s : charMap) m.u16(s);
        write(out, "7", pack(list(m.toByteArray())));
    }

    /** Little-endian byte writer. */
    static class Out extends ByteArrayOutputStream {
        /**
         * ByteArrayOutputStream.write keeps only the low 8 bits, so u8 truncates silently; only s8
         * checks its range.
         */
        Out u8(int v) { write(v); return this; }
        /**
         * Low byte first: u16(0x1234) writes 34 12, and u32 writes four bytes the same way.
         */
        Out u16(int v) { return u8(v).u8(v >> 8); }
        Out u32(int v) { return u16(v).u16(v >> 16); }
        /**
         * The range is checked first, then two's complement is written: -1 becomes 0xFF.
         */
        Out s8(int v) { return u8(check(v, -128, 127)); }
        Out bytes(byte[] b) { write(b, 0, b.length); return this; }
    }

    /**
     * Returns the value so a check can sit inside a chain of writes.
     */
    static int check(int v, int min, int max) {
        if (v < min || v > max) throw new IllegalArgumentException(v + " is outside " + min + ".." + max);
        return v;
    }

    static List<byte[]> list(byte[]... entries) {
        List<byte[]> l = new ArrayList<byte[]>();
        for (byte[] e : entries) l.add(e);
        return l;
    }

    /**
     * n counts the entries plus one closing offset, and the data starts after the u16 count and n
     * u32 offsets. Example with entries of 3 and 5 bytes: n=3 and off starts at 14, giving offsets
     * 14 and 18, then the closing 24, which is the total length.
     */
    static byte[] pack(List<byte[]> entries) {
        int n = entries.size() + 1, off = 2 + 4 * n;
        Out o = new Out().u16(n);
        for (byte[] e : entries) { o.u32(off); off += 1 + e.length; }
        o.u32(off);
        // Each offset points at this pad byte, so an entry's data begins one byte after its
        // offset.
        for (byte[] e : entries) o.u8(0).bytes(e);
        return o.toByteArray();
    }

    static void write(File dir, String name, byte[] data) throws IOException {
        FileOutputStream f = new FileOutputStream(new File(dir, name));
        f.write(data);
        f.close();
    }

    static String read(String name) throws IOException {
        File f = new File(src, name);
        if (!f.exists()) fail("missing source " + f);
        // Sources are read as UTF-8; a missing file ends the build through fail.
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Exits with status 1, so no caller continues after a failed source check.
     */
    static void fail(String why) {
        System.err.println("PackBuilder: " + why);
        System.exit(1);
    }

    /** Lines of a source file without comments (from a '#' that starts a word) and blank lines, split at blanks. */
    static List<String[]> lines(String name) throws IOException {
        List<String[]> l = new ArrayList<String[]>();
        for (String s : read(name).split("\n")) {
            // Removes a '#' at the line start or after whitespace, and everything after it: "pal
            // 000000 # dark" becomes "pal 000000", while "a#b" stays.
            s = s.replaceAll("(^|\\s)#.*", "").trim();
            if (s.length() > 0) l.add(s.split("\\s+"));
        }
        return l;
    }

    // ---------------------------------------------------------------- /EN: text pages 0 and 1

    static List<byte[]> strings(String text) {
        // A TreeMap keeps ids sorted, which lets each page find its highest id through subMap and
        // lastKey.
        TreeMap<Integer, String> map = new TreeMap<Integer, String>();
        // A leading byte-order mark is dropped so that the first id parses.
        String[] ls = text.replaceFirst("^\uFEFF", "").split("\n", -1);
        for (int n = 0; n < ls.length; n++) {
            // Lines saved with CRLF endings lose their CR here, so it never ends up in the text.
            String s = ls[n].endsWith("\r") ? ls[n].substring(0, ls[n].length() - 1) : ls[n];
            // Only a '#' at the very start makes a comment here; a '#' inside text is kept.
            if (s.length() == 0 || s.startsWith("#")) continue;
            int tab = s.indexOf('\t');
            int id = -1;
            // With no tab, substring throws and id stays -1, so a missing tab and a bad number
            // both end in the same fail.
            try { id = Integer.parseInt(s.substring(0, tab)); } catch (Exception e) { }
            if (tab < 0 || id < 0 || id >= 4096)
                fail("EN.txt line " + (n + 1) + ": expected <id 0..4095><TAB><text>");
            if (map.put(id, unescape(s.substring(tab + 1))) != null) fail("EN.txt: id " + id + " given twice");
            shown.append(map.get(id));
        }
        List<Integer> missing = new ArrayList<Integer>(), shorter = new ArrayList<Integer>();
        // After 682 the counter jumps to 2048, so exactly the ranges 0..682 and 2048..2230 are
        // checked.
        for (int id = 0; id <= 2230; id = id == 682 ? 2048 : id + 1)
            if (map.get(id) == null) missing.add(id);
            else if (map.get(id).length() < 2) shorter.add(id);
        if (missing.size() + shorter.size() > 0)
            fail("EN.txt: the game needs every id of 0..682 and 2048..2230 with at least 2 characters;"
                    + (missing.isEmpty() ? "" : " missing:" + ranges(missing)) + (shorter.isEmpty() ? "" : " too short:" + ranges(shorter)));
        List<byte[]> pages = new ArrayList<byte[]>();
        for (int page = 0; page < 2; page++) {
            // Page p covers ids p*2048 .. p*2048+2047; count runs up to the highest id present.
            // For example, a highest id of 2230 gives count 183 for page 1. The required ids 0 and
            // 2048 keep both ranges non-empty.
            int count = map.subMap(page << 11, (page + 1) << 11).lastKey() - (page << 11) + 1;
            // Page header: u8 page number, u32 count, then one u32 per id holding the running end
            // of its UTF-8 bytes.
            Out offs = new Out().u8(page).u32(count), data = new Out();
            for (int i = 0; i < count; i++) {
                String s = map.get((page << 11) + i);
                if (s != null) data.bytes(s.getBytes(StandardCharsets.UTF_8));
                // An absent id adds no bytes, so its offset repeats the previous one and it reads
                // as an empty string.
                offs.u32(data.size());
            }
            // The string data follows the offset list directly.
            pages.add(offs.bytes(data.toByteArray()).toByteArray());
        }
        return pages;
    }

    /** "1 2 3 7" as " 1-3 7". */
    static String ranges(List<Integer> ids) {
        StringBuilder b = new StringBuilder();
        for (int i = 0, j; i < ids.size(); i = j) {
            // Extends j while the ids stay consecutive. For [1,2,3,7]: the first run stops at 7
            // and appends " 1-3", then the next run appends " 7".
            for (j = i + 1; j < ids.size() && ids.get(j) == ids.get(j - 1) + 1; j++) { }
            b.append(' ').append(ids.get(i)).append(j - 1 > i ? "-" + ids.get(j - 1) : "");
        }
        return b.toString();
    }

    /** Decodes \n, \\ and \\uXXXX; every other backslash sequence is the renderer's markup and stays. */
    static String unescape(String s) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            // d is 0 past the end, so a trailing backslash is simply copied.
            char c = s.charAt(i), d = i + 1 < s.length() ? s.charAt(i + 1) : 0;
            if (c == '\\' && d == 'n') { b.append('\n'); i++; }
            else if (c == '\\' && d == '\\') { b.append('\\'); i++; }
            else if (c == '\\' && d == 'u' && i + 6 <= s.length() && s.substring(i + 2, i + 6).matches("[0-9A-Fa-f]{4}")) {
                b.append((char) Integer.parseInt(s.substring(i + 2, i + 6), 16));
                i += 5;
            } else b.append(c);
        }
        return b.toString();
    }

    // ---------------------------------------------------------------- /2 and /6: sprite sheets

    /** sheets.txt as "pack entry" -> its lines; "like" lines are replaced by the named sheet's lines. */
    static Map<String, List<String[]>> sheets() throws IOException {
        // The map keeps file order and is keyed "pack index", e.g. "sheet 6 2" gives "6 2".
        Map<String, List<String[]>> m = new LinkedHashMap<String, List<String[]>>();
        List<String[]> cur = null;
        for (String[] l : lines("sheets.txt")) {
            if (l[0].equals("sheet")) m.put(l[1] + " " + l[2], cur = new ArrayList<String[]>());
            else if (l[0].equals("like")) cur.addAll(m.get(l[1] + " " + l[2]));
            else cur.add(l);
        }
        return m;
    }

    static int[] range(String s) {
        String[] p = s.split("-");
        // "3-7" gives {3,7} and "5" gives {5,5}; a negative number cannot be written.
        return new int[] {Integer.parseInt(p[0]), Integer.parseInt(p[p.length - 1])};
    }

    /** {x, y, w, h} of a "WxH" size at origin "c" (centred) or "x,y". */
    static int[] rect(String size, String origin) {
        String[] wh = size.split("x");
        int w = Integer.parseInt(wh[0]), h = Integer.parseInt(wh[1]);
        // Centring uses integer division: 10x6 gives {-5,-3,10,6}, and a width of 7 gives x -3.
        if (origin.equals("c")) return new int[] {-w / 2, -h / 2, w, h};
        String[] xy = origin.split(",");
        return new int[] {Integer.parseInt(xy[0]), Integer.parseInt(xy[1]), w, h};
    }

    static int rgb565(String hex) {
        int c = Integer.parseInt(hex, 16);
        // Keeps the top 5, 6 and 5 bits of red, green and blue. For FF8000: 0xF800 | 0x0400 | 0 =
        // 0xFC00.
        return (c >> 8 & 0xF800) | (c >> 5 & 0x07E0) | (c >> 3 & 0x1F);
    }

    /**
     * A placeholder sheet: module 0 is a point marker, the others flat 1-bit images of palette
     * index 0; each frame is its rectangle(s), cut in bands that fit the 7904-pixel render buffer of
     * Sprite, plus its markers. "colour A[-B] RRGGBB" lines give frames their own colour (the same
     * in every page): the sheet is then 4-bit, index 0 the page's colour, 1.. the frame colours.
     */
    static byte[] sheet(List<String[]> ds) {
        // Each frame is an int array of one or more rectangles, four ints each: x, y, w, h.
        List<int[]> frames = new ArrayList<int[]>();
        List<int[]> anims = new ArrayList<int[]>();
        Map<Integer, String[]> marks = new HashMap<Integer, String[]>();
        // pal holds one colour per palette page; inks holds the distinct frame colours in
        // first-seen order.
        List<String> pal = new ArrayList<String>(), inks = new ArrayList<String>();
        // Frame index to ink index; 1 is the first ink, since 0 is the page colour.
        Map<Integer, Integer> ink = new HashMap<Integer, Integer>();
        boolean boxes = false;
        for (String[] d : ds) {
            // Each keyword line replaces or extends what earlier lines set, so the last pal,
            // frames or anims line wins.
            if (d[0].equals("pal")) { pal.clear(); for (int i = 1; i < d.length; i++) pal.add(d[i]); }
            else if (d[0].equals("boxes")) boxes = true;
            else if (d[0].equals("frames")) {
                frames.clear();
                // All n frames get the same rectangle.
                for (int i = 0; i < Integer.parseInt(d[1]); i++) frames.add(rect(d[2], d[3]));
            } else if (d[0].equals("frame")) {
                int[] r = range(d[1]);
                // One rectangle per size/origin pair after the range. "frame 2-3 4x4 c 8x2 0,4"
                // has 6 tokens, so 8 ints; the pair at j goes to offset j*2-4, i.e. 0 and 4.
                int[] rs = new int[d.length / 2 * 4 - 4];   // one or more rectangles: WxH O WxH O ...
                for (int j = 2; j < d.length; j += 2) System.arraycopy(rect(d[j], d[j + 1]), 0, rs, j * 2 - 4, 4);
                // set needs the frame to exist already, so a frames line must come first.
                for (int i = r[0]; i <= r[1]; i++) frames.set(i, rs);
            } else if (d[0].equals("anims")) {
                anims.clear();
                // "anims n [k [t]]" makes n animations, each showing its own frame k times for
                // duration t; indices past the frame list fall back to frame 0.
                int k = d.length > 2 ? Integer.parseInt(d[2]) : 1, t = d.length > 3 ? Integer.parseInt(d[3]) : 1;
                for (int i = 0; i < Integer.parseInt(d[1]); i++) {
                    // a[0] is the duration shared by all its frames; a[1..] are the frame indices.
                    int[] a = new int[k + 1];
                    a[0] = t;
                    for (int j = 1; j <= k; j++) a[j] = i < frames.size() ? i : 0;
                    anims.add(a);
                }
            } else if (d[0].equals("anim")) {
                List<Integer> fs = new ArrayList<Integer>();
                for (String f : d[2].split(",")) {
                    String[] fk = f.split("\\*");
                    // "0,1*3,2" expands to 0,1,1,1,2.
                    for (int j = 0; j < (fk.length > 1 ? Integer.parseInt(fk[1]) : 1); j++) fs.add(Integer.parseInt(fk[0]));
                }
                int[] a = new int[fs.size() + 1], r = range(d[1]);
                a[0] = d.length > 3 ? Integer.parseInt(d[3]) : 1;
                for (int j = 0; j < fs.size(); j++) a[j + 1] = fs.get(j);
                for (int i = r[0]; i <= r[1]; i++) anims.set(i, a);
            } else if (d[0].equals("marks")) marks.put(Integer.parseInt(d[1]), d);
            else if (d[0].equals("colour")) {
                if (!inks.contains(d[2])) inks.add(d[2]);
                int[] r = range(d[1]);
                // Duplicate colours share one ink index.
                for (int i = r[0]; i <= r[1]; i++) ink.put(i, inks.indexOf(d[2]) + 1);
            }
            else throw new IllegalArgumentException("sheets.txt: unknown line " + d[0]);
        }
        List<int[]> modules = new ArrayList<int[]>();
        // Module 0 is the point marker; it has no pixels and is written separately with the marker
        // byte.
        modules.add(new int[] {0, 0});
        Out fm = new Out(), fr = new Out(), rects = new Out();
        int nfm = 0;
        for (int f = 0; f < frames.size(); f++) {
            int[] r = frames.get(f);
            int first = nfm;
            for (int k = 0; k < r.length; k += 4)
                for (int y = 0, band = 7896 / r[k + 2]; y < r[k + 3]; y += band, nfm++)
                    fm.u8(module(modules, r[k + 2], Math.min(band, r[k + 3] - y), ink.containsKey(f) ? ink.get(f) : 0)).s8(r[k]).s8(r[k + 1] + y).u8(0);
            String[] mk = marks.get(f);
            for (int i = 2; mk != null && i < mk.length; i++, nfm++) {
                String[] xy = mk[i].split(",");
                // A marker is module 0 placed at its point.
                fm.u8(0).s8(Integer.parseInt(xy[0])).s8(Integer.parseInt(xy[1])).u8(0);
            }
            // Frame record: up to 255 frame-modules, then the u16 index of the first one.
            fr.u8(check(nfm - first, 0, 255)).u16(first);
            // With boxes, each frame gets one box taken from its first rectangle.
            if (boxes) { fr.u8(1); rects.s8(r[0]).s8(r[1]).u8(check(r[2], 0, 255)).u8(check(r[3], 0, 255)); }
        }
        // The boxes flag sets 0x8000 in the second header word and adds the box block that follows
        // the frame-modules.
        Out o = new Out().u16(0x03DF).u32(0x01001000 | (boxes ? 0x8000 : 0)).u16(modules.size());
        o.u8(0xFD).u8(0).u8(0);
        for (int i = 1; i < modules.size(); i++) o.u8(0).u8(modules.get(i)[0]).u8(modules.get(i)[1]);
        o.u16(nfm).bytes(fm.toByteArray());
        // Order in the output: modules, frame-modules, boxes, frames, anim frames, animations,
        // palettes, pixels.
        if (boxes) o.u16(frames.size()).bytes(rects.toByteArray());
        o.u16(frames.size()).bytes(fr.toByteArray());
        int naf = 0;
        Out afs = new Out(), as = new Out();
        for (int[] a : anims) {
            // Animation record: frame count, then the u16 index of its first anim frame.
            as.u8(a.length - 1).u16(naf);
            // Anim frame: a frame index that must exist (an empty frame list fails every check),
            // the duration, then three zero bytes.
            for (int j = 1; j < a.length; j++, naf++) afs.u8(check(a[j], 0, frames.size() - 1)).u8(a[0]).u8(0).u8(0).u8(0);
        }
        o.u16(naf).bytes(afs.toByteArray()).u16(anims.size()).bytes(as.toByteArray());
        // Palette count 1..16 from pal, and 1 + the number of inks colours per palette.
        o.u16(0x6505).u8(check(pal.size(), 1, 16)).u8(check(1 + inks.size(), 1, 16));
        // Each page has its own colour at index 0 followed by every ink, which is why inks look
        // the same on every page.
        for (String c : pal) {
            o.u16(rgb565(c));
            for (String k : inks) o.u16(rgb565(k));
        }
        // The pixel-format word depends on whether any ink was given: 1-bit without inks, 4-bit
        // with them.
        o.u16(inks.isEmpty() ? 0x0200 : 0x1600).u16(0);
        for (int i = 1; i < modules.size(); i++) {
            // 1-bit rounds up to whole bytes and 4-bit packs two pixels a byte: 10x3 = 30 pixels
            // gives 4 or 15 bytes.
            int n = modules.get(i)[0] * modules.get(i)[1], len = inks.isEmpty() ? (n + 7) / 8 : (n + 1) / 2;
            byte[] px = new byte[len];
            // ink*17 repeats the ink in both nibbles (ink 2 gives 0x22); ink 0 gives zero bytes,
            // i.e. index 0 everywhere in 1-bit images.
            java.util.Arrays.fill(px, (byte) (modules.get(i)[2] * 17));
            o.u16(len).bytes(px);
        }
        return o.toByteArray();
    }

    static int module(List<int[]> modules, int w, int h, int ink) {
        check(w, 1, 255);
        check(h, 1, 255);
        // Reuses a module with the same size and ink, so equal bands share pixel data; new indices
        // must stay within 1..255 to fit their byte.
        for (int i = 1; i < modules.size(); i++)
            if (modules.get(i)[0] == w && modules.get(i)[1] == h && modules.get(i)[2] == ink) return i;
        modules.add(new int[] {w, h, ink});
        return check(modules.size() - 1, 1, 255);
    }

    /**
     * The font sheet (sprite 0) and its character map (/7). Frame 0 holds the metrics in three
     * markers (ascent, descent, descent + gap: Sprite.loadCharMap), frame 1 is '?' for unmapped
     * characters, then space and '|' (advance 0), then one frame per glyph: a marker whose x is the
     * advance, and the 1-bit glyph image placed from the baseline. The glyphs are upper-case ASCII,
     * digits, punctuation and every other character the text uses, upper-cased as the game draws it.
     */
    static Object[] font(List<String[]> ds, String text) {
        String name = null, c0 = null, c1 = null;
        int size = 0, gap = 0;
        for (String[] d : ds) {
            if (d[0].equals("font")) {
                size = Integer.parseInt(d[1]);
                // The name is the rest of the line, so "font 12 DejaVu Sans" gives "DejaVu Sans".
                name = String.join(" ", java.util.Arrays.copyOfRange(d, 2, d.length));
            } else if (d[0].equals("pal")) { c0 = d[1]; c1 = d[2]; }
            else if (d[0].equals("gap")) gap = Integer.parseInt(d[1]);
        }
        Font font = new Font(name, Font.PLAIN, size);
        // An uninstalled name makes AWT fall back to a default family, so comparing families
        // detects it.
        if (!font.getFamily().equals(name)) fail("font " + name + " is not installed (Debian: fonts-dejavu-core)");
        TreeSet<Character> chars = new TreeSet<Character>();
        // Printable ASCII without lower case, since the text is drawn upper-cased.
        for (char c = 33; c < 127; c++) if (c < 'a' || c > 'z') chars.add(c);
        for (char c : text.toUpperCase().toCharArray())
            if (c > 127 && c < 0x8000 && !Character.isISOControl(c) && font.canDisplay(c)) chars.add(c);
        // '?' and '|' are removed so they keep fixed places in order: '?' first, then space and
        // '|'.
        chars.remove('?');
        chars.remove('|');
        List<Character> order = new ArrayList<Character>();
        order.add('?');
        order.add(' ');
        order.add('|');
        order.addAll(chars);
        // A cell of 3*size with the baseline at 2*size and the pen at size/2 leaves room for
        // descenders and overhang.
        int cell = size * 3, base = size * 2;
        BufferedImage img = new BufferedImage(cell, cell, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        // With antialiasing off, every pixel is black or white, so the > 127 test gives exact
        // 1-bit images.
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        g.setFont(font);
        List<int[]> glyphs = new ArrayList<int[]>();   // advance, x, y, w, h, then the bits
        int ascent = 0, descent = 0;
        for (char c : order) {
            g.setColor(Color.BLACK);
            // The cell is cleared for each character, so the bounds come from this glyph only.
            g.fillRect(0, 0, cell, cell);
            g.setColor(Color.WHITE);
            g.drawString(String.valueOf(c), size / 2, base);
            int x0 = cell, y0 = cell, x1 = -1, y1 = -1;
            for (int y = 0; y < cell; y++)
                for (int x = 0; x < cell; x++)
                    if ((img.getRGB(x, y) & 0xFF) > 127) { x0 = Math.min(x0, x); x1 = Math.max(x1, x); y0 = Math.min(y0, y); y1 = Math.max(y1, y); }
            int adv = c == '|' ? 0 : g.getFontMetrics().charWidth(c);
            // Space, '|' and characters that draw nothing keep only their advance.
            if (x1 < 0 || c == ' ' || c == '|') { glyphs.add(new int[] {adv}); continue; }
            int w = x1 - x0 + 1, h = y1 - y0 + 1;
            int[] gl = new int[5 + w * h];
            // The offsets are relative to the pen origin, so gl[2] is negative for pixels above
            // the baseline.
            gl[0] = adv; gl[1] = x0 - size / 2; gl[2] = y0 - base; gl[3] = w; gl[4] = h;
            // Pixels are stored row by row, 1 for lit.
            for (int i = 0; i < w * h; i++) gl[5 + i] = (img.getRGB(x0 + i % w, y0 + i / w) & 0xFF) > 127 ? 1 : 0;
            glyphs.add(gl);
            if (c < 128) {   // the line box fits ASCII; accents of other letters may reach into the gap
                // Only ASCII glyphs widen the line box.
                ascent = Math.max(ascent, base - y0);
                descent = Math.max(descent, y1 + 1 - base);
            }
        }
        // The line height must be 1..20.
        check(ascent + descent + gap, 1, 20);
        // Frame 0 gets three marker frame-modules whose y values are -ascent, descent and descent
        // + gap.
        Out fm = new Out().u8(0).s8(0).s8(-ascent).u8(0).u8(0).s8(0).s8(descent).u8(0).u8(0).s8(0).s8(descent + gap).u8(0);
        // Frame 0's record covers the three metric markers starting at 0; module 0 is the point
        // marker.
        Out fr = new Out().u8(3).u16(0), mods = new Out().u8(0xFD).u8(0).u8(0), pix = new Out().u16(0);
        // nfm counts frame-modules and nm counts modules, index 0 being the marker.
        int nfm = 3, nm = 1;
        for (int[] gl : glyphs) {
            // A glyph frame has an advance marker, plus an image module when it has pixels.
            fr.u8(gl.length > 1 ? 2 : 1).u16(nfm);
            fm.u8(0).s8(gl[0]).s8(0).u8(0);
            nfm++;
            if (gl.length == 1) continue;
            fm.u8(check(nm++, 1, 255)).s8(gl[1]).s8(gl[2]).u8(0);
            nfm++;
            mods.u8(0).u8(gl[3]).u8(gl[4]);
            byte[] bits = new byte[(gl[3] * gl[4] + 7) / 8];
            // Most significant bit first: pixel i sets bit 7 - i%8 of byte i/8.
            for (int i = 0; i < gl[3] * gl[4]; i++) if (gl[5 + i] != 0) bits[i / 8] |= 0x80 >> (i % 8);
            pix.u16(bits.length).bytes(bits);
        }
        Out o = new Out().u16(0x03DF).u32(0x01001000).u16(nm).bytes(mods.toByteArray());
        // The frame count is glyphs + 1 because frame 0 holds the metrics; both animation counts
        // are zero.
        o.u16(nfm).bytes(fm.toByteArray()).u16(glyphs.size() + 1).bytes(fr.toByteArray()).u16(0).u16(0);
        // Two palettes of two colours each: the fixed word 0xF81F at index 0 and the pal colour at
        // index 1.
        o.u16(0x6505).u8(2).u8(2).u16(0xF81F).u16(rgb565(c0)).u16(0xF81F).u16(rgb565(c1));
        o.u16(0x0200).bytes(pix.toByteArray());
        // char map: 128 slots (char, frame); characters above 127 in chains per slot
        Map<Integer, List<Integer>> chains = new TreeMap<Integer, List<Integer>>();
        // Header 128, then 128 pairs (character, frame); every slot starts at frame 1, the '?'
        // glyph.
        short[] slots = new short[1 + 2 * 128];
        slots[0] = 128;
        for (int i = 0; i < 128; i++) { slots[1 + 2 * i] = (short) i; slots[2 + 2 * i] = 1; }
        for (int f = 0; f < order.size(); f++) {
            char c = order.get(f);
            // Position f in order is frame f+1, since frame 0 holds the metrics.
            if (c < 128) slots[2 + 2 * c] = (short) (f + 1);
            else {
                // Characters above 127 go into the chain for c % 128: 0xC9 lands in chain 73 as
                // the pair (0xC9, frame).
                if (!chains.containsKey(c % 128)) chains.put(c % 128, new ArrayList<Integer>());
                chains.get(c % 128).add((int) c);
                chains.get(c % 128).add(f + 1);
            }
        }
        List<Short> map = new ArrayList<Short>();
        for (short s : slots) map.add(s);
        // After the slots, each chain in ascending key order: key, pair count, then its pairs.
        for (Map.Entry<Integer, List<Integer>> e : chains.entrySet()) {
            map.add((short) (int) e.getKey());
            map.add((short) (e.getValue().size() / 2));
            for (int v : e.getValue()) map.add((short) v);
        }
        short[] cm = new short[map.size()];
        for (int i = 0; i < cm.length; i++) cm[i] = map.get(i);
        return new Object[] {o.toByteArray(), cm};
    }

    // ---------------------------------------------------------------- /3, /4, /5: tables

    /** int[][] object: header 0x26/0x2E, then each row an int[] of signed bytes (0x02) or 16-bit (0x12). */
    static byte[] table(List<int[]> rows) {
        Out o = new Out();
        // More than 255 rows switches to header 0x2E with a u16 count.
        if (rows.size() > 255) o.u8(0x2E).u16(rows.size()); else o.u8(0x26).u8(rows.size());
        for (int[] r : rows) {
            // Every row is written as signed bytes, so each value must fit -128..127.
            o.u8(0x02).u8(check(r.length, 0, 255));
            for (int v : r) o.s8(v);
        }
        return o.toByteArray();
    }

    /** /3 entry 0: levels A..B share a board: rows-1, 7 cells per row, then the candidate tiles. */
    static byte[] boards() throws IOException {
        TreeMap<Integer, int[]> levels = new TreeMap<Integer, int[]>();
        for (String[] l : lines("boards.txt")) {
            String[] rows = l[1].split("/");
            int colon = java.util.Arrays.asList(l).indexOf(":");
            // Size: 1 + 7 per row + the tiles after ":". For example, "0-4 12.4567/7654321 : 5 6"
            // gives 1 + 14 + 2 = 17 values.
            int[] b = new int[1 + rows.length * 7 + l.length - colon - 1];
            b[0] = rows.length - 1;
            for (int r = 0; r < rows.length; r++)
                for (int c = 0; c < 7; c++) b[1 + r * 7 + c] = rows[r].charAt(c) == '.' ? -1 : rows[r].charAt(c) - '0';
            for (int i = colon + 1; i < l.length; i++) b[1 + rows.length * 7 + i - colon - 1] = Integer.parseInt(l[i]);
            int[] r = range(l[0]);
            // Levels in the range share one array, and later lines override earlier ones.
            for (int i = r[0]; i <= r[1]; i++) levels.put(i, b);
        }
        // With keys sorted from 0, the highest key plus one equals the count only when no level is
        // missing.
        if (levels.lastKey() + 1 != levels.size()) fail("boards.txt: levels must run from 0 without gaps");
        return table(new ArrayList<int[]>(levels.values()));
    }

    /** /3 entry 1: ten 5x3 digit pictures, 'X' = 2 (lit), '.' = 3 (unlit). */
    static byte[] digits() throws IOException {
        List<int[]> rows = new ArrayList<int[]>();
        for (String[] l : lines("digits.txt")) {
            // Token 0 is a label; the rest are joined into one string and must give 15 cells, read
            // row by row.
            String cells = String.join("", java.util.Arrays.copyOfRange(l, 1, l.length));
            int[] r = new int[15];
            for (int i = 0; i < 15; i++) r[i] = cells.charAt(i) == 'X' ? 2 : 3;
            rows.add(r);
        }
        return table(rows);
    }

    /** /4 entry 0: cosine quarter wave of a 256-step circle in 8.8 fixed point, 65 values (sinLookup). */
    static byte[] trig() {
        Out o = new Out().u8(0x12).u8(65);
        // 256*cos of i/256 of a circle: i=0 gives 256, i=32 gives 181, i=64 gives 0. 256 does not
        // fit a byte, so the values are u16.
        for (int i = 0; i <= 64; i++) o.u16((int) Math.round(256 * Math.cos(i * 2 * Math.PI / 256)));
        return o.toByteArray();
    }

    /** /5: 29-byte award records as loadResource(13) reads them. */
    static byte[] awards() throws IOException {
        Out o = new Out();
        for (String[] l : lines("awards.txt")) {
            int[] v = new int[l.length];
            for (int i = 0; i < l.length; i++) v[i] = Integer.parseInt(l[i]);
            // Field sizes total 9 + 10 + 10 = 29 bytes per line; each line needs at least nine
            // numbers.
            o.u8(0).u16(v[0]).u32(0).u8(0).s8(v[1]);                   // 0 pad, 1 id, 3 unused, 8 game
            o.u16(v[2]).u16(v[3]).u16(v[4]).u16(0).u16(0);              // 9 type, threshold, extra, reward, unused
            o.u16(v[5]).u16(v[6]).u16(0).u16(v[7]).u16(v[8]);           // 19 name, text, unused, hint, secret text
        }
        return o.toByteArray();
    }

    // ---------------------------------------------------------------- /1: music

    /** One Standard MIDI File (format 0, 96 ticks per beat) per line of music.txt. */
    static List<byte[]> music() throws IOException {
        List<byte[]> tracks = new ArrayList<byte[]>();
        for (String[] l : lines("music.txt")) {
            if (Integer.parseInt(l[0]) != tracks.size()) fail("music.txt: tracks must be numbered 0, 1, 2, ...");
            // Token 2 is beats per minute, turned into microseconds per beat: 120 gives 500000.
            int tempo = 60000000 / Integer.parseInt(l[2]), rest = 0;
            // Delta 0, set-tempo meta event with its 3-byte big-endian value, then the program
            // change from token 1.
            Out t = new Out().u8(0).u8(0xFF).u8(0x51).u8(3).u8(tempo >> 16).u8(tempo >> 8).u8(tempo);
            t.u8(0).u8(0xC0).u8(Integer.parseInt(l[1]));
            for (int i = 3; i < l.length; i++) {
                String[] nl = l[i].split(":");
                // A note is "name[:n]" in units of 24 ticks, a quarter beat; the default n=2 gives
                // 48 ticks.
                int ticks = 24 * (nl.length > 1 ? Integer.parseInt(nl[1]) : 2);
                // Rests add up into the delta before the next note.
                if (nl[0].equals("r")) { rest += ticks; continue; }
                // The index in this string is the semitone: C 0, D 2, E 4, F 5, G 7, A 9, B 11. A
                // sharp or flat moves it by one and pushes the octave digits one place right.
                int key = "C D EF G A B".indexOf(nl[0].charAt(0)), k = 1;
                if (nl[0].charAt(1) == '#') { key++; k++; }
                else if (nl[0].charAt(1) == 'b') { key--; k++; }
                // MIDI key = semitone + 12*(octave+1): C4 gives 60, A4 gives 69.
                key += 12 * (Integer.parseInt(nl[0].substring(k)) + 1);
                // Note on at velocity 100 after the pending rest, then note off after the note's
                // length.
                vlq(t, rest).u8(0x90).u8(key).u8(100);
                vlq(t, ticks).u8(0x80).u8(key).u8(64);
                rest = 0;
            }
            // End-of-track after any trailing rest.
            vlq(t, rest).u8(0xFF).u8(0x2F).u8(0);
            // Header length 6, format 0, one track, 96 ticks per beat.
            Out f = new Out().bytes("MThd".getBytes()).u8(0).u8(0).u8(0).u8(6).u8(0).u8(0).u8(0).u8(1).u8(0).u8(96);
            // The chunk length is big-endian, so it is written byte by byte instead of with u32.
            f.bytes("MTrk".getBytes()).u8(t.size() >>> 24).u8(t.size() >> 16).u8(t.size() >> 8).u8(t.size());
            tracks.add(f.bytes(t.toByteArray()).toByteArray());
        }
        if (tracks.size() != 28) fail("music.txt: the game plays 28 tracks (0..27)");
        return tracks;
    }

    static Out vlq(Out o, int v) {
        // Writes at most three bytes, covering values below 0x200000. For example, 200 gives 0x81
        // 0x48.
        if (v >= 0x4000) o.u8(0x80 | v >> 14);
        if (v >= 0x80) o.u8(0x80 | (v >> 7 & 0x7F));
        return o.u8(v & 0x7F);
    }
}
