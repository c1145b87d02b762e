import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import javax.imageio.ImageIO;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Main;
import org.microemu.device.impl.DeviceImpl;

/**
 * Test helper: runs the real MIDlet GloftBRC4 (target/classes) in MicroEmulator's headless mode inside this
 * JVM, presses keys, reads GameCanvas' static fields, the record stores and the screen, and restarts the
 * MIDlet. MicroEmulator fixes its home (and so the RMS files, HOME/.microemulator/suite-null/NAME.rs) once
 * per JVM; surefire starts one JVM per test class (reuseForks false), so each test class gets a fresh
 * target/emu-home* directory.
 */
public final class Emulator
{
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    /** One frame of the game loop, in ms. */
    public static final int FRAME = 62;
    public static final File HOME;
    private static final File JAD;
    private static MIDletAccess game;

    static
    {
        try
        {
            // createTempDirectory needs the parent directory to exist.
            new File("target").mkdirs();
            HOME = Files.createTempDirectory(new File("target").toPath(), "emu-home").toFile().getAbsoluteFile();
            // This must be set before MicroEmulator is first used, since it fixes its home, and so
            // the record store files, once per JVM.
            System.setProperty("user.home", HOME.getPath());
            JAD = new File(HOME, "GloftBRC4.jad");
            FileWriter w = new FileWriter(JAD);
            // MIDlet-1 points the suite at the class GloftBRC4, and name, vendor and version come
            // from the build's system properties.
            w.write("MIDlet-1: GloftBRC4, , GloftBRC4\nMIDlet-Name: " + System.getProperty("midlet.name")
                    + "\nMIDlet-Vendor: " + System.getProperty("midlet.vendor") + "\nMIDlet-Version: "
                    + System.getProperty("midlet.version") + "\nMicroEdition-Profile: MIDP-2.0\nMicroEdition-Configuration: CLDC-1.1\n");
            w.close();
        }
        catch (Exception e)
        {
            // A static initialiser cannot throw checked exceptions, so any failure here fails the
            // loading of this class.
            throw new RuntimeException(e);
        }
    }

    /** Starts the MIDlet (startApp has run when this returns) and waits 2 frames. */
    public static void start() throws Exception
    {
        // "--rms file" keeps the record stores on disk under HOME, so restart() and record() see
        // what the game saved.
        Main.main(new String[] { "--headless", "--rms", "file", "--logCallLocation", "false", "--resizableDevice", "128", "160",
                                 "--appclasspath", System.getProperty("midlet.classes", "target/classes"),
                                 "GloftBRC4", "--propertiesjad", JAD.getPath() });
        game = MIDletBridge.getMIDletAccess();
        frames(2);
    }

    /** Starts MicroEmulator without the game (it runs its launcher): enough for MIDP Image and Graphics. */
    public static void startDevice()
    {
        Main.main(new String[] { "--headless", "--logCallLocation", "false", "--resizableDevice", "128", "160" });
    }

    /** Closes the MIDlet as the phone does (destroyApp(true)) and starts it again on the same record stores. */
    public static void restart() throws Exception
    {
        stop();
        start();
    }

    /**
     * Closes the MIDlet as the phone does (destroyApp(true)), e.g. between the tests of one class, and
     * waits for its game loop to end (it calls notifyDestroyed, which starts the emulator's launcher).
     */
    public static void stop() throws Exception
    {
        MIDletAccess old = game;
        // The destroy is unconditional, like the phone's exit.
        old.destroyApp(true);
        // The old game loop waits in serviceRepaints; its late notifyDestroyed would end the next MIDlet.
        for (Thread t : Thread.getAllStackTraces().keySet())
            for (StackTraceElement e : t.getStackTrace())
                if (e.getClassName().equals("GameCanvas") && e.getMethodName().equals("run"))
                {
                    // Interrupting wakes the loop out of serviceRepaints. The join is bounded, so
                    // a stuck thread delays the next test by at most 5 s.
                    t.interrupt();
                    t.join(5000);
                    break;
                }
        // The context is dropped so that the next start() gets a fresh MIDlet.
        MIDletBridge.destroyMIDletContext(MIDletBridge.getMIDletContext(old.midlet));
        frames(10);
    }

    /**
     * Starts the game and goes through the boot to the main menu (screen 2): sound question answered
     * with soundOn, the title, the greeting. Fails if a step does not come.
     */
    public static void toMainMenu(boolean soundOn) throws Exception
    {
        start();
        check(waitScreen(68, 150), "sound question");
        frames(2);
        // DOWN moves the sound question from "Yes" to "No".
        keys(soundOn ? new int[] { FIRE } : new int[] { DOWN, FIRE });
        check(waitScreen(3, 100), "title");
        // With sound on, the title music needs about 30 frames to start.
        frames(soundOn ? 30 : 4);
        keys(FIRE);
        check(waitScreen(59, 100), "greeting");
        frames(10);
        keys(FIRE);
        check(waitScreen(2, 300), "main menu");
        frames(4);
    }

    /**
     * Test set-up for jobs that a first-time player can't reach yet: marks the save as past the first launch
     * (save byte 232, the test count, as the first-launch test sets it) and the hour awards 11 (5 to 7 o'clock)
     * and 12 (after 23 o'clock) as won (the last two award slots, 369 and 371), so that their popups come at no
     * hour, through the game's own save, then restarts to the main menu.
     */
    public static void returningPlayer() throws Exception
    {
        toMainMenu(false);
        byte[] data = (byte[]) get("saveData2");
        data[232] = 1;
        data[369] = 11;
        data[371] = 12;
        Method save = game.midlet.getClass().getClassLoader().loadClass("GameCanvas").getDeclaredMethod("saveGame", boolean.class);
        save.setAccessible(true);
        // saveGame is static, hence the null target.
        save.invoke(null, Boolean.TRUE);
        stop();
        // The game reads the save again on this second start, so the changed bytes take effect.
        toMainMenu(false);
    }

    /**
     * Practice (main menu item 49) of the game in row `row` of category `tab` (0..3) at difficulty 0..2, by keys
     * through screens 5, 4, 6, the loader and the instructions (66) to the game's own screen, the ready countdown
     * over. The game is unlocked first (save bytes 302 + the category's first slot + row).
     */
    public static void practise(int tab, int row, int difficulty) throws Exception
    {
        returningPlayer();
        ((byte[]) get("saveData2"))[302 + new int[] { 0, 2, 4, 7 }[tab] + row] = 2;
        keys(DOWN, FIRE);
        check(waitScreen(5, 40), "categories");
        frames(4);
        // The categories form a 2 x 2 grid: tab % 2 is the column and tab / 2 the row. Tab 3 takes
        // RIGHT, then DOWN.
        if (tab % 2 == 1)
            keys(RIGHT);
        if (tab / 2 == 1)
            keys(DOWN);
        keys(FIRE);
        check(waitScreen(4, 40), "games");
        frames(4);
        for (int i = 0; i < row; i++)
            keys(DOWN);
        keys(FIRE);
        check(waitScreen(6, 40), "difficulty");
        frames(4);
        for (int i = 0; i < difficulty; i++)
            keys(DOWN);
        keys(FIRE);
        startGame();
        frames(4);
    }

    /** From the instructions (66) by 5 through the ready countdown to the chosen game's own screen (bonusIndex), whose id it returns. */
    public static int startGame() throws Exception
    {
        check(waitScreen(66, 300), "instructions");
        frames(10);
        fireUntilGone(66, 200);
        // highScores maps the chosen game's index to its screen id.
        int game = ((int[]) get("highScores"))[(Integer) get("bonusIndex")];
        // The game's screen shows for a frame before the ready countdown (8) too; boardShown ends the countdown.
        for (int i = 0; i < 150 && !(screen() == game && (Boolean) get("boardShown")); i++)
            frames(1);
        check(screen() == game && (Boolean) get("boardShown"), "game screen " + game);
        return game;
    }

    /** Presses 5 on screen id, again every 40 frames (a press while the screen is still coming in is dropped), until it goes or maxFrames pass. */
    public static void fireUntilGone(int id, int maxFrames) throws Exception
    {
        for (int i = 0; i < maxFrames && screen() == id; i++)
        {
            // Presses fall at frames 0, 40, 80 and so on; each keys() call adds 4 frames of its
            // own.
            if (i % 40 == 0)
                keys(FIRE);
            frames(1);
        }
    }

    private static void check(boolean ok, String what)
    {
        if (!ok)
            throw new AssertionError(what + " did not come");
    }

    /** MIDP key codes: the constants above, '0'..'9' = 48..57, '*' = 42, '#' = 35. */
    public static void press(int code)
    {
        game.getDisplayAccess().keyPressed(code);
    }

    public static void release(int code)
    {
        game.getDisplayAccess().keyReleased(code);
    }

    /** Each key: pressed for 2 frames, then released for 2 frames. */
    public static void keys(int... codes) throws Exception
    {
        for (int code : codes)
        {
            press(code);
            // The key is held 2 frames so that the game loop, polling once a frame, sees it.
            frames(2);
            release(code);
            frames(2);
        }
    }

    public static void frames(int n) throws InterruptedException
    {
        // The sleep is wall time, not tied to the game loop, so n frames are only approximate.
        Thread.sleep(n * FRAME);
    }

    /** A static field of the running game's GameCanvas (a class of MicroEmulator's MIDlet class loader). */
    public static Object get(String name) throws Exception
    {
        // GameCanvas is looked up through the MIDlet's class loader, the one the running game
        // uses.
        Field f = game.midlet.getClass().getClassLoader().loadClass("GameCanvas").getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    /** Sets a static field of the running game's GameCanvas (a test's set-up of a game state). */
    public static void set(String name, Object value) throws Exception
    {
        Field f = game.midlet.getClass().getClassLoader().loadClass("GameCanvas").getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    public static int screen() throws Exception
    {
        return ((Integer) get("screenId")).intValue();
    }

    /** Waits up to maxFrames for GameCanvas.screenId == id; tells whether it came. */
    public static boolean waitScreen(int id, int maxFrames) throws Exception
    {
        // The screen id is checked at most maxFrames + 1 times, about one frame apart.
        for (int i = 0; i < maxFrames && screen() != id; i++)
            frames(1);
        return screen() == id;
    }

    /** Record id of record store name (e.g. "BC4") as stored now; throws if the store or the record is missing. */
    public static byte[] record(String name, int id) throws Exception
    {
        // Passing false means a missing store throws instead of being created.
        RecordStore rs = RecordStore.openRecordStore(name, false);
        try
        {
            return rs.getRecord(id);
        }
        finally
        {
            // The store is closed even when getRecord throws, so that opens and closes stay
            // paired.
            rs.closeRecordStore();
        }
    }

    /** The 128x160 screen as last painted. */
    public static BufferedImage screenshot() throws Exception
    {
        Image img = DeviceImpl.getEmulatorContext().getDisplayComponent().getDisplayImage();
        int w = img.getWidth(), h = img.getHeight();
        int[] rgb = new int[w * h];
        img.getRGB(rgb, 0, w, 0, 0, w, h);
        BufferedImage b = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        b.setRGB(0, 0, w, h, rgb, 0, w);
        return b;
    }

    /** Writes the screen to target/screens/NAME.png, for looking at. */
    public static void screenshot(String name) throws Exception
    {
        File f = new File("target/screens/" + name + ".png");
        f.getParentFile().mkdirs();
        ImageIO.write(screenshot(), "png", f);
    }
}
