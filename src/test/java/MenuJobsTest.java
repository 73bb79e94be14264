/*
 * The menu jobs, each through GloftNSR2 as the device starts it: start-up to the main menu,
 * options with erase and help, credits, the extra entry, quit.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.midlet.MIDlet;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class MenuJobsTest extends JobTest {
    static final int QUICK = 0, CAREER = 1, EXTRA = 2, OPTIONS = 3, CREDITS = 4, QUIT = 5;

    /** Job 1: splash on white, music question (Yes), loader, title, any key, main menu. */
    @Test
    public void startReachesMainMenu() throws Exception {
        GameHarness.clearRecords();
        start();
        GameHarness.frames(2);
        assertEquals(2, scene());
        assertEquals(0xffffffff, GameHarness.pixel(1, 1));
        until(14, 60, true);
        tap(DOWN);
        tap(FIRE);
        assertEquals("music Yes", 1, GameCanvas.musicSetting);
        assertEquals(12, scene());
        until(15, 40, false);
        GameHarness.frames(3);
        assertEquals("the title waits for a key", 15, scene());
        tap('7');
        until(16, 5, false);
        GameHarness.frames(2);
        int[] items = (int[]) get("mainMenuItems");
        tap(UP);
        assertEquals("UP wraps to the last row", items.length - 1, selected());
    }

    /** Job 5: music and units toggle, erase asks first (No keeps, Yes clears), help pages, back. */
    @Test
    public void optionsToggleEraseAndHelp() throws Exception {
        toMainMenu();
        choose(OPTIONS);
        assertEquals(19, scene());
        tap(FIRE);
        assertEquals("music on", 1, GameCanvas.musicSetting);
        tap(DOWN);
        boolean units = (Boolean) get("metricUnits");
        tap(FIRE);
        assertEquals("units toggled", !units, get("metricUnits"));
        set("money", 5000);
        tap(DOWN);
        tap(FIRE);
        assertEquals("erase asks", 17, scene());
        tap(FIRE);
        assertEquals("No returns to options", 19, scene());
        assertEquals(5000, get("money"));
        tap(FIRE);
        tap(DOWN);
        tap(FIRE);
        GameHarness.frames(2);
        assertEquals("Yes erases and returns to options", 19, scene());
        assertEquals(0, get("money"));
        assertEquals("erase leaves music on", 1, GameCanvas.musicSetting);
        tap(DOWN);
        tap(FIRE);
        assertEquals("help", 20, scene());
        tap(RIGHT);
        assertEquals("next page", 1, selected());
        tap(LEFT);
        tap(LEFT);
        assertEquals("no wrap before page 0", 0, selected());
        tap(RSK);
        assertEquals(19, scene());
        tap(RSK);
        assertEquals(16, scene());
    }

    /** Job 6: the credits roll with the MIDlet-Version after text 168; RSK returns to the menu. */
    @Test
    public void creditsShowVersion() throws Exception {
        toMainMenu();
        choose(CREDITS);
        assertEquals(21, scene());
        for (int i = 0; i < 60 && (Integer) get("textId") < 168; i++) GameHarness.frame();
        assertEquals(168, get("textId"));
        String version = ((MIDlet) GloftNSR2.midlet).getAppProperty("MIDlet-Version");
        assertEquals("1.0.0", version);
        assertTrue((String) get("creditsText"), ((String) get("creditsText")).endsWith(version));
        tap(RSK);
        assertEquals(16, scene());
    }

    /** Job 7: the extra entry hands the screen to UiHelper, then the game reloads to the main menu. */
    @Test
    public void extraEntryAndBack() throws Exception {
        toMainMenu();
        assertTrue("the marker shows before first use", GameCanvas.extraItemNew);
        choose(EXTRA);
        until(6, 10, false);
        GameHarness.frames(2);
        assertEquals("UiHelper keeps the screen", 6, scene());
        tap(FIRE);
        until(16, 40, false);
        assertFalse("the marker is gone", GameCanvas.extraItemNew);
        assertEquals("saved as gone", 0, record()[12]);
    }

    /** Job 9: quit asks first (No stays), Yes ends the loop and the MIDlet. */
    @Test
    public void quitEndsMidlet() throws Exception {
        toMainMenu();
        choose(QUIT);
        assertEquals(17, scene());
        tap(RSK);
        assertEquals("RSK is No", 16, scene());
        choose(QUIT);
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        tap(DOWN);
        tap(FIRE);
        assertEquals(-1, scene());
        for (int i = 0; i < 50 && MIDletBridge.getMIDletContext(midlet) != null; i++) Thread.sleep(20);
        assertNull("destroyed", MIDletBridge.getMIDletContext(midlet));
    }
}
