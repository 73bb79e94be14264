/*
 * The garage shop through the career entry: buying a car and a part, the no-money box, and the
 * part that is charged and marked when the list skips parts that do not fit.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class GarageJobsTest extends JobTest {
    static final int CARS = 0, TUNING = 1;

    /** Job 4: buy car 1 (box, Yes), pick it; buy part 1 of category 2 and fit it; both saved. */
    @Test
    public void buyCarAndPart() throws Exception {
        toGarage();
        set("unlockedCars", (byte) 3);
        set("money", 20000);
        choose(CARS);
        assertEquals(29, scene());
        tap(RIGHT);
        tap(FIRE);
        assertEquals("purchase box", 66, step());
        tap(FIRE);
        assertEquals("car 1 owned", (byte) 3, get("ownedCars"));
        assertEquals(20000 - 15000, get("money"));
        tap(FIRE);
        assertEquals("picked", 1, GameCanvas.raceChoices[0]);
        assertEquals(24, scene());
        fits(1, 2, 3);
        choose(TUNING);
        assertEquals(30, scene());
        taps(RIGHT, 2);
        tap(FIRE);
        assertEquals(31, scene());
        tap(DOWN);
        tap(FIRE);
        assertEquals("purchase box", 66, step());
        tap(FIRE);
        assertEquals(30, scene());
        assertEquals(5000 - 2000, get("money"));
        assertEquals("part 1 owned", 3, ((byte[][]) get("ownedPartMasks"))[1][2]);
        assertEquals("part 1 fitted", 1, ((byte[][]) get("equipLevels"))[1][2]);
        byte[] saved = record();
        assertEquals(3000, readInt(saved, 42));
        assertEquals(3, saved[52]);
        assertEquals(1, saved[53 + 8 + 2]);
        assertEquals(3, saved[85 + 8 + 2]);
    }

    /** Too little money: the box shows for 1.5 s (or until FIRE) for a car and a part, nothing is bought. */
    @Test
    public void noMoneyBox() throws Exception {
        toGarage();
        set("unlockedCars", (byte) 3);
        set("money", 1000);
        choose(CARS);
        tap(RIGHT);
        tap(FIRE);
        assertEquals("no-money box", 6, step());
        GameHarness.frames(20);
        assertEquals("closes by itself", 0, step());
        assertEquals((byte) 1, get("ownedCars"));
        tap(RSK);
        fits(0, 2, 3);
        choose(TUNING);
        taps(RIGHT, 2);
        tap(FIRE);
        tap(DOWN);
        tap(FIRE);
        assertEquals("no-money box", 6, step());
        tap(FIRE);
        assertEquals("FIRE closes it", 0, step());
        assertEquals(1000, get("money"));
        assertEquals(1, ((byte[][]) get("ownedPartMasks"))[0][2]);
    }

    /** Part 1 of category 2 does not fit: the list's second row is part 2, previewed, charged, marked and fitted. */
    @Test
    public void listSkippingPartsBuysTheListedPart() throws Exception {
        toGarage();
        set("money", 20000);
        set("playerRank", 21);
        fits(0, 2, 5);
        choose(TUNING);
        taps(RIGHT, 2);
        tap(FIRE);
        tap(DOWN);
        assertEquals("preview", 2, ((byte[]) get("equipSlots"))[2]);
        tap(FIRE);
        tap(FIRE);
        assertEquals(20000 - 6000, get("money"));
        assertEquals("part 2 owned", 5, ((byte[][]) get("ownedPartMasks"))[0][2]);
        assertEquals("part 2 fitted", 2, ((byte[][]) get("equipLevels"))[0][2]);
    }

    static void toGarage() throws Exception {
        toMainMenu();
        choose(MenuJobsTest.CAREER);
        until(24, 5, false);
        GameHarness.frames(1);
    }

    static int step() throws Exception { return (Byte) get("sceneStep"); }

    /** Sets which parts of a category fit a car (the packs fit part 0 only). */
    static void fits(int car, int category, int mask) throws Exception {
        ((int[][]) get("partFitMasks"))[car][category] = mask;
    }

    static int readInt(byte[] b, int at) {
        return (b[at] & 255) << 24 | (b[at + 1] & 255) << 16 | (b[at + 2] & 255) << 8 | b[at + 3] & 255;
    }
}
