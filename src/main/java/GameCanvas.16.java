import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Layout, Runnable {
    private static int targetFps;
    private static long lastFrameTime;
    private static boolean pausedFlag;
    public static Graphics graphics;
    private static boolean painting;
    private static int[] sceneOffsets;
    private static int width;
    private static long frameStartTime;
    private static int accumulatedDelta;
    private static int keyMask;
    private static int prevHeldKeys;
    private static int heldKeys;
    private static int pressedKeys;
    private static int releasedMask;
    private static int pressedMask;
    private static int keyCount;
    private static Random random;
    private static int selectedIndex;
    private static int[] puzzleRows;
    private static int[] gradientColors;
    private static int itemCount;
    private static boolean forceRepaint;
    private static int level;
    private static int cursorY;
    private static int angle180;
    private static int angle270;
    private static int angle90;
    private static int angle360;
    private static InputStream inputStream;
    private static String resourceName;
    private static int resourceIndex;
    private static int resourceChunk;
    private static int[] resourceOffsets;
    private static int resourcePos;
    private static int[] paletteData;
    private static int resourceMode;
    private static int bytesRead;
    private static RecordStore recordStore;
    private static RecordEnumeration recordEnum;
    private static String charsetName;
    private static int[] sampleIds;
    private static byte[][] sampleData;
    private static int[][] sampleOffsets;
    private static String[] modeLabels;
    private static long[] channelStarts;
    private static int scrollX;
    private static int scrollY;
    private static int viewX;
    private static int[] menuFlags;
    private static int[][] tileMap;
    private static int[][] tileFlags;
    private static Entity primaryEntity;
    private static Entity secondaryEntity;
    private static int[][] levelData;
    private static int score;
    private static byte[] saveData;
    private static long saveTimestamp;
    private static long playTime;
    private static boolean ctrlHeld;
    private static boolean flagAlt;
    private static int menuState;
    private static String statusText;
    private static int menuX;
    private static int menuY;
    private static int menuWidth;
    private static int menuHeight;
    private static int scrollOffset;
    private static int scrollLimit;
    private static int dialogX;
    private static int dialogY;
    private static int[][] scoreTable;
    private static Player player;
    private static int shakeOffset;
    private static boolean busyFlag;
    static int activeIndex;
    private static Display display;
    private static MIDlet midlet;
    private long lastTickTime;
    private static int frameDelta;
    private static long startTimeMillis;
    private static int frameCounter2;
    private static int shakeTimer;
    private static Hashtable keyCodeMap;
    private static Hashtable keyMapSecondary;
    // maps a slot to the text page loaded for it, -1 when empty
    private static int[] textPageSlots;

    static {
        graphics = null;
        targetFps = 62;

        keyCount = 25;

        // Angles are in table steps, not degrees; angle360 is used as a bit mask in sinLookup, so
        // angleSteps must be a power of two.
        angle90 = 90 * angleSteps / 360;
        angle180 = 180 * angleSteps / 360;
        angle270 = 270 * angleSteps / 360;
        angle360 = 360 * angleSteps / 360;

        bytesRead = 0;
        charsetName = "UTF-8";
    }

    private static void updateMenuFlags() {
        handleKeyNav();
        if (isPressed(5) || isPressed(18)) {
            // Only the low 28 bits of a menu entry name the item; the top bits are kept apart from
            // the id.
            if ((menuFlags[selectedIndex] & 0xFFFFFFF) == 139) {
                if (flagAlt) {
                    flagAlt = false;
                    stopMusic();
                } else {
                    flagAlt = true;
                    playTrackOnce(9);

                }
            } else if ((menuFlags[selectedIndex] & 0xFFFFFFF) == 618) {
                if (ctrlHeld) {
                    ctrlHeld = false;
                } else {
                    ctrlHeld = true;
                    stopMusic();
                    playEffect(26);

                }
            }
        }
        if (isHeld(19)) {
            hideMessage(84);
        }
    }

    private static void drawMenuItems3() {
        for (int i = 0; i < itemCount; ++i) {

            drawButton(graphics, (i == selectedIndex) ? 1 : 0, gradientColors, 28, 48 + i * 20, 72, selectedIndex == i);
            String text = readString(menuFlags[i]) + ": ";
            // Unlike the checks in updateMenuFlags, this compares the full entry, so items with
            // high bits set show no on or off text.
            if (menuFlags[i] == 618) {
                text += readString(ctrlHeld ? 144 : 145);

            }

            if (menuFlags[i] == 139) {
                text += readString(flagAlt ? 144 : 145);

            }

            drawText(text, 64, 48 + i * 20 + 2, 16);
        }
    }

    private static void closeMenu() {
        applyPalette(1, paletteData, 5);
        busyFlag = false;
        setViewOffset(4, 0);
    }

    private static void handleFireKey() {
        if (busyFlag) closeMenu();
        int key = firstPressedKey();
        handleKeyNav();
        if (isPressed(5) || isPressed(18)) {
            playEffect(26);

            if ((menuFlags[selectedIndex] & 0xFFFFFFF) == 682) {
                hideMessage(84);
                shakeOffset = -30;
            } else if ((menuFlags[selectedIndex] & 0xFFFFFFF) == 22) hideMessage(75);
            else if ((menuFlags[selectedIndex] & 0xFFFFFFF) == 21) hideMessage(58);
        }

        // Action 19 leaves the menu, as in handleSelectKey.
        if (key == 19) {
            setPendingAction(2);
            shakeOffset = -30;
        }

    }

    private static void handleSelectKey() {
        if (busyFlag) closeMenu();
        int key = firstPressedKey();
        handleKeyNav();
        if (isPressed(5) || isPressed(18)) {
            playEffect(26);

            if ((menuFlags[selectedIndex] & 0xFFFFFFF) == 438) hideMessage(90);
            else if ((menuFlags[selectedIndex] & 0xFFFFFFF) == 437) hideMessage(91);
        }

        if (key == 19) {
            setPendingAction(2);
            shakeOffset = -30;
        }

    }

    protected final void startThread() {
        // A non-negative activeIndex means the loop thread is already running, so a second call
        // starts no new thread.
        if (activeIndex >= 0) return;
        long seed = System.currentTimeMillis();
        if (random == null) random = new Random(seed);
        else random.setSeed(seed);
        activeIndex = 0;
        (new Thread(this)).start();
    }

    protected static void pauseGame() {
        if (!pausedFlag) {
            pausedFlag = true;
        }
    }

    protected final void resumeGame() {
        if (pausedFlag) {
            // All frame clocks restart at resume so the first frame after a pause has a delta near
            // zero and not the whole paused time.
            frameStartTime = System.currentTimeMillis();
            startTimeMillis = frameStartTime;
            lastTickTime = frameStartTime;
            pausedFlag = false;
            enterFullScreen();
            forceRepaint = true;
            // Keys held when the pause began would stay latched without this reset.
            clearInputState();
        }
    }

    public final void sizeChanged(int w, int h) {
    }

    private void enterFullScreen() {
        setFullScreenMode(true);
        if (display != null && display.getCurrent() != this) display.setCurrent(this);
    }

    public final void run() {
        try {
            enterFullScreen();
            painting = false;
            // The loop runs until activeIndex goes negative; any exception here or in tick sets it
            // to -1, which ends the loop and destroys the MIDlet.
            while (activeIndex >= 0) {
                if (!pausedFlag) {
                    repaint();
                    serviceRepaints();
                    forceRepaint = false;
                    long now = System.currentTimeMillis();
                    // Clamps lastTickTime to now so a backwards clock step cannot make the elapsed
                    // time negative.
                    lastTickTime = Math.min(lastTickTime, now);
                    // Sleeps for what is left of the frame budget in ms, at least 1 ms; e.g.
                    // targetFps 62 with 20 ms spent sleeps 42 ms, so targetFps acts as a frame
                    // period, not a rate.
                    Thread.sleep(Math.max(1L, (long) targetFps - (now - lastTickTime)));
                    lastTickTime = System.currentTimeMillis();
                } else {
                    lastTickTime = Math.min(lastTickTime, System.currentTimeMillis());
                    Thread.sleep(1L);
                }
            }
        } catch (Exception e) {
            activeIndex = -1;
        }
        midlet.notifyDestroyed();

    }

    public final void paint(Graphics g) {
        // The painting flag keeps a nested paint call from running tick twice in one frame.
        if (pausedFlag || painting) return;
        painting = true;
        // Input is latched once per frame: key events since the last paint become this frame's
        // pressed and released sets, then the event masks restart at zero.
        pressedKeys = pressedMask;
        heldKeys = releasedMask;
        prevHeldKeys = keyMask;
        pressedMask = 0;
        releasedMask = 0;
        // While shakeTimer is positive all input is dropped; the value Integer.MAX_VALUE never
        // counts down, so it blocks input until something else clears it.
        if (shakeTimer > 0) {
            if (shakeTimer != 2147483647) shakeTimer -= frameDelta;
            clearInputState();
        }

        // Frame delta is clamped to 0..1000 ms, so a clock step backwards gives 0 and a long stall
        // advances logic by at most one second.
        if ((frameDelta = (int) ((frameStartTime = System.currentTimeMillis()) - startTimeMillis)) < 0) frameDelta = 0;
        if (frameDelta > 1000) frameDelta = 1000;
        startTimeMillis = frameStartTime;
        accumulatedDelta += frameDelta;
        frameCounter2++;

        try {
            graphics = g;
            tick();
        } catch (Exception e) {

            activeIndex = -1;
        }

        painting = false;
    }

    protected final void keyPressed(int keyCode) {
        // Each key code maps to an action bit; unmapped codes map to action 0, so they share bit
        // 0.
        int bit = 1 << keyToAction(keyCode);
        pressedMask |= bit;
        keyMask |= bit;
    }

    protected final void keyReleased(int keyCode) {
        int bit = 1 << keyToAction(keyCode);
        releasedMask |= bit;
        keyMask &= ~bit;
    }

    private static byte keyToAction(int keyCode) {
        Integer key = new Integer(keyCode);
        // Before the key maps are loaded every key counts as action 0.
        if (keyCodeMap == null) return 0;
        Integer value;
        if ((value = (Integer) keyCodeMap.get(key)) != null) return value.byteValue();
        if ((value = (Integer) keyMapSecondary.get(key)) != null) return value.byteValue();

        return 0;
    }

    private static void clearInputState() {
        pressedKeys = 0;
        heldKeys = 0;
        prevHeldKeys = 0;
        keyMask = 0;
        pressedMask = 0;
        releasedMask = 0;
    }

    private static boolean isHeldPrev(int id) {
        return (prevHeldKeys & (1 << id)) != 0;
    }

    private static int firstPressedKey() {
        if (pressedKeys == 0) return -1;
        // Scans from the highest action id down, so when several keys are pressed the highest id
        // wins.
        for (int i = keyCount; --i >= 0; ) {
            if ((pressedKeys & (1 << i)) != 0) return i;
        }
        return -1;
    }

    private static int firstHeldKey() {
        if (heldKeys == 0) return -1;
        for (int i = keyCount; --i >= 0; ) {
            if ((heldKeys & (1 << i)) != 0) return i;
        }
        return -1;
    }

    private static boolean isPressed(int id) {
        return (pressedKeys & (1 << id)) != 0;
    }

    private static boolean isHeld(int id) {
        return (heldKeys & (1 << id)) != 0;
    }

    private static int randomRange(int min, int max) {
        if (max != min) {
            int r = random.nextInt();
            // r may be Integer.MIN_VALUE, whose negation stays negative; the result then falls
            // below min.
            if (r < 0) r = -r;
            // The result lies in [min, max) and never reaches max; when min equals max, max is
            // returned.
            return min + (r % (max - min));
        }
        return max;
    }

    // the table holds one quarter wave; the other quadrants are mirrored from it
    private static int sinLookup(int angle) {
        if (angle < 0) angle = -angle;
        // Negative angles are folded to positive first, which is right for the sine magnitude
        // lookup only because later quadrants restore the sign.
        int idx = angle & (angle360 - 1);
        if (idx <= angle90) return sceneOffsets[idx];
        if (idx < angle180) return -sceneOffsets[(angle180 - idx)];
        if (idx <= angle270) return -sceneOffsets[(idx - angle180)];
        return sceneOffsets[angle360 - idx];
    }

    private static int tanLookup(int angle) {
        int sin = sinLookup(angle);
        if (sin == 0) return Integer.MAX_VALUE;
        // The result is cos/sin in 8.8 fixed point, which makes it a cotangent despite the name; a
        // zero sine returns Integer.MAX_VALUE so no division by zero occurs.
        return (sinLookup(angle90 - angle) << 8) / sin;
    }

    private static void selectResource(String name) {
        // Reopening is skipped only if a stream is still open on the same name.
        if (inputStream != null && name != null && name.compareTo(resourceName) == 0) return;
        resourceMode = 1;
        openResource(name, 0, null, 0);
    }

    private static InputStream openResource(String name, int index, byte[] data, int size) {
        if (inputStream != null) {
            if (name != null && name.compareTo(resourceName) == 0) {
                if (resourceIndex == index) return inputStream;
                closeResource();
            } else resetResource();

        }
        if (inputStream == null) {
            try {
                // Index 0 is the base file holding the offset table; later chunks are named
                // base.1, base.2 and so on.
                if (index > 0) name += "." + index;
                InputStream remaining = null;
                if (resourceMode == 3)
                    remaining = new ByteArrayInputStream(data, 0, data.length);
                else if (resourceMode == 1) {
                    remaining = (new String()).getClass().getResourceAsStream(name);
                }
                resourceIndex = index;
                remaining.markSupported();
                if (index == 0) {
                    resourceName = name;

                    // The size of the base file is taken as the fixed size of every chunk, which
                    // readResourceOffset uses to find the chunk an offset falls in.
                    resourceChunk = remaining.available();
                    // Header: little-endian 16-bit entry count, then that many little-endian
                    // 32-bit absolute offsets.
                    int offsetCount = (remaining.read() & 0xFF) + ((remaining.read() & 0xFF) << 8);
                    remaining.available();
                    resourceOffsets = new int[offsetCount];

                    int value;
                    for (int c = 0; c < offsetCount; ++c) {
                        value = (remaining.read() & 0xFF) + ((remaining.read() & 0xFF) << 8) + ((remaining.read() & 0xFF) << 16) + ((remaining.read() & 0xFF) << 24);
                        resourceOffsets[c] = value;
                    }
                    // The read position starts at the first entry's offset and is kept in
                    // resourcePos because the stream is read forward only.
                    resourcePos = resourceOffsets[0];
                } else resourcePos = 0;
                inputStream = remaining;
            } catch (Throwable t) {
                return null;
            }
        }
        return inputStream;
    }

    private static void closeResource() {
        try {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Throwable ignored) {
                }
                inputStream = null;
            }
        } catch (Throwable ignored) {
        }
    }

    private static void resetResource() {
        closeResource();
        resourceName = null;
        resourceOffsets = null;
    }

    private static int readResourceOffset(int index) {
        int offset = resourceOffsets[index];
        // Entry size is the gap to the next offset minus one leading byte, which is skipped below;
        // so the last table entry cannot be read this way.
        int size = resourceOffsets[(index + 1)] - offset - 1;
        int chunk = 0;
        try {
            // offsets beyond one file's size continue in the next numbered resource file
            for (; offset > resourceChunk; offset -= resourceChunk) ++chunk;
            InputStream stream;
            (stream = openResource(resourceName, chunk, null, 0)).available();
            // Streams only skip forward, so reading an earlier position reopens the chunk from its
            // start.
            if (resourcePos > offset) {
                closeResource();
                stream = openResource(resourceName, chunk, null, 0);
            }
            stream.skip(offset - resourcePos);
            // Consumes the one leading byte of the entry that the size excludes.
            stream.read();
            resourcePos = offset + 1;
        } catch (Throwable t) {
        }
        return size;
    }

    private static byte[] readResourceBytes(String name, int index, boolean fullRead) {
        byte[] bytes = null;
        selectResource(name);
        try {
            int size = readResourceOffset(index);
            InputStream stream = inputStream;
            int available = stream.available();
            int offset = 0;
            bytes = new byte[size];
            while (size > 0) {
                // Each read is capped at what the current chunk reports available; a shortfall
                // continues in the next numbered chunk.
                int read = readFully(stream, bytes, offset, Math.min(size, available));
                offset += read;
                resourcePos += read;
                if ((size -= read) == 0) break;

                // A failed read gives -1, which ends the loop and returns the partly filled array.
                if (read == -1) break;

                stream = openResource(name, resourceIndex + 1, null, 0);
                available = stream.available();
            }
        } catch (Throwable ignored) {
        }
        return bytes;
    }

    private static int readFully(InputStream is, byte[] buffer, int offset, int length) {
        try {
            return is.read(buffer, offset, length);
        } catch (Exception e) {
            return -1;
        }
    }

    static final void selectResourceName(String name) {
        selectResource(name);
    }

    static final void resetResourceName() {
        resetResource();
    }

    private static byte[] readResourceBytesAt(int index) {
        return readResourceBytes(resourceName, index, false);
    }

    private static Object readObjectAt(int index) {
        return deserializeObject(new ByteArrayInputStream(readResourceBytesAt(index)));
    }

    private static void setClipRect(Graphics g, int x, int y, int w, int h) {
        g.setClip(x, y, w, h);
    }

    static final void fillRectangle(Graphics g, int x, int y, int w, int h) {
        g.fillRect(x, y, w, h);
    }

    static final void drawRectangle(Graphics g, int x, int y, int w, int h) {
        g.drawRect(x, y, w, h);
    }

    static final void fillArcShape(Graphics g, int x, int y, int w, int h, int start, int arc) {
        g.fillArc(x, y, w, h, start, arc);
    }

    static final void drawArcShape(Graphics g, int x, int y, int w, int h, int start, int arc) {
        g.drawArc(x, y, w, h, start, arc);
    }

    private static int writeByte(byte[] buffer, int offset, byte value) {
        buffer[offset++] = value;
        return offset;
    }

    private static int writeShort(byte[] buffer, int offset, short value) {
        buffer[offset++] = (byte) value;
        buffer[offset++] = (byte) (value >>> 8);
        return offset;
    }

    private static int writeInt(byte[] buffer, int offset, int value) {
        buffer[offset++] = (byte) value;
        buffer[offset++] = (byte) (value >>> 8);
        buffer[offset++] = (byte) (value >>> 16);
        // Arithmetic shift is fine here since only the low 8 bits of the top byte are kept.
        buffer[offset++] = (byte) (value >> 24);
        return offset;
    }

    private static short readShort(byte[] buffer, int offset) {
        return (short) (buffer[offset++] & 0xFF | (buffer[offset] & 0xFF) << 8);
    }

    private static int readInt(byte[] buffer, int offset) {
        return buffer[offset++] & 0xFF | (buffer[offset++] & 0xFF) << 8 | (buffer[offset++] & 0xFF) << 16 | (buffer[offset] & 0xFF) << 24;
    }

    private static long readLong(byte[] buffer) {
        // Reads a little-endian long from the fixed bytes 530..537 of the buffer, so the buffer
        // must be at least 538 bytes.
        return (long) (buffer[530] & 255) | ((long) (buffer[531] & 255) << 8) | ((long) (buffer[532] & 255) << 16) | ((long) (buffer[533] & 255) << 24) | ((long) (buffer[534] & 255) << 32) | ((long) (buffer[535] & 255) << 40) | ((long) (buffer[536] & 255) << 48) | ((long) (buffer[537] & 255) << 56);
    }

    // header byte: high nibble = element width, bit 3 = 16-bit length, low bits = array kind
    private static Object deserializeObject(InputStream is) {
        Object value = null;
        try {
            int header = readUnsignedByte(is);
            // Element width: 0 reads signed bytes, 1 reads 16-bit values, any other value reads
            // 32-bit values for int arrays.
            int type = header >> 4;
            int elem = header & 0x7;
            // Bit 3 selects a 16-bit length (up to 65535) over an 8-bit one (up to 255).
            int length = ((header & 0x8) != 0) ? readUnsignedShort(is) : readUnsignedByte(is);

            switch (elem) {
                case 0:
                    value = new byte[length];
                    for (int i = 0; i < length; ++i) ((byte[]) value)[i] = (byte) readUnsignedByte(is);
                    break;
                case 1:
                    value = new short[length];
                    if (type == 0)
                        for (int i = 0; i < length; ++i) ((short[]) value)[i] = (byte) readUnsignedByte(is);
                    else
                        for (int i = 0; i < length; ++i) ((short[]) value)[i] = (short) readUnsignedShort(is);
                    break;
                case 2:
                    value = new int[length];
                    if (type == 0)
                        for (int i = 0; i < length; ++i) ((int[]) value)[i] = (byte) readUnsignedByte(is);
                    else if (type == 1)
                        for (int i = 0; i < length; ++i) ((int[]) value)[i] = (short) readUnsignedShort(is);
                    else
                        for (int i = 0; i < length; ++i) ((int[]) value)[i] = readIntStream(is);
                    break;
                default:
                    Object[] array;
                    // Kinds 3..7 build nested arrays; the low two bits pick byte, short or int
                    // elements, and type 2 means one level of nesting, any other two.
                    switch (elem & 0x3) {
                        case 0:
                            if (type == 2) array = new byte[length][];
                            else array = new byte[length][][];

                            break;
                        case 1:
                            if (type == 2) array = new short[length][];
                            else array = new short[length][][];
                            break;
                        default:
                            if (type == 2) array = new int[length][];
                            else array = new int[length][][];
                            break;
                    }
                    // Each element is its own header-prefixed object read recursively; a failing
                    // child yields null in that slot.
                    for (int i = 0; i < length; ++i) array[i] = deserializeObject(is);
                    value = array;
            }

        } catch (Exception e) {
            return null;
        }

        return value;
    }

    private static int readUnsignedByte(InputStream is) throws IOException {
        int b = is.read();
        // Only successful reads are counted; -1 at end of stream is returned unchanged and ends up
        // as 0xFF once masked by callers.
        if (b >= 0) ++bytesRead;
        return b;
    }

    private static int readUnsignedShort(InputStream is) throws IOException {
        return readUnsignedByte(is) & 0xFF | (readUnsignedByte(is) & 0xFF) << 8;
    }

    private static int readIntStream(InputStream is) throws IOException {
        return readUnsignedByte(is) & 0xFF | (readUnsignedByte(is) & 0xFF) << 8 | (readUnsignedByte(is) & 0xFF) << 16 | (readUnsignedByte(is) & 0xFF) << 24;
    }

    private static int readBytesFully(InputStream is, byte[] buffer, int offset, int remaining) {
        int off = offset;
        int r = remaining;
        try {
            while (r > 0) {
                int read = is.read(buffer, off, r);
                // A -1 from read would move the counters backwards and loop without end on a
                // closed stream.
                r -= read;
                off += read;
            }
        } catch (Exception e) {
        }
        // The requested count is added and returned even if the read stopped early.
        bytesRead += remaining;
        return remaining;
    }

    private static int readStringTable(InputStream is) {
        int i = 0;
        try {
            // Format: a page byte, a 32-bit string count, count 32-bit end offsets, then the
            // string bytes; offset 0 is implied zero.
            sampleIds[i = readUnsignedByte(is)] = readIntStream(is);
            // Caps the count at 2048 because readString keeps only 11 bits for the index within a
            // page.
            if (sampleIds[i] > 2048) sampleIds[i] = 2048;
            sampleOffsets[i] = new int[sampleIds[i] + 1];
            for (int idx = 1; idx < sampleIds[i] + 1; ++idx)
                sampleOffsets[i][idx] = readIntStream(is);
            sampleData[i] = new byte[sampleOffsets[i][sampleIds[i]]];
            readBytesFully(is, sampleData[i], 0, sampleData[i].length);
        } catch (Exception e) {
        }

        return i;
    }

    private static String readString(int index) {
        // A text id packs page in the high bits and string number in the low 11; e.g. 2050 is page
        // 1, string 2.
        int page = index >> 11;
        int offset = index & 0x7FF;
        try {
            int len;
            // An empty string reads as null, as does any id whose page is not loaded.
            if ((len = sampleOffsets[page][offset + 1] - sampleOffsets[page][offset]) == 0) return null;
            return new String(sampleData[page], sampleOffsets[page][offset], len, charsetName);
        } catch (Exception e) {
        }

        return null;
    }

    private static void releaseSlot(int code) {
        if (textPageSlots != null) {
            int page;
            // A slot with -1 holds no page, so releasing it twice does nothing.
            if ((page = textPageSlots[code]) == -1) return;
            sampleOffsets[page] = null;
            sampleData[page] = null;
            sampleIds[page] = 0;
            textPageSlots[code] = -1;
        }
    }

    protected final void pointerReleased(int x, int y) {
    }

    protected final void pointerPressed(int x, int y) {
    }

    protected final void pointerDragged(int x, int y) {
    }
}
