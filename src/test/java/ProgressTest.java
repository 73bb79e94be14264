/*
 * Progress in the record store "ASP4": saved by the career entry and found again after a restart,
 * the byte layout of the record, and a record of another kind left alone.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;
import org.junit.Test;

public class ProgressTest extends JobTest {
    /** Job 10: progress saved on the way into the garage comes back after the MIDlet restarts. */
    @Test
    public void progressSurvivesRestart() throws Exception {
        toMainMenu();
        give();
        choose(MenuJobsTest.CAREER);
        until(24, 5, false);
        stopGame();
        set("money", 0);
        set("ownedCars", (byte) 0);
        toMainMenuKeepingRecords();
        assertEquals(123456, get("money"));
        assertEquals((byte) 5, get("ownedCars"));
        assertEquals((byte) 7, get("unlockedCars"));
        assertEquals((byte) 4, get("playerLevel"));
        assertEquals(2, GameCanvas.raceChoices[0]);
        assertEquals(true, get("metricUnits"));
        assertEquals(3, ((byte[][]) get("ownedPartMasks"))[2][3]);
        assertEquals("rank from the score", 15, get("playerRank"));
    }

    /** The record: 317 bytes, marker 27, name, options, flags, big-endian score/money/XP, cars, parts, bests. */
    @Test
    public void saveLayout() throws Exception {
        toMainMenu();
        give();
        choose(MenuJobsTest.CAREER);
        until(24, 5, false);
        byte[] saved = record();
        assertEquals(317, saved.length);
        assertEquals(27, saved[0]);
        assertEquals("name set", 1, saved[2]);
        assertEquals("Sam Row", new String(saved, 3, 7, "ISO-8859-1"));
        assertEquals("units", 1, saved[10]);
        assertEquals("music", 0, saved[11]);
        assertArrayEquals("car, track, event, bet", new byte[] {2, 1, 3, 2}, java.util.Arrays.copyOfRange(saved, 13, 17));
        assertEquals(600000, GarageJobsTest.readInt(saved, 38));
        assertEquals(123456, GarageJobsTest.readInt(saved, 42));
        assertEquals(17, GarageJobsTest.readInt(saved, 46));
        assertArrayEquals("level, unlocked, owned", new byte[] {4, 7, 5}, java.util.Arrays.copyOfRange(saved, 50, 53));
        assertEquals("equipped", 1, saved[53 + 2 * 8 + 3]);
        assertEquals("owned parts", 3, saved[85 + 2 * 8 + 3]);
        assertEquals("best of track 0 event 4", 4321, GarageJobsTest.readInt(saved, 117 + 4 * 4));
        assertEquals("medal of track 0 mode 4", 2, saved[189 + 4]);
        for (int i = 207; i < 317; i++) assertEquals("byte " + i, 0, saved[i]);
    }

    /** A record whose byte 0 is not 27 is not loaded; the loader's save then writes the game's record over it. */
    @Test
    public void foreignRecordLeftAlone() throws Exception {
        GameHarness.clearRecords();
        byte[] foreign = new byte[317];
        foreign[0] = 5;
        foreign[45] = 99;
        foreign[52] = 15;
        RecordStore rs = RecordStore.openRecordStore("ASP4", true);
        rs.addRecord(foreign, 0, foreign.length);
        rs.closeRecordStore();
        toMainMenuKeepingRecords();
        assertEquals(0, get("money"));
        assertEquals((byte) 1, get("ownedCars"));
        RecordStore store = RecordStore.openRecordStore("ASP4", false);
        assertEquals("one record", 1, store.getNumRecords());
        store.closeRecordStore();
        assertEquals(27, record()[0]);
    }

    /** Distinct values in every saved group. */
    static void give() throws Exception {
        set("money", 123456);
        set("totalScore", 600000);
        set("xp", 17);
        set("playerLevel", (byte) 4);
        set("unlockedCars", (byte) 7);
        set("ownedCars", (byte) 5);
        set("metricUnits", true);
        GameCanvas.raceChoices[0] = 2;
        GameCanvas.raceChoices[1] = 1;
        GameCanvas.raceChoices[2] = 3;
        GameCanvas.raceChoices[3] = 2;
        ((byte[][]) get("ownedPartMasks"))[2][3] = 3;
        ((byte[][]) get("equipLevels"))[2][3] = 1;
        ((int[]) get("bestScores"))[4] = 4321;
        ((byte[]) get("bestTiers"))[4] = 2;
    }
}
