/*
 * Shared steps of the job tests: start GloftNSR2 as the device does, drive frames and keys through
 * the canvas, reach a scene, read and set the canvas's static fields.
 */
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import javax.microedition.rms.RecordStore;
import org.junit.After;

public abstract class JobTest {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LSK = -6, RSK = -7;

    /** Starts the MIDlet with the test's own classes; GloftNSR2 keeps its canvas, so it is dropped first. */
    static void start() throws Exception {
        GloftNSR2.canvas = null;
        GameHarness.start("GloftNSR2", false);
    }

    /** No record, start, splash (its 3 s wait cut short), music question answered No, loader, title, main menu. */
    static void toMainMenu() throws Exception {
        GameHarness.clearRecords();
        toMainMenuKeepingRecords();
    }

    static void toMainMenuKeepingRecords() throws Exception {
        start();
        until(14, 60, true);
        tap(FIRE);
        until(15, 60, false);
        tap(FIRE);
        until(16, 10, false);
    }

    @After
    public void stopGame() throws Exception {
        GameHarness.stop();
        GloftNSR2.canvas = null;
    }

    static int scene() { return GameCanvas.currentScene; }

    /** Paints frames until the scene is reached; skip cuts the splash wait short. */
    static void until(int scene, int max, boolean skip) throws Exception {
        for (int i = 0; i < max && scene() != scene; i++) {
            if (skip && scene() == 2) set("splashTime", (Long) get("splashTime") - 3000L);
            GameHarness.frames(1);
        }
        assertEquals("scene", scene, scene());
    }

    /** Press, a frame, release, a frame to act and one for the scene it entered (menus count frames, not time). */
    static void tap(int key) throws Exception {
        GameHarness.press(key);
        GameHarness.frame();
        GameHarness.release(key);
        GameHarness.frame();
        GameHarness.frame();
    }

    static void taps(int key, int n) throws Exception {
        for (int i = 0; i < n; i++) tap(key);
    }

    /** The cursor of the current menu level. */
    static int selected() throws Exception {
        return cursor((Integer) get("activeMenu"));
    }

    static int cursor(int level) throws Exception {
        return ((int[]) get("selectedIndex"))[level];
    }

    /** Moves the cursor of the current menu level down to a row and confirms it. */
    static void choose(int row) throws Exception {
        choose((Integer) get("activeMenu"), row);
    }

    /** The same on a menu that keeps its cursor on a given level (the pause menu uses 0). */
    static void choose(int level, int row) throws Exception {
        for (int i = 0; i < 8 && cursor(level) != row; i++) tap(DOWN);
        assertEquals("cursor", row, cursor(level));
        tap(FIRE);
    }

    /** A static field of the canvas, private ones too. */
    static Field field(String name) throws Exception {
        Field f = GameCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    static Object get(String name) throws Exception { return field(name).get(null); }
    static void set(String name, Object value) throws Exception { field(name).set(null, value); }

    /** The one record of the store "ASP4", or null when there is none. */
    static byte[] record() throws Exception {
        String[] names = RecordStore.listRecordStores();
        if (names == null || !java.util.Arrays.asList(names).contains("ASP4")) return null;
        RecordStore rs = RecordStore.openRecordStore("ASP4", false);
        try {
            return rs.getNumRecords() == 0 ? null : rs.enumerateRecords(null, null, false).nextRecord();
        } finally {
            rs.closeRecordStore();
        }
    }
}
