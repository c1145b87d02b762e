import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.lang.invoke.MethodHandles;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Every entry of the generated packs loads through the game's own readers (loadResource, loadResources,
 * readString), in the running MIDlet, where the packs resolve. Entry counts come from the packs' headers.
 */
public class PacksTest
{
    @Test
    public void everyEntryLoads() throws Throwable
    {
        Emulator.start();
        // Paused, so the game loop does not load or unload packs while the test does.
        MIDletBridge.getMIDletAccess().pauseApp();          // the game loop reads no pack while the test does
        Emulator.frames(2);
        Object[] sprites = (Object[]) Emulator.get("sprites");
        for (int id = 0; id < entries("2"); id++)
            assertTrue("/2 " + id, pageCount(load(0, id, sprites, id)) > 0);
        // Type 14 puts /6 entries in the sprite slots after /2's, so entry id lands in slot id +
        // 22.
        for (int id = 0; id < entries("6"); id++)           // after /2: 22.. are the same slots
            assertTrue("/6 " + id, pageCount(load(14, id, sprites, id + 22)) > 0);
        for (int id = 0; id < entries("3"); id++)
        {
            // Entry 0 loads into fgTiles and the rest into bgTiles.
            String field = id == 0 ? "fgTiles" : "bgTiles";
            Object before = Emulator.get(field);
            call("loadResource", 7, id);
            // A new array must replace the old one.
            assertNotSame("/3 " + id, before, Emulator.get(field));
            for (Object row : (Object[]) Emulator.get(field))
                assertNotNull("/3 " + id + " row", row);
        }
        for (int id = 0; id < entries("4"); id++)
        {
            call("loadResource", 2, id);
            // A quarter wave keeps both ends, so it has angle90 + 1 entries.
            assertEquals("/4 quarter wave", (Integer) Emulator.get("angle90") + 1, ((int[]) Emulator.get("sceneOffsets")).length);
        }
        // The first entry's length is the second offset less the first, less one byte. Each 29
        // bytes of it adds one record, so 290 bytes add 10.
        int records = (Integer) Emulator.get("maxPages"), size = pack("5").getInt(6) - pack("5").getInt(2) - 1;
        call("loadResource", 13, 0);
        assertNotNull("/5", Emulator.get("menuTable"));
        assertEquals("/5 records", records + size / 29, ((Integer) Emulator.get("maxPages")).intValue());
        for (int page = 0; page < entries("EN"); page++)
        {
            call("loadResource", 1, page);
            // A page's offset sits at 2 + 4 * page, and the page's string count is 2 bytes into
            // the page.
            int count = pack("EN").getInt(pack("EN").getInt(2 + 4 * page) + 2);
            // A string id is the page shifted left by 11 plus the index, so page 1 tests ids 2048
            // and 2048 + count - 1.
            for (int id : new int[] { page << 11, (page << 11) + count - 1 })
            {
                String text = (String) call("readString", id);
                assertTrue("/EN " + id, text != null && text.length() >= 2);
            }
        }
        call("loadResources");
        byte[][] tracks = (byte[][]) Emulator.get("trackData");
        assertEquals("/1", entries("1"), tracks.length);
        for (int i = 0; i < tracks.length; i++)
            assertTrue("/1 " + i, tracks[i] != null && tracks[i].length > 0);
    }

    static ByteBuffer pack(String name) throws Throwable
    {
        // Packs are read little-endian from the build output, so the build must have copied them
        // to target/classes.
        return ByteBuffer.wrap(Files.readAllBytes(Paths.get("target/classes", name))).order(ByteOrder.LITTLE_ENDIAN);
    }

    /** Entries of a pack: its header's offset count less the end offset. */
    static int entries(String name) throws Throwable
    {
        // The header's first short counts offsets, and the last offset only marks the end.
        return pack(name).getShort(0) - 1;
    }

    /** Unloads and loads {type, id} through the game (a sprite already there is not read again), gives sprites[slot]. */
    static Object load(int type, int id, Object[] sprites, int slot) throws Throwable
    {
        // Unloading first forces a real read, since a sprite already loaded is not read again.
        call("unloadResource", type, id);
        call("loadResource", type, id);
        return sprites[slot];
    }

    static int pageCount(Object sprite) throws Throwable
    {
        return sprite == null ? 0 : sprite.getClass().getField("pageCount").getInt(sprite);
    }

    /** A GameCanvas method, called through a method handle (Method.invoke breaks on the MIDlet class loader after a few calls). */
    static Object call(String name, Object... args) throws Throwable
    {
        for (Method m : MIDletBridge.getMIDletAccess().midlet.getClass().getClassLoader().loadClass("GameCanvas").getDeclaredMethods())
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length)
            {
                m.setAccessible(true);
                return MethodHandles.lookup().unreflect(m).invokeWithArguments(args);
            }
        // No GameCanvas method has this name and argument count.
        throw new NoSuchMethodException(name);
    }
}
