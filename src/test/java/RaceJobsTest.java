/*
 * The race jobs through the menus: quick race to its results, a career duel with its bet to the
 * results and the car it unlocks, the pause menu, hide and show; then the reward rule of each mode.
 * The quick race is driven to its end; the other races are ended by the game's own cheat key '9'
 * (it sets a winning state for the mode).
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class RaceJobsTest extends JobTest {
    /**
     * Job 2: quick race, loading, countdown, the race as driven (steering, rivals, laps), won on
     * places, results with the money won, track select.
     */
    @Test
    public void quickRaceToResults() throws Exception {
        toMainMenu();
        int[][] events = ((int[][][]) get("trackEvents"))[0];
        for (int e = 1; e < events.length; e++) events[e][2] = 1; // level 0 then draws event 0: mode 0, by places
        choose(MenuJobsTest.QUICK);
        raceSoon();
        assertEquals("race on places", 0, GameCanvas.gameMode);
        RacerKart p = GameCanvas.player, rival = GameCanvas.ghost;
        long start = pos(p), rivalStart = pos(rival);
        int lateral = p.lateralPos;
        hold(RIGHT, 6);
        assertTrue("steered right", p.lateralPos > lateral);
        lateral = p.lateralPos;
        hold(LEFT, 6);
        assertTrue("steered left", p.lateralPos < lateral);
        assertTrue("player drives on", pos(p) > start);
        assertTrue("rival drives on", pos(rival) > rivalStart);
        // Overtaking: each rival put behind the player is passed, and the next one ahead comes up.
        for (int i = 0; i < 10 && GameCanvas.racePlace > 0; i++) {
            rival.followLeader(p, -2048);
            GameHarness.frames(1);
        }
        assertEquals("first", 0, GameCanvas.racePlace);
        int laps = GameCanvas.lapCount;
        for (int lap = 1; lap <= laps; lap++) {
            p.lap = lap; // near the end of each lap
            p.segment = GameCanvas.segmentCount - 2;
            for (int i = 0; i < 20 && p.lap == lap; i++) GameHarness.frames(1);
            assertEquals("lap counted", lap + 1, p.lap);
            GameHarness.frames(1); // the next race frame reads the lap count
            assertEquals("race over after the last lap", lap == laps, (Boolean) get("raceOver"));
        }
        until(40, 150, false);
        assertEquals("won first", 0, GameCanvas.racePlace);
        until(36, 60, false);
        assertEquals("bonus banked", GameCanvas.bonus, get("money"));
        assertTrue(GameCanvas.bonus >= ((byte[][][]) get("rewardTable"))[0][0][1] * 1000);
        assertEquals("gold", 1, ((byte[]) get("bestTiers"))[0]);
        leaveResults();
        assertEquals(27, scene());
    }

    static long pos(RacerKart r) {
        return ((long) r.lap * GameCanvas.segmentCount + r.segment) * 1024 + r.segProgress;
    }

    static void hold(int key, int frames) throws Exception {
        GameHarness.press(key);
        GameHarness.frames(frames);
        GameHarness.release(key);
    }

    /** Job 3: garage, track 0, event 5 (duel), stake 20000, race won: money, medal, XP, car 1 unlocked. */
    @Test
    public void careerDuelWithBet() throws Exception {
        GarageJobsTest.toGarage();
        set("cheatsEnabled", true);
        choose(2);
        assertEquals(27, scene());
        tap(FIRE);
        assertEquals(28, scene());
        taps(DOWN, 5);
        tap(FIRE);
        assertEquals("bet box", 35, scene());
        tap(DOWN);
        tap(FIRE);
        race();
        assertEquals("duel", 5, GameCanvas.gameMode);
        tap('9');
        until(36, 120, false);
        assertEquals("stake + cheat bonus", 20000 + 20000, get("money"));
        assertEquals("gold", 1, ((byte[]) get("bestTiers"))[5]);
        leaveResults();
        assertEquals(27, scene());
        assertEquals("car 1 unlocked", (byte) 3, get("unlockedCars"));
        assertTrue("levelled up", (Byte) get("playerLevel") > 0);
    }

    /** Job 8: LSK pauses; resume, options and back, restart reloads, quit reaches the main menu. */
    @Test
    public void pauseResumeOptionsRestartQuit() throws Exception {
        toMainMenu();
        choose(MenuJobsTest.QUICK);
        raceSoon();
        tap(LSK);
        assertEquals("paused", 42, scene());
        tap(FIRE);
        until(47, 3, false);
        tap(LSK);
        choose(0, 2);
        assertEquals("options", 43, scene());
        tap(RSK);
        assertEquals(42, scene());
        choose(0, 1);
        assertEquals("restart asks", 44, scene());
        tap(DOWN);
        tap(FIRE);
        assertEquals("restart reloads", 39, scene());
        raceSoon();
        tap(LSK);
        choose(0, 3);
        assertEquals("quit asks", 44, scene());
        tap(DOWN);
        tap(FIRE);
        until(16, 40, false);
    }

    /** Job 11: hidden, the canvas stops painting and music stops; shown again, the race is paused. */
    @Test
    public void hideAndShowPausesRace() throws Exception {
        toMainMenu();
        choose(MenuJobsTest.QUICK);
        raceSoon();
        Display display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
        display.setCurrent(new Form("call"));
        // The display change reaches hideNotify through the emulator's event queue.
        for (int i = 0; i < 20 && !(Boolean) get("isHidden"); i++) {
            GameHarness.sync();
        }
        assertTrue("hidden", (Boolean) get("isHidden"));
        int frame = GameCanvas.frameCounter;
        GameHarness.frames(3);
        assertEquals("no frames while hidden", frame, GameCanvas.frameCounter);
        display.setCurrent(GameHarness.canvas());
        GameHarness.sync();
        GameHarness.frames(2);
        assertEquals("paused on return", 42, scene());
        tap(FIRE);
        until(47, 3, false);
    }

    /** A gearbox part (component 1, the 0-60 time) fitted in the garage raises the race grip over the stock grip the rival keeps, even with the garage's weights gone, as after a restart. */
    @Test
    public void fittedPartReachesRaceGrip() throws Exception {
        GarageJobsTest.toGarage();
        set("money", 2000);
        GarageJobsTest.fits(0, 2, 3);
        choose(GarageJobsTest.TUNING);
        taps(RIGHT, 2);
        tap(FIRE);
        tap(DOWN);
        tap(FIRE);
        tap(FIRE);
        assertEquals("part 1 fitted", 1, ((byte[][]) get("equipLevels"))[0][2]);
        tap(RSK);
        choose(2);
        tap(FIRE);
        tap(FIRE);
        Arrays.fill((int[]) get("equippedPartWeights"), 0);
        race();
        int stock = GameCanvas.ghost.grip, weight = ((int[]) get("equippedPartWeights"))[1];
        assertTrue(stock > 0 && weight > 0 && GameCanvas.player.grip > stock);
        assertEquals(stock * stock / (stock + (stock * -weight >> 12)), GameCanvas.player.grip);
    }

    /** Revs build while UP is held and fall when it is let go; revs inside 1280..1536 at GO add a quarter charge, over-revving does not. */
    @Test
    public void startBoostFromRevsAtGo() throws Exception {
        toMainMenu();
        choose(MenuJobsTest.QUICK);
        until(39, 40, false);
        for (int i = 0; i < 40 && (Byte) get("sceneStep") < 26; i++) GameHarness.frames(1);
        tap(FIRE);
        until(50, 3, false);
        RacerKart p = GameCanvas.player;
        int redline = p.engineSpecs[1];
        GameHarness.press(UP);
        GameHarness.frames(10);
        assertTrue("revs built", p.rpm > redline);
        GameHarness.release(UP);
        GameHarness.frames(4);
        assertTrue("revs fell", p.rpm < redline);
        for (int revs : new int[] {redline * 150 / 100, redline}) {
            GameCanvas.currentScene = 50;
            set("cutsceneTime", 15600);
            GameCanvas.boostCharge = GameCanvas.progressMax / 4;
            p.rpm = revs;
            GameHarness.frames(1);
            assertEquals(47, scene());
            assertEquals("boost at " + revs, GameCanvas.progressMax / (revs == redline ? 2 : 4), GameCanvas.boostCharge);
        }
    }

    /** Rewards of a won race per mode (track 0): money, pending XP and medal; a lost duel takes the stake. */
    @Test
    public void resultsPerMode() throws Exception {
        toMainMenu();
        set("cheatsEnabled", true);
        choose(MenuJobsTest.QUICK);
        raceSoon();
        byte[][][] table = (byte[][][]) get("rewardTable");
        for (int mode = 0; mode < 6; mode++) {
            settle(mode, 0, 1);
            int place = mode == 1 || mode == 4 || mode == 5 ? 0 : GameCanvas.racePlace;
            int money = 20000 + (mode == 5 ? 20000 : table[mode][mode == 4 ? 0 : place][1] * 1000);
            assertEquals("mode " + mode + " won", 40, scene());
            assertEquals("mode " + mode + " money", money, get("money"));
            assertEquals("mode " + mode + " XP", (int) table[mode][mode == 4 || mode == 5 ? 0 : place][0], get("xpPending"));
            assertEquals("mode " + mode + " medal", place + 1, ((byte[]) get("bestTiers"))[mode]);
        }
        settle(5, 1, 2);
        assertEquals("duel lost", 45, scene());
        assertEquals("stake 50000 taken from 30000, floored", 0, get("money"));
    }

    /** Ends the race in a mode through the cheat key and settles it at once (no 5 s wait). */
    static void settle(int mode, int place, int stake) throws Exception {
        GameCanvas.currentScene = 47;
        GameCanvas.gameMode = mode;
        GameCanvas.raceChoices[1] = 0;
        GameCanvas.raceChoices[2] = (byte) mode;
        GameCanvas.raceChoices[3] = (byte) stake;
        set("money", mode == 5 && place > 0 ? 30000 : 0);
        set("bestTiers", new byte[18]);
        set("settleTime", 0L);
        GameCanvas.player.lap = 0;
        tap('9');
        if (place > 0) GameCanvas.racePlace = place;
        GameCanvas.player.rpm = 0;
        set("settleTime", 20001L);
        for (int i = 0; i < 3 && scene() == 47; i++) GameHarness.frames(1);
    }

    /** From loading (scene 39 on its way) through the key prompt and the countdown into the race. */
    static void race() throws Exception {
        until(39, 40, false);
        for (int i = 0; i < 40 && (Byte) get("sceneStep") < 26; i++) GameHarness.frames(1);
        tap(FIRE);
        until(47, 60, false);
    }

    /** The same with the camera swoop before the countdown cut short. */
    static void raceSoon() throws Exception {
        until(39, 40, false);
        for (int i = 0; i < 40 && (Byte) get("sceneStep") < 26; i++) GameHarness.frames(1);
        tap(FIRE);
        until(50, 3, false);
        set("cutsceneTime", 13000);
        until(47, 60, false);
    }

    /** Rows, XP count and notices: FIRE now and then until the results screen is left. */
    static void leaveResults() throws Exception {
        for (int i = 0; i < 60 && scene() == 36; i++) {
            for (int k = 0; k < 20; k++) GameHarness.frame();
            GameHarness.frames(2);
            tap(FIRE);
        }
        GameHarness.frames(2);
    }
}
