/*
 * Runs a MIDlet inside MicroEmulator's device without a display, for JUnit tests. The emulator is
 * set up once per JVM as its Headless launcher does it (default device, record stores in memory),
 * but its display component ignores repaint requests: the MIDlet starts as on a phone (startApp,
 * canvas current, canvas thread running), yet nothing is painted until the test asks for a frame.
 * Frames and keys run on the test's thread, so what the game throws there reaches the test; what
 * the emulator catches on its own threads is rethrown by sync().
 */
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import org.microemu.*;
import org.microemu.app.Common;
import org.microemu.app.ui.DisplayRepaintListener;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.*;
import org.microemu.device.j2se.*;
import org.microemu.log.Logger;
import org.microemu.log.LoggingEvent;
import org.microemu.util.MemoryRecordStoreManager;

public final class GameHarness {
    /** The game's screen is 128x128 (the default device's full-screen canvas is 176x220). */
    public static final int SIZE = 128;

    private static Common emulator;
    private static MIDlet midlet;
    private static Canvas canvas;
    private static Image screen;
    private static volatile Throwable failure;
    private static ClassLoader loader = GameHarness.class.getClassLoader();

    /**
     * Starts the MIDlet as the emulator's launcher does (Common.startMidlet: MIDlet context, record
     * store, startApp) and returns once its canvas is current. fresh == false: the game's classes
     * are the test's own, so tests read and reset statics directly. fresh == true: the game's
     * classes are loaded anew, statics as at a first launch, reachable through gameClass(name).
     */
    public static void start(String midletClass, boolean fresh) throws Exception {
        boot();
        failure = null;
        loader = fresh ? freshLoader(midletClass) : GameHarness.class.getClassLoader();
        Method start = Common.class.getDeclaredMethod("startMidlet", Class.class, MIDletAccess.class);
        start.setAccessible(true);
        start.invoke(emulator, gameClass(midletClass), MIDletBridge.getMIDletAccess());
        midlet = MIDletBridge.getCurrentMIDlet();
        if (midlet == null || !midlet.getClass().getName().equals(midletClass)) {
            throw new IllegalStateException("the emulator did not start " + midletClass, failure);
        }
        sync();
        canvas = (Canvas) Display.getDisplay(midlet).getCurrent();
        screen = Image.createImage(SIZE, SIZE);
    }

    /** A game class as the running MIDlet sees it. */
    public static Class<?> gameClass(String name) throws ClassNotFoundException {
        return Class.forName(name, true, loader);
    }

    /** Loads the classes in the MIDlet's class directory itself (child first), the rest from ours. */
    private static ClassLoader freshLoader(String midletClass) throws Exception {
        String file = midletClass.replace('.', '/') + ".class";
        String url = GameHarness.class.getClassLoader().getResource(file).toString();
        return new URLClassLoader(new URL[] {new URL(url.substring(0, url.length() - file.length()))},
                GameHarness.class.getClassLoader()) {
            protected synchronized Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                Class<?> c = findLoadedClass(name);
                if (c == null && findResource(name.replace('.', '/') + ".class") != null) c = findClass(name);
                return c != null ? c : super.loadClass(name, resolve);
            }
        };
    }

    /** Sets the emulator up on first use; Common keeps static state, so once per JVM. */
    private static void boot() {
        if (emulator != null) return;
        System.setProperty("java.awt.headless", "true");
        emulator = new Common(new EmulatorContext() {
            private final DisplayComponent display = new DisplayComponent() {
                public void addDisplayRepaintListener(DisplayRepaintListener l) { }
                public void removeDisplayRepaintListener(DisplayRepaintListener l) { }
                public MutableImage getDisplayImage() { return null; }
                public void repaintRequest(int x, int y, int w, int h) { } // the test paints frames
            };
            private final InputMethod input = new J2SEInputMethod();
            private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private final FontManager fonts = new J2SEFontManager();
            public DisplayComponent getDisplayComponent() { return display; }
            public InputMethod getDeviceInputMethod() { return input; }
            public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
            public FontManager getDeviceFontManager() { return fonts; }
            public InputStream getResourceAsStream(String name) {
                return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
            }
            public boolean platformRequest(String url) { return false; }
        });
        // The emulator only logs what startApp throws, and an exception in showNotify/hideNotify
        // ends the display's event thread; keep the first such error for sync() to rethrow.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> { e.printStackTrace(); fail(e); });
        Logger.addAppender(e -> fail(e.getLevel() != LoggingEvent.ERROR ? null
                : e.getThrowable() != null ? e.getThrowable() : new IllegalStateException(e.getMessage())));
        // --quiet: no emulator log on stdout (errors still arrive above); --rms memory as Headless.
        emulator.initParams(new ArrayList<String>(Arrays.asList("--quiet", "--rms", "memory")),
                new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                J2SEDevice.class);
        // The application properties (MIDlet-Version) from the game's manifest, as the launcher's
        // --propertiesjad would give them.
        try {
            Method load = Common.class.getDeclaredMethod("loadJadProperties", String.class);
            Field jad = Common.class.getDeclaredField("jad");
            load.setAccessible(true);
            jad.setAccessible(true);
            jad.set(emulator, load.invoke(null, new File("target/classes/META-INF/MANIFEST.MF").toURI().toString()));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static void fail(Throwable t) { if (failure == null) failure = t; }

    /** Waits until the display's event thread has run all queued events; rethrows a kept error. */
    public static void sync() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        Display.getDisplay(midlet).callSerially(done::countDown);
        for (int i = 0; i < 100 && failure == null && !done.await(50, TimeUnit.MILLISECONDS); i++) { }
        fail(done.getCount() == 0 ? null : new IllegalStateException("the display's event thread is stuck"));
        Throwable t = failure;
        failure = null;
        if (t != null) throw new IllegalStateException("the emulator caught: " + t, t);
    }

    public static Canvas canvas() { return canvas; }

    /** Paints one frame into the 128x128 screen image (fresh Graphics each time) and returns it. */
    public static Image frame() throws Exception {
        call("paint", Graphics.class, screen.getGraphics());
        return screen;
    }

    /** Paints n frames 83 ms apart, the pace of the game's loop (the game reads the clock). */
    public static void frames(int n) throws Exception {
        for (int i = 0; i < n; i++) {
            long t = System.currentTimeMillis();
            frame();
            Thread.sleep(Math.max(0L, 83L - (System.currentTimeMillis() - t)));
        }
    }

    public static void press(int keyCode) throws Exception { call("keyPressed", int.class, keyCode); }
    public static void release(int keyCode) throws Exception { call("keyReleased", int.class, keyCode); }

    /** Colour of a pixel of the last frame, 0xAARRGGBB. */
    public static int pixel(int x, int y) {
        int[] argb = new int[1];
        screen.getRGB(argb, 0, 1, x, y, 1, 1);
        return argb[0];
    }

    /** Deletes every record store (they live in memory and survive restarts within the JVM). */
    public static void clearRecords() {
        boot();
        ((MemoryRecordStoreManager) emulator.getRecordStoreManager()).deleteStores();
    }

    /**
     * Destroys the MIDlet as the emulator does and waits for every thread inside a Canvas's run()
     * to end, so that an old canvas loop cannot reach a MIDlet started after this.
     */
    public static void stop() throws Exception {
        MIDletContext context = midlet == null ? null : MIDletBridge.getMIDletContext(midlet);
        if (context != null) { // null when the MIDlet has already ended itself
            context.getMIDletAccess().destroyApp(true);
        }
        midlet = null;
        canvas = null;
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            for (StackTraceElement e : t.getStackTrace()) {
                if (e.getMethodName().equals("run") && isCanvas(e.getClassName())) t.join(5000);
            }
        }
    }

    private static boolean isCanvas(String name) {
        try {
            return Canvas.class.isAssignableFrom(Class.forName(name, false, loader));
        } catch (ClassNotFoundException | LinkageError e) {
            return false;
        }
    }

    /** Calls a Canvas method that MIDP keeps protected; rethrows what the game threw. */
    private static void call(String name, Class<?> type, Object arg) throws Exception {
        Method m = Canvas.class.getDeclaredMethod(name, type);
        m.setAccessible(true);
        try {
            m.invoke(canvas, arg);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof Error) throw (Error) e.getCause();
            throw (Exception) e.getCause();
        }
    }
}
