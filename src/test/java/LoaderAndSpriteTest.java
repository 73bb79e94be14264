/*
 * Rules of the loader (Assets) and the image class (Sprite) on the shipped packs, with the font and layer 0 the game's
 * start-up loaded (up to the title; its canvas thread only asks for repaints, so nothing else uses Assets meanwhile).
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class LoaderAndSpriteTest {
    @BeforeClass
    public static void toTitle() throws Exception {
        GameHarness.clearRecords();
        JobTest.start();
        JobTest.until(14, 60, true);
    }

    @AfterClass
    public static void stopGame() throws Exception {
        GameHarness.stop();
        GloftNSR2.canvas = null;
    }

    /** readByte is unsigned; skipEntries shifts seek and getEntry until the next open, even one over an open pack. */
    @Test
    public void packCursor() {
        Assets.open("/12");
        Assets.seek(0);
        Assets.skip(65); // car 0's first colour
        assertEquals("unsigned", 0xe0, Assets.readByte());
        Assets.open("/1");
        byte[] tuning = Assets.getEntry(1);
        Assets.skipEntries(2); // the tuning pass with sound on
        Assets.seek(1);
        byte[] read = new byte[tuning.length];
        Assets.read(read, 0, read.length);
        assertArrayEquals("tuning header after skipping two entries", tuning, read);
        Assets.open("/10"); // /1 still open
        assertEquals("the shift ends with the open", 68, Assets.getEntry(1).length);
        byte[] third = Assets.getEntry(2);
        Assets.skipEntries(2);
        assertArrayEquals("getEntry shifted", third, Assets.getEntry(0));
        Assets.seek(0);
        Assets.read(read = new byte[third.length], 0, read.length);
        assertArrayEquals("seek shifted", third, read);
        Assets.close();
    }

    /** cos: cosine, 4096 at 0, 2048 steps a turn, any angle, cos(512 - a) the sine of a; random in [lo, hi), lo if hi <= lo. */
    @Test
    public void maths() {
        assertEquals("flat straight road", 4096, Assets.cos(0));
        for (int a = -5000; a <= 5000; a += 7) {
            assertEquals("cos(512 - " + a + ")", 4096 * Math.sin(a * Math.PI / 1024), Assets.cos(512 - a), 1.0);
        }
        int[] seen = new int[4];
        for (int i = 0; i < 400; i++) seen[Assets.random(3, 7) - 3]++;
        for (int v = 0; v < 4; v++) assertTrue("value " + (3 + v), seen[v] > 0);
        assertEquals("no event to draw from", 0, Assets.random(0, 0));
    }

    /** A text id the table lacks gives ""; sound calls with -1, on the empty sound 3, or MIDI the device cannot play, never throw. */
    @Test
    public void missingTextAndSound() {
        Assets.open("/6");
        Assets.loadTextIndex(0);
        assertNotEquals("", Assets.getText(0));
        assertEquals("", Assets.getText(1000));
        Assets.open("/10");
        Assets.queue(-1);
        Assets.queue(3);
        Assets.loadSound(0);
        Assets.close();
        GameCanvas.musicSetting = 1; // music on, so the calls reach the player
        Assets.playSound(3);
        Assets.playMusic(0);
        for (int k : new int[] {-1, 0, 3}) Assets.freeSound(k);
    }

    /** Text width: glyph width + 1 a glyph (no gap in the timer font), 4 a space; glyphMap is read unsigned. */
    @Test
    public void textWidth() throws Exception {
        Sprite font = GameCanvas.fontSprite[0];
        int[] codes = (int[]) JobTest.get("charCodes"); // glyph k is the character codes[k]
        String s = "R4 G\u0106"; // U+0106 is glyph 128, kept in glyphMap as (byte) 128
        int width = 0;
        for (int i = 0, k = 0; i < s.length(); i++, k = 0) {
            while (k < codes.length && codes[k] != s.charAt(i)) k++;
            width += k == codes.length ? 4 : font.getFrameWidth(k) + 1;
        }
        font.measureSpan("x" + s + "x", 1, s.length() + 1);
        assertEquals("measureSpan", width, Sprite.lastTextWidth);
        Sprite.lastTextWidth = 0;
        font.drawString(Image.createImage(64, 16).getGraphics(), s, 0, 0, Graphics.TOP | Graphics.LEFT);
        assertEquals("drawString", width, Sprite.lastTextWidth);
        Sprite.fontSize = 6;
        font.measureSpan(s, 0, s.length());
        Sprite.fontSize = -1;
        assertEquals("timer font, four glyphs", width - 4, Sprite.lastTextWidth);
    }

    /** Mirrored, a frame is drawn and bounded as the plain one reflected about the draw x. */
    @Test
    public void mirror() throws Exception {
        Sprite layer = ((Sprite[]) JobTest.get("layers"))[0]; // frame 0: ox -2, width 5
        int[][] px = new int[2][40 * 40];
        int[][] bounds = new int[2][4];
        for (int flags = 0; flags < 2; flags++) {
            Image image = Image.createImage(40, 40);
            Graphics g = image.getGraphics();
            g.setColor(0xff00ff); // frame 0 has white pixels
            g.fillRect(0, 0, 40, 40);
            layer.drawFrame(g, 0, 20, 20, flags);
            image.getRGB(px[flags], 0, 40, 0, 0, 40, 40);
            layer.getFrameBounds(bounds[flags], 0, 20, 20, flags);
        }
        assertArrayEquals(new int[] {40 - bounds[0][2], bounds[0][1], 40 - bounds[0][0], bounds[0][3]}, bounds[1]);
        int drawn = 0;
        for (int i = 0; i < 40 * 40; i++) {
            int x = i % 40, y = i / 40;
            assertEquals("pixel " + x + "," + y, px[0][i], px[1][y * 40 + 39 - x]);
            if (px[1][i] != px[1][0]) {
                drawn++;
                assertTrue("inside", x >= bounds[1][0] && x < bounds[1][2] && y >= bounds[1][1] && y < bounds[1][3]);
            }
        }
        assertTrue("frame drawn", drawn > 0);
    }

    /** encodePng(...): a w by h PNG of the indexes from offset that createImage(bytes, 0, Sprite.pngLength) decodes, 0 clear. */
    @Test
    public void scaledImage() throws Exception {
        int[] colours = ((Sprite[]) JobTest.get("layers"))[0].palettes[0];
        byte[] indexes = {9, 0, 1, 2, 2, 0, 1};
        Image image = Image.createImage(GameCanvas.fontSprite[0].encodePng(colours, false, 0, indexes, 3, 2, true, 1), 0,
                Sprite.pngLength);
        assertEquals(3, image.getWidth());
        assertEquals(2, image.getHeight());
        int[] argb = new int[6];
        image.getRGB(argb, 0, 3, 0, 0, 3, 2);
        for (int i = 0; i < 6; i++) {
            int c = indexes[1 + i];
            assertEquals("pixel " + i, c == 0 ? 0 : colours[c], c == 0 ? argb[i] >>> 24 : argb[i]);
        }
    }
}
