/*
 * Runs WebClient inside MicroEmulator's headless device in this JVM and acts on it as the tests'
 * user. start builds the emulator context and points the record stores and the JSR-75 root at test
 * folders. It then waits until WebClient is the current displayable. stop tears all this down so
 * the next start begins afresh. Key, pointer and command helpers act through DisplayAccess and
 * then call sync, which waits for the event thread to run everything queued. The Watch handler
 * records a death of the event thread, so waits fail at once instead of running to their timeout.
 */
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.launcher.Launcher;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.app.util.FileRecordStoreManager;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.ui.CommandUI;
import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.ImplementationUnloadable;
import org.microemu.microedition.io.ConnectorDelegate;

/**
 * Runs WebClient in MicroEmulator's headless device, in-process (what org.microemu.app.Headless does, with
 * RMS and the JSR-75 root in folders of the test), and drives it as a user: keys, pointer, commands.
 */
final class Phone {
    interface Condition {
        /**
         * waitFor polls this check. An exception counts as not yet and becomes the cause if the
         * wait times out.
         */
        boolean ok() throws Exception;
    }

    /**
     * The implementation registered for file: connections, with the test folder as its root.
     */
    static final String FILE_SYSTEM = "org.microemu.cldc.file.FileSystem";
    private static final String DEVICE = "org/microemu/device/default/device.xml";
    private static Common common;
    private static DisplayComponent screen;
    /**
     * Written by Watch on the dying thread and read by the test thread, hence volatile.
     */
    private static volatile Throwable death;

    /** Starts WebClient; rms holds the record stores, files (if not null) is the JSR-75 root. */
    static void start(File rms, File files, String... extraArgs) {
        // Any earlier instance is stopped first, so start can run again within one test.
        stop();
        System.setProperty("java.awt.headless", "true");
        // death is cleared and the handler is in place before the emulator starts its threads.
        watch();
        final J2SEInputMethod im = new J2SEInputMethod();
        common = new Common(new EmulatorContext() {
            // The display component is also kept in the static screen, which screen() reads pixels
            // from.
            private final DisplayComponent component = screen = new NoUiDisplayComponent();
            private final DeviceDisplay display = new J2SEDeviceDisplay(this);
            private final FontManager fonts = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() { return component; }
            public InputMethod getDeviceInputMethod() { return im; }
            public DeviceDisplay getDeviceDisplay() { return display; }
            public FontManager getDeviceFontManager() { return fonts; }
            // Resources are looked up on the class path of WebClient.
            public InputStream getResourceAsStream(String name) { return WebClient.class.getResourceAsStream(name); }
            public boolean platformRequest(String url) { return false; }
        });
        final File dir = rms;
        common.setRecordStoreManager(new FileRecordStoreManager() {
            // Record stores go into rms, so each test starts with empty stores.
            protected File getSuiteFolder() { return dir; }
        });
        if (files != null) {
            Map<String, String> p = new HashMap<String, String>();
            // fsRoot ends with a separator so root names such as "c" join it directly.
            p.put("fsRoot", files.getAbsolutePath() + File.separator);
            // Without files no file-system implementation is registered, and extraArgs can name
            // another one instead.
            common.registerImplementation(FILE_SYSTEM, p, true);
        }
        // --usesystemclassloader loads WebClient from the test class path. Extra arguments go
        // before the MIDlet class name, which is added last.
        List<String> args = new ArrayList<String>(Arrays.asList("--device", DEVICE, "--usesystemclassloader"));
        args.addAll(Arrays.asList(extraArgs));
        args.add("WebClient");
        common.initParams(args, new DeviceEntry("Default device", null, DEVICE, true, false), J2SEDevice.class);
        common.initMIDlet(true);
        // start returns only once WebClient shows, or fails after 10 seconds.
        started();
    }

    /** Destroys WebClient and starts a new instance in the same emulator; the record stores stay. */
    static void restart() {
        common.initMIDlet(true);
        started();
    }

    static void stop() {
        try {
            MIDletAccess ma = MIDletBridge.getMIDletAccess();
            if (ma != null) {
                // Errors while destroying the MIDlet are ignored, so stop works when nothing runs
                // or the MIDlet is already gone.
                ma.destroyApp(true);
            }
        } catch (Exception e) {
        }
        if (DeviceFactory.getDevice() != null) {
            InputMethod im = DeviceFactory.getDevice().getInputMethod();
            // The input method is disposed and its key-release timer cancelled by reflection, as
            // the comment says; failures there are ignored.
            im.dispose();
            try { // MicroEmulator never stops this timer thread
                Field f = J2SEInputMethod.class.getDeclaredField("keyReleasedDelayTimer");
                f.setAccessible(true);
                ((java.util.Timer) f.get(im)).cancel();
            } catch (Exception e) {
            }
        }
        // The file: implementation is unregistered so the next start can register another root, or
        // none.
        ConnectorDelegate file = ImplFactory.getCGFImplementation("file:");
        if (file instanceof ImplementationUnloadable) {
            ((ImplementationUnloadable) file).unregisterImplementation();
        }
        // A later restart without start fails here, since common is null.
        common = null;
    }

    static AppController app() {
        return WebClient.app;
    }

    static Displayable current() {
        MIDletAccess ma = MIDletBridge.getMIDletAccess();
        DisplayAccess da = ma == null ? null : ma.getDisplayAccess();
        return da == null ? null : da.getCurrent();
    }

    static boolean destroyed() {
        return MIDletBridge.getCurrentMIDlet() instanceof Launcher;
    }

    static void waitFor(String what, Condition c) {
        // The wait has a 10-second limit, and the check is polled every 10 milliseconds.
        long end = System.currentTimeMillis() + 10000;
        Throwable last = null;
        while (true) {
            try {
                if (c.ok()) {
                    // On success the method syncs, so events caused by the awaited change are
                    // handled before returning.
                    sync();
                    return;
                }
            } catch (Exception e) {
                last = e;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what, last);
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits until the event queue ran what was queued so far (keys, commands, paints). */
    static void sync() {
        // Two empty runnables are queued one after the other, so events queued while the first was
        // waiting are handled too.
        for (int i = 0; i < 2; i++) {
            onEventThread(new Runnable() { public void run() { } });
        }
    }

    static void onEventThread(final Runnable r) {
        final CountDownLatch done = new CountDownLatch(1);
        final Throwable[] err = new Throwable[1];
        // The work is queued with callSerially, so it runs on the event thread in order after
        // earlier events.
        MIDletBridge.getMIDletAccess().getDisplayAccess().getDisplay().callSerially(new Runnable() {
            public void run() {
                try {
                    r.run();
                } catch (Throwable t) {
                    // The throwable is handed back and rethrown on the test thread, so the event
                    // thread keeps running.
                    err[0] = t;
                } finally {
                    done.countDown();
                }
            }
        });
        try {
            // The wait runs in 20-millisecond steps for up to 10 seconds. It ends early with an
            // error once Watch has seen the event thread die.
            for (long end = System.currentTimeMillis() + 10000; !done.await(20, TimeUnit.MILLISECONDS);) {
                if (death != null || System.currentTimeMillis() > end) {
                    throw new AssertionError("event-thread dead or busy", death);
                }
            }
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        if (err[0] != null) {
            throw new AssertionError(err[0]);
        }
    }

    /** The pixels of the phone's screen as last painted, row by row. */
    static int[] screen() {
        // sync first, so paints still queued are on the image before it is read.
        sync();
        Image image = screen.getDisplayImage();
        int[] rgb = new int[image.getWidth() * image.getHeight()];
        // The scan length equals the width, so pixel (x, y) is at index y * width + x.
        image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        return rgb;
    }

    /** Press and release of a key as the phone sends it: '0'..'9', '*', '#', -1..-4 arrows, -5 fire, -6/-7 soft keys. */
    static void key(int code) {
        press(code);
        sync();
    }

    /** A key press and release, without waiting for the MIDlet to handle it. */
    static void press(int code) {
        DisplayAccess da = MIDletBridge.getMIDletAccess().getDisplayAccess();
        // The key is released straight after the press, so the MIDlet sees no held key.
        da.keyPressed(code);
        da.keyReleased(code);
    }

    /** A field the test reads for lack of an accessor; target is the object, or the class for a static field. */
    static Object field(Object target, String name) {
        try {
            // A Class target means a static field, which is read with a null receiver.
            Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass();
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(target instanceof Class ? null : target);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        // Events that came due during the sleep are run before returning.
        sync();
    }

    static void keys(int... codes) {
        for (int code : codes) {
            key(code);
        }
    }

    static void tap(int x, int y) {
        DisplayAccess da = MIDletBridge.getMIDletAccess().getDisplayAccess();
        da.pointerPressed(x, y);
        da.pointerReleased(x, y);
        sync();
    }

    static void drag(int x, int y, int toX, int toY) {
        DisplayAccess da = MIDletBridge.getMIDletAccess().getDisplayAccess();
        da.pointerPressed(x, y);
        sync();
        // One drag event goes to the midpoint. For example, drag(50, 150, 50, 60) sends (50, 105)
        // and then (50, 60), with a sync after each event.
        da.pointerDragged((x + toX) / 2, (y + toY) / 2);
        sync();
        da.pointerDragged(toX, toY);
        sync();
        da.pointerReleased(toX, toY);
        sync();
    }

    /** Fires the command with this label on the current screen (TextBox, List, Alert). */
    static void command(String label) {
        final DisplayAccess da = MIDletBridge.getMIDletAccess().getDisplayAccess();
        // The current screen's commands are searched by label, and the first match is fired.
        Vector ui = da.getCurrentUI().getCommandsUI();
        for (int i = 0; i < ui.size(); i++) {
            final Command c = ((CommandUI) ui.elementAt(i)).getCommand();
            if (label.equals(c.getLabel())) {
                command(c);
                return;
            }
        }
        throw new AssertionError("no command " + label + " on " + current());
    }

    static void command(final Command c) {
        final DisplayAccess da = MIDletBridge.getMIDletAccess().getDisplayAccess();
        final Displayable d = da.getCurrent();
        // commandAction runs on the event thread with the displayable that was current when the
        // call was made.
        onEventThread(new Runnable() { public void run() { da.commandAction(c, d); } });
        sync();
    }

    private static synchronized void watch() {
        death = null;
        // The handler is installed once per JVM; later starts only clear death.
        if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof Watch)) {
            Thread.setDefaultUncaughtExceptionHandler(new Watch());
        }
    }

    private static final class Watch implements Thread.UncaughtExceptionHandler {
        public void uncaughtException(Thread t, Throwable e) {
            // Only a death of the event thread is recorded. Every uncaught exception is printed.
            if ("event-thread".equals(t.getName())) {
                death = e;
            }
            e.printStackTrace();
        }
    }

    private static void started() {
        waitFor("WebClient showing", new Condition() {
            // Ready means the app exists and its controller is the current displayable.
            public boolean ok() { return WebClient.app != null && current() == WebClient.app; }
        });
    }
}
