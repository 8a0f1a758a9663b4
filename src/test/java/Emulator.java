// Test harness: runs a MIDlet in MicroEmulator's Swing window inside the test JVM
// (needs an X display: xvfb-run -a mvn -B verify) on the project's device
// (device/device.xml) with in-memory record stores. The MIDlet's classes load in the
// test's class loader, so tests read their public statics. Statics and records last
// as long as the JVM; surefire forks one JVM per test class (pom.xml).
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;

public final class Emulator {
    private Emulator() {}

    /** Starts the MIDlet, waits until it shows a Canvas and returns it. options go to the emulator,
     *  e.g. "--propertiesjad", "app.jad" (a file). A second call in one JVM restarts the first
     *  call's MIDlet and options in the same window, keeping records and statics. */
    public static Canvas start(String midletClass, String... options) {
        if (java.awt.GraphicsEnvironment.isHeadless()) throw new AssertionError("no X display: use xvfb-run -a");
        // Read before stop(). A running emulator is restarted in place; otherwise one is launched.
        MicroEmulator running = MIDletBridge.getMicroEmulator();
        stop();
        // In-memory record stores and the system class loader, so the MIDlet's statics are the
        // ones the test reads.
        String[] args = {"--usesystemclassloader", "--device", "device/device.xml", "--rms", "memory"};
        String[] all = java.util.Arrays.copyOf(args, args.length + options.length + 1);
        System.arraycopy(options, 0, all, args.length, options.length);
        // The MIDlet class must come last, after every option.
        all[all.length - 1] = midletClass;
        // An array, since the lambda can only capture effectively final locals.
        Throwable[] failed = {null};
        Thread t = new Thread(() -> { // an emulator error dialog must not block the test
            try {
                if (running == null) org.microemu.app.Main.main(all);
                else ((org.microemu.app.Common) running).initMIDlet(true);
            } catch (Throwable e) { failed[0] = e; }
        }, "emulator-start");
        // Daemon, so a still-running emulator thread does not keep the JVM alive.
        t.setDaemon(true);
        t.start();
        // A failure also ends the wait, so a start error shows at once rather than after 30 s.
        await("a Canvas shows", () -> failed[0] != null || (canvas() != null && canvas().isShown()), 30000);
        if (failed[0] != null) throw new AssertionError("emulator failed", failed[0]);
        return canvas();
    }

    /** The Canvas the running MIDlet shows, or null. */
    public static Canvas canvas() {
        Displayable c = display() == null ? null : display().getCurrent();
        return c instanceof Canvas ? (Canvas) c : null;
    }

    /** Polls the condition until it holds (true) or ms pass (false). */
    public static boolean waitFor(BooleanSupplier condition, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (!condition.getAsBoolean()) {
            // The condition is checked at least once, even when ms is 0.
            if (System.currentTimeMillis() > end) return false;
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
        return true;
    }

    /** waitFor, failing the test on timeout. */
    public static void await(String what, BooleanSupplier condition, long ms) {
        if (!waitFor(condition, ms)) throw new AssertionError("timed out after " + ms + " ms waiting until " + what);
    }

    /** Presses and releases a raw key code as the keypad does; returns once both are handled. */
    public static void press(int rawKey) {
        DisplayAccess d = display();
        if (d == null) throw new IllegalStateException("no MIDlet running");
        d.keyPressed(rawKey);
        d.keyReleased(rawKey);
        CountDownLatch done = new CountDownLatch(1);
        // callSerially runs on the event thread after the events already queued, so the latch
        // opens only once both key events are handled.
        d.getDisplay().callSerially(done::countDown);
        try {
            if (!done.await(10, TimeUnit.SECONDS)) throw new AssertionError("MIDlet event thread is stuck");
        } catch (InterruptedException e) { throw new RuntimeException(e); }
    }

    /** Deletes all record stores. */
    public static void clearRecords() { MIDletBridge.getRecordStoreManager().deleteStores(); }

    /** Ends the running MIDlet (destroyApp(true)); the emulator's launcher shows. */
    public static void stop() { if (display() != null) MIDletBridge.notifyDestroyed(); }

    private static DisplayAccess display() {
        // read each once: they turn null for a moment while a MIDlet restarts
        org.microemu.MIDletAccess access = MIDletBridge.getMIDletAccess();
        org.microemu.MIDletContext context = MIDletBridge.getMIDletContext();
        // The launcher counts as no MIDlet.
        return access == null || context == null || context.isLauncher() ? null : access.getDisplayAccess();
    }
}
