import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Resource loader and shared utilities: resource packs, text tables, sound, random numbers and
 * the cosine table.
 *
 * A pack ("/1" .. "/12" at the jar root) is read whole into memory by open. Layout, big-endian:
 * u16 n ; u32 off[n + 1] (relative to the data area that follows the table) ; data. Entry k is
 * data[off[k] .. off[k + 1]). Only one pack is open at a time; reads go through a single cursor.
 */
public final class Assets {

    /**
     * Cosine of 2048 steps per turn, 4096 = 1.0: every caller takes cos(512 - a) for the sine of a,
     * and heading and pitch 0 (a straight, flat road) must give the full forward component.
     */
    public static final int[] cosTable = new int[2048];

    private static byte[] pack;
    private static int dataStart;
    private static int entryShift;
    private static int pos;

    private static String[] texts;

    private static final Random rng = new Random();

    private static final byte[][] sounds = new byte[8][];
    private static Player player;
    private static int playerSlot = -1;

    static {
        for (int a = 0; a < 2048; ++a) {
            cosTable[a] = (int) Math.floor(Math.cos(a * Math.PI / 1024.0) * 4096.0 + 0.5);
        }
    }

    private Assets() {
    }

    // ---------------------------------------------------------------- packs

    /** Reads the whole pack into memory; a pack still open is closed first. */
    public static void open(String name) {
        close();
        try {
            InputStream in = Assets.class.getResourceAsStream(name);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int n;
            while ((n = in.read(buf, 0, buf.length)) > 0) {
                out.write(buf, 0, n);
            }
            in.close();
            pack = out.toByteArray();
        } catch (java.io.IOException e) {
            throw new RuntimeException(name + ": " + e);
        }
        dataStart = 2 + 4 * (((pack[0] & 0xff) << 8 | (pack[1] & 0xff)) + 1);
        pos = dataStart;
    }

    public static void close() {
        pack = null;
        entryShift = 0;
        pos = 0;
    }

    /** Shifts the index of every later seek, getEntry and loadImage by n (until the next open). */
    public static void skipEntries(int n) {
        entryShift += n;
    }

    private static int offset(int k) {
        int p = 2 + 4 * k;
        return dataStart + ((pack[p] & 0xff) << 24 | (pack[p + 1] & 0xff) << 16
                | (pack[p + 2] & 0xff) << 8 | (pack[p + 3] & 0xff));
    }

    /** Positions the cursor at the first byte of entry k. */
    public static void seek(int k) {
        pos = offset(k + entryShift);
    }

    public static void skip(int n) {
        pos += n;
    }

    /** Unsigned byte, 0..255. */
    public static int readByte() {
        return pack[pos++] & 0xff;
    }

    /** Signed 16-bit. */
    public static int readShort() {
        int v = (short) ((pack[pos] & 0xff) << 8 | (pack[pos + 1] & 0xff));
        pos += 2;
        return v;
    }

    public static int readInt() {
        int v = (pack[pos] & 0xff) << 24 | (pack[pos + 1] & 0xff) << 16
                | (pack[pos + 2] & 0xff) << 8 | (pack[pos + 3] & 0xff);
        pos += 4;
        return v;
    }

    public static void read(byte[] dst, int off, int len) {
        System.arraycopy(pack, pos, dst, off, len);
        pos += len;
    }

    /** The shipped data stores the value as it is used. */
    public static int decode(int v) {
        return v;
    }

    /** Copy of entry k of the open pack. */
    public static byte[] getEntry(int k) {
        int start = offset(k + entryShift);
        byte[] bytes = new byte[offset(k + entryShift + 1) - start];
        System.arraycopy(pack, start, bytes, 0, bytes.length);
        return bytes;
    }

    /** Entry k of the open pack decoded as an image (PNG). */
    public static Image loadImage(int k) {
        int start = offset(k + entryShift);
        return Image.createImage(pack, start, offset(k + entryShift + 1) - start);
    }

    // ---------------------------------------------------------------- texts

    /** Loads the string table of entry k: u16 count ; count x (u16 length + UTF-8). */
    private static void loadTable(int k) {
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(getEntry(k)));
            String[] table = new String[in.readUnsignedShort()];
            for (int i = 0; i < table.length; ++i) {
                table[i] = in.readUTF();
            }
            texts = table;
        } catch (java.io.IOException e) {
            throw new RuntimeException(e.toString());
        }
    }

    /** Short table (the "loading" words, one a language). */
    public static void loadTextIndex(int k) {
        loadTable(k);
    }

    /** Text table of language lang: the menu texts, or the race texts. */
    public static void loadText(int k, int lang) {
        loadTable(k + lang);
    }

    /** String id of the current table; "" when missing. */
    public static String getText(int id) {
        if (texts == null || id < 0 || id >= texts.length) {
            return "";
        }
        return texts[id];
    }

    /** Frees the open pack. */
    public static void cleanup() {
        close();
        System.gc();
    }

    // ---------------------------------------------------------------- maths

    /** Uniform in [lo, hi); lo when hi <= lo. */
    public static int random(int lo, int hi) {
        if (hi <= lo) {
            return lo;
        }
        return lo + (rng.nextInt() >>> 1) % (hi - lo);
    }

    /** Cosine of angle a (2048 steps a turn, any value), 4096 = 1.0 (see cosTable). */
    public static int cos(int a) {
        return cosTable[a & 2047];
    }

    // ---------------------------------------------------------------- sound

    /** Keeps entry k of the open pack (/10) as sound k. */
    public static void loadSound(int k) {
        sounds[k] = getEntry(k);
    }

    /** k >= 0 loads sound k; -1 does nothing. */
    public static void queue(int k) {
        if (k >= 0) {
            loadSound(k);
        }
    }

    public static void freeSound(int k) {
        if (k < 0) {
            return;
        }
        if (playerSlot == k) {
            stopMusic();
        }
        sounds[k] = null;
    }

    /** Plays sound k looping. */
    public static void playMusic(int k) {
        play(k, -1);
    }

    /** Plays sound k once. */
    public static void playSound(int k) {
        play(k, 1);
    }

    /** Nothing plays while the music option (GameCanvas.musicSetting) is off. */
    private static void play(int k, int loops) {
        stopMusic();
        if (GameCanvas.musicSetting == 0 || k < 0 || k >= sounds.length || sounds[k] == null || sounds[k].length == 0) {
            return;
        }
        try {
            Player p = Manager.createPlayer(new ByteArrayInputStream(sounds[k]), "audio/midi");
            p.setLoopCount(loops);
            p.start();
            player = p;
            playerSlot = k;
        } catch (Throwable t) {
        }
    }

    public static void stopMusic() {
        if (player != null) {
            try {
                player.close();
            } catch (Throwable t) {
            }
        }
        player = null;
        playerSlot = -1;
    }
}
