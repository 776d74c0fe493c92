import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the MIDlet once per test JVM in MicroEmulator's window-less runtime and drives it like a
 * player. The system class loader is used, so tests see the same RandomSource statics as the game.
 * Keys go through the emulator's event queue, the same way a key typed in the window arrives.
 */
public final class GameHarness
{
    /** Longest wait for a single frame; the game loop runs one frame every 60 ms. */
    static final long FRAME_TIMEOUT = 5000L;

    private static boolean started;

    private GameHarness()
    {
    }

    /**
     * Starts BaseMidlet on the first call (240 x 320, record stores in memory) and waits for its
     * first frame; later calls do nothing and return false. MIDlet-Version comes from
     * src/main/jad/sudoku.jad with ${project.version} replaced by the project.version system
     * property that surefire sets.
     */
    static synchronized boolean start() throws Exception
    {
        if (started)
        {
            return false;
        }

        started = true;
        System.setProperty("java.awt.headless", "true");
        String jad = new String(Files.readAllBytes(new File(System.getProperty("basedir", "."), "src/main/jad/sudoku.jad").toPath()),
            StandardCharsets.UTF_8).replace("${project.version}", System.getProperty("project.version", "${project.version}"))
            .replace("${project.build.finalName}", "sudoku");
        File jadFile = File.createTempFile("sudoku", ".jad");
        jadFile.deleteOnExit();
        Files.write(jadFile.toPath(), jad.getBytes(StandardCharsets.UTF_8));
        // Returns once startApp has run; the game then runs on its own thread.
        Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "--resizableDevice", "240", "320",
            "--propertiesjad", jadFile.getPath(), "BaseMidlet"});
        waitFor(() -> BaseMidlet.instance != null && RandomSource.frameCounter > 0, 10000L);
        return true;
    }

    /**
     * Presses and releases each key in turn as a player would: the press stays held until a whole
     * frame has painted with it, then the release is sent and two more frames pass.
     */
    static void press(int... keys)
    {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();

        for (int key : keys)
        {
            long frame = RandomSource.frameCounter;
            display.keyPressed(key);
            // The frame after the press is queued paints after it, so frame + 2 means that paint is
            // done.
            waitFor(() -> RandomSource.frameCounter >= frame + 2L || RandomSource.screen == -1, FRAME_TIMEOUT);
            display.keyReleased(key);
            frames(2);
        }
    }

    /** What the window does when it is minimised: pauseApp on the MIDlet. */
    static void minimize()
    {
        MIDletBridge.getMIDletAccess().pauseApp();
    }

    /** What the window does when it is restored: startApp on the MIDlet. */
    static void restore() throws Exception
    {
        MIDletBridge.getMIDletAccess().startApp();
    }

    /** Waits until n more frames have run (or the game loop has ended). */
    static void frames(int n)
    {
        long target = RandomSource.frameCounter + n;
        waitFor(() -> RandomSource.frameCounter >= target || RandomSource.screen == -1, FRAME_TIMEOUT + n * 200L);
    }

    /** Polls the condition every 5 ms; fails with the game state after timeoutMillis. */
    static void waitFor(BooleanSupplier condition, long timeoutMillis)
    {
        long end = System.currentTimeMillis() + timeoutMillis;

        while (!condition.getAsBoolean())
        {
            if (System.currentTimeMillis() > end)
            {
                throw new AssertionError("timed out after " + timeoutMillis + " ms, " + state());
            }

            try
            {
                Thread.sleep(5L);
            }
            catch (InterruptedException e)
            {
                throw new AssertionError(e);
            }
        }
    }

    /** A one-line summary of the game state for failure messages. */
    static String state()
    {
        return "screen=" + RandomSource.screen + " currentMenu=" + RandomSource.currentMenu + " menuIndex="
            + RandomSource.menuIndex + " gameMode=" + RandomSource.gameMode + " frame=" + RandomSource.frameCounter;
    }

    /** The game's 735-byte "sudoku" record, or null while the store or its record does not exist. */
    static byte[] record() throws Exception
    {
        RecordStore store;

        try
        {
            store = RecordStore.openRecordStore("sudoku", false);
        }
        catch (RecordStoreNotFoundException e)
        {
            return null;
        }

        try
        {
            RecordEnumeration records = store.enumerateRecords(null, null, false);
            return records.hasNextElement() ? store.getRecord(records.nextRecordId()) : null;
        }
        finally
        {
            store.closeRecordStore();
        }
    }
}
