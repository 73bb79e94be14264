import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import javax.imageio.ImageIO;

/**
 * Writes the game's resource packs src/main/resources/1 .. 12 (plain placeholder content).
 * Run from the project root:  java tools/packs/MakePacks.java
 *
 * Pack: u16 n ; u32 off[n + 1] (relative to the data after the table) ; data. Big-endian.
 * Text table: u16 count ; count x writeUTF. Sprite: u8 P ; u8 C ; P*C rgb ; u16 F ;
 * F x {s16 ox, s16 oy, u16 w, u16 h, w*h colour indexes} ; u16 A ; A x {u8 n ; n x u16 frame}.
 * Every value below is read back by the game in exactly the order written.
 */
public class MakePacks {

    // ============================================================== values

    // /1 entry 0: four bytes never read, then font metrics {unused, line gap, glyph height, timer gap}
    static final int[] FONT_METRICS = {0, 1, 8, 4};
    static final String FONT_NAME = "DejaVu Sans Condensed";
    static final int FONT_SIZE = 10;          // pixels; caps about 7 px
    static final int GLYPH_HEIGHT = 8;        // = FONT_METRICS[2]
    static final int GLYPH_BASELINE = 7;      // row of the baseline inside the glyph

    // Font characters (GameCanvas charCodes, in its order): glyph k draws CHAR_CODES[k].
    static final int[] CHAR_CODES = {48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 40, 41, 37, 45, 43, 61, 47, 95, 46, 58,
            44, 59, 63, 33, 39, 34, 38, 60, 62, 64, 169, 164, 35, 42, 176, 186, 36, 65, 66, 67, 68, 69, 70, 71, 72, 73,
            74, 75, 76, 77, 78, 79, 80, 81, 82, 83, 84, 85, 86, 87, 88, 89, 90, 192, 193, 194, 195, 196, 199, 200, 201,
            202, 203, 204, 205, 206, 207, 209, 210, 211, 212, 213, 214, 217, 218, 219, 220, 223, 161, 191, 528, 529,
            530, 531, 532, 533, 513, 534, 535, 536, 537, 538, 539, 540, 541, 542, 543, 544, 545, 546, 547, 548, 549,
            550, 551, 552, 553, 554, 555, 556, 557, 558, 559, 304, 286, 350, 260, 280, 262, 321, 323, 346, 377, 379};
    // Font palettes: 0 titles, 1 menu rows, 2 extra item, 3 highlighted row
    static final int[] FONT_COLOURS = {0xffffff, 0xffffff, 0xffff40, 0x000000};

    // /1 entry 1: four component percentages, then 8 tuning categories.
    static final int[] PART_HEADER = {100, 100, 100, 100};
    // category: {name text id, carousel frame (/11 entry 2)}; parts listed in PARTS
    static final int[][] CATEGORIES = {
            {146, 0}, {147, 1}, {148, 2}, {149, 3}, {150, 4}, {151, 5}, {152, 6}, {153, 7}};
    // parts per category: {name text id, rank needed, pct0, pct1, pct2, pct3, price}
    // Category 0 is the paint: part p = colour p (4 parts = 4 colours of each car).
    // The start money is 0, so only parts priced 0 can be bought at once.
    static final int[][][] PARTS = {
            {{81, 0, 0, 0, 0, 0, 0}, {82, 0, 0, 0, 0, 0, 0}, {83, 0, 0, 0, 0, 0, 500}, {84, 1, 0, 0, 0, 0, 1500}},
            {{85, 0, 0, 0, 0, 0, 0}, {86, 0, 10, 0, 0, 0, 0}, {87, 1, 20, 0, 0, 0, 3000}},
            {{85, 0, 0, 0, 0, 0, 0}, {86, 0, 0, 10, 0, 0, 2000}, {87, 2, 0, 20, 0, 0, 6000}},
            {{85, 0, 0, 0, 0, 0, 0}, {86, 0, 0, 0, 10, 0, 0}, {87, 1, 0, 0, 20, 0, 4000}},
            {{85, 0, 0, 0, 0, 0, 0}, {86, 0, 0, 0, 0, 10, 2500}},
            {{85, 0, 0, 0, 0, 0, 0}, {86, 0, 5, 5, 0, 0, 1000}, {87, 3, 10, 10, 0, 0, 8000}},
            {{85, 0, 0, 0, 0, 0, 0}, {86, 0, 0, 0, 5, 5, 0}},
            {{85, 0, 0, 0, 0, 0, 0}, {86, 1, 5, 5, 5, 5, 12000}}};

    // /2: one record a track, in record order (track 0 of the menus reads record 1, track 1
    // record 0, track 2 record 2). Event: {mode, target0, target1, target2, layout, level, time}
    static final int[][][] EVENTS = {
            {{0, 1, 2, 3, 0, 1, 36}, {1, 1, 2, 3, 0, 1, 36}, {2, 2, 4, 6, 0, 2, 36},
             {3, 70, 85, 100, 0, 2, 36}, {4, 1, 2, 3, 0, 3, 36}, {5, 1, 2, 3, 0, 3, 36}},
            {{0, 1, 2, 3, 0, 0, 36}, {1, 1, 2, 3, 0, 0, 36}, {2, 2, 4, 6, 0, 0, 36},
             {3, 70, 85, 100, 0, 0, 36}, {4, 1, 2, 3, 0, 0, 36}, {5, 1, 2, 3, 0, 0, 36}},
            {{0, 1, 2, 3, 0, 2, 36}, {1, 1, 2, 3, 0, 3, 36}, {2, 2, 4, 6, 0, 4, 36},
             {3, 70, 85, 100, 0, 4, 36}, {4, 1, 2, 3, 0, 5, 36}, {5, 1, 2, 3, 0, 5, 36}}};
    // road block per record, as the renderer uses it: {bg image (/4), horizon byte, road width,
    // sky, ground, horizon, fog colour, grass, grass alt, bottom bar, road, lane marks, building
    // shades rgb, half width, edge width, lane byte (count << 4 | marked-lanes mask), building gap,
    // fog start}
    static final int[][] ROADS = {
            {3, 60, 100, 0x60a0ff, 0x80c0ff, 0x707070, 0x686868, 0x30a030, 0x289028, 0xffffff, 0x707070, 0xffffff,
             0xc0d0e0, 600, 100, 0x37, 4096, 4},
            {3, 60, 100, 0x4080e0, 0x60a0f0, 0x606060, 0x585858, 0xd0b070, 0xc0a060, 0xffff00, 0x606060, 0xffffff,
             0xe0d0b0, 500, 100, 0x25, 4096, 4},
            {3, 60, 100, 0x203060, 0x304080, 0x505050, 0x484848, 0x206020, 0x185018, 0xffffff, 0x505050, 0xffffff,
             0x405060, 700, 100, 0x47, 4096, 4}};
    // object types {frameSet, frame, animSet, animFrame, width, height}; 255 = none
    static final int[][] OBJECT_TYPES = {{255, 255, 255, 255, 0, 0}};
    // road layout (one a record): runs of {segments, curve -16..15, hill -16..15}
    static final int[][][] LAYOUTS = {
            {{30, 0, 0}, {20, 4, 0}, {20, 0, 3}, {20, 0, -3}, {25, -5, 0}, {15, 0, 0}, {20, 3, 2}, {20, 3, -2},
             {30, 0, 0}},
            {{25, 0, 0}, {20, -4, 0}, {15, 0, 0}, {20, 5, 0}, {20, 0, 4}, {20, 0, -4}, {30, -3, 0}, {30, 0, 0}},
            {{20, 0, 0}, {15, 6, 0}, {15, -6, 0}, {20, 0, 5}, {20, 0, -5}, {30, 4, 1}, {30, -4, -1}, {30, 0, 0}}};

    // /12 cars (records 0..3; the menus show car 0 from record 1 etc.) and the pacer (record 4):
    // {menu layer (/11), race sprite slot (/8), symmetric, base limit, profile,
    //  4 gear speeds km/h, stats x9, price, menu stats {top speed, accel, handling, nitro %, weight, power}}
    static final int[][] CARS = {
            {4, 2, 1, 200, 1200, 0, 200, 230, 260, 40, 40, 10, 1, 10, 10, 1, 1, 1, 15000, 180, 80, 12, 6, 900, 110},
            {5, 3, 1, 200, 1200, 0, 200, 230, 260, 40, 40, 10, 1, 10, 10, 1, 1, 1, 0, 170, 90, 10, 5, 850, 100},
            {6, 4, 1, 200, 1200, 0, 210, 240, 270, 40, 40, 10, 1, 10, 10, 1, 1, 1, 40000, 200, 70, 15, 7, 950, 130},
            {7, 5, 1, 200, 1200, 0, 205, 235, 265, 40, 40, 10, 1, 10, 10, 1, 1, 1, 25000, 190, 75, 13, 6, 900, 120},
            {4, 7, 1, 200, 1200, 0, 200, 230, 260, 40, 40, 10, 1, 10, 10, 1, 1, 1, 0, 180, 80, 12, 6, 900, 110}};
    static final int[] SPEED_STEPS = {40, 80, 120, 160, 200};   // km/h
    static final int FRAME_TABLES = 2;                           // m: 2 x (6 + 6 bytes)
    static final int[] CAR_COLOURS = {0xe02020, 0x2040e0, 0xf0d020, 0x20a040};

    // /10 sounds: 0 menu music, 1 win jingle, 2 race music, 3 unused (empty), 4 jingle (music
    // switched on in the options, and before a race loads)
    static final int[][] TUNES = {
            {60, 64, 67, 72, 67, 64}, {72, 76, 79, 84}, {48, 55, 48, 55, 50, 57, 50, 57}, {}, {67, 72, 76}};

    // Menu colours (placeholder art)
    static final int BACKGROUND = 0x203050, HEADER = 0x304878, BUTTON = 0x506080, HIGHLIGHT = 0xf0c030,
            OUTLINE = 0x000000, ARROW = 0xffffff, LOCK = 0xa0a0a0, MARKER = 0xff4040;

    // ============================================================== texts

    static final String[] MENU = new String[209];
    static final String[] RACE = new String[209];

    static void menuTexts() {
        t(MENU, 0, "PRESS ANY KEY");
        t(MENU, 1, "MORE GAMES");
        t(MENU, 2, "QUICK RACE", "CAREER", "PAUSE", "OPTIONS", "HELP", "CREDITS", "MORE GAMES", "-", "EXIT",
                "RACE");
        t(MENU, 4, "STATISTICS");
        t(MENU, 12, "MUSIC", "UNITS: ", "RESET", "-", ": OFF", ": ON");
        t(MENU, 21, "COMPLETE", "LEVEL ");
        // 25 heads the purchase box; the price is drawn on its centre line, so two empty lines follow.
        t(MENU, 24, "WIN THE DUEL ON", "BUY FOR\n\n", "NOT ENOUGH MONEY", "PRICE");
        t(MENU, 31, "GARAGE", "CAR SELECT", "CARS", "TUNING", "TRACKS", "EVENTS");
        t(MENU, 38, "GOLD", "SILVER", "BRONZE");
        t(MENU, 41, "RACE", "HITS", "POINTS", "TIME TRIAL", "SCORE DOWN", "DUEL", "BEST:");
        t(MENU, 52, "LEVEL ", "RANK", "ROOKIE", "DRIVER", "RACER", "PRO", "ACE", "CHAMPION", "CARS");
        t(MENU, 62, "KM/H", "MPH", "S", "$", "KG", "HP", "M");
        t(MENU, 72, "%");
        t(MENU, 73, "RACE: FINISH AHEAD OF THE OTHERS", "HITS: KNOCK OUT THE RIVALS",
                "POINTS: SCORE MORE THAN THE TARGET", "TIME TRIAL: BEAT THE CLOCK", "SCORE DOWN: SCORE BEFORE 0",
                "DUEL: BEAT ONE RIVAL", "WIN RACES TO EARN MONEY AND XP", "BUY CARS AND PARTS IN THE GARAGE");
        // 85..87 name the parts in the tuning list, from x 69 with the price right-aligned at 125:
        // 85 sits beside "0 $", 86 beside up to "12 000 $" and 87 beside up to "4 000 $".
        t(MENU, 81, "COLOUR 1", "COLOUR 2", "COLOUR 3", "COLOUR 4", "STOCK", "II", "III");
        t(MENU, 88, "BET", "QUICK RACE", "GET READY", "LOADING TRACK", "START YOUR ENGINE", "GO FOR IT");
        t(MENU, 95, "RACE: FINISH FIRST", "HITS: KNOCK OUT RIVALS", "POINTS: SCORE POINTS",
                "TIME TRIAL: BEAT THE CLOCK", "SCORE DOWN: SCORE BEFORE 0", "DUEL: BEAT YOUR RIVAL");
        t(MENU, 101, "RESULTS", "XP", "PLACE", "POINTS", "BONUS", "HITS", "TIME", "BET", "SPEED", "-", "STAKE",
                "MONEY", "-", "TOTAL");
        t(MENU, 116, "NEW EVENTS", "NEW CARS", "NEW PARTS", "NOTHING NEW", "NO", "YES", "SURE?", "MUSIC?", "OK",
                "-", "BACK");
        t(MENU, 132, "CAR A", "CAR B", "CAR C", "CAR D", "II", "SPEED", "0-60", "0-100", "-", "-", "WEIGHT",
                "POWER", "-", "NITRO");
        t(MENU, 146, "PAINT", "ENGINE", "GEARBOX", "TYRES", "BRAKES", "TURBO", "BODY", "NITRO");
        t(MENU, 157, "TRACK B", "TRACK A", "TRACK C", "-", "-", "-");
        t(MENU, 166, "-", "CREDITS", "VERSION ", "-", "PROGRAMMING", "-", "GRAPHICS", "-", "SOUND",
                "-", "TESTING", "-", "THANKS", "-");
        for (int i = 180; i <= 208; i++) MENU[i] = "";          // blank lines at the end of the credits
        for (int i = 0; i < MENU.length; i++) {
            if (MENU[i] == null) MENU[i] = "-";
        }
    }

    static void raceTexts() {
        t(RACE, 0, "READY", "PRESS ANY KEY", "CONTINUE", "RESTART", "OPTIONS", "MUSIC", "UNITS: ", "-", "QUIT",
                "HELP", "-", ": OFF", ": ON", "SURE?", "NO", "YES", "-", "BACK", "OK");
        for (int i = 20; i <= 40; i++) t(RACE, i, "BONUS");
        t(RACE, 20, "HIT!", "DOUBLE HIT!", "BIG HIT!", "JUMP!", "BIG JUMP!", "OVERTAKE!", "NEAR MISS!",
                "TOP SPEED!", "DRIFT!", "LAST LAP", "LAP", "BEST LAP", "WRONG WAY", "TIME UP", "LEADER", "GAP ");
        t(RACE, 19, "RACE INFO");
        t(RACE, 41, "YOU WIN", "YOU LOSE", "RETRY?", "-", "-", "DUEL LOST", "CRASH!", "BONUS LOST");
        t(RACE, 58, "M", "FT", "PTS", "KM/H", "MPH", "-", "GOLD", "SILVER", "BRONZE");
        for (int i = 0; i < RACE.length; i++) {
            if (RACE[i] == null) RACE[i] = "-";
        }
    }

    static void t(String[] table, int id, String... labels) {
        for (String s : labels) table[id++] = s;
    }

    // ============================================================== packs

    public static void main(String[] args) throws IOException {
        menuTexts();
        raceTexts();
        File dir = new File("src/main/resources");
        dir.mkdirs();

        // /1 font metrics, tuning tables
        Buf e0 = new Buf().u8(0).u8(0).u8(0).u8(0);
        for (int v : FONT_METRICS) e0.s16(v);
        Buf e1 = new Buf();
        for (int v : PART_HEADER) e1.u8(v);
        for (int c = 0; c < 8; c++) {
            e1.s16(CATEGORIES[c][0]).s16(CATEGORIES[c][1]).u8(PARTS[c].length);
            for (int[] p : PARTS[c]) e1.s16(p[0]).s16(p[1]).u8(p[2]).u8(p[3]).u8(p[4]).u8(p[5]).s16(p[6]);
        }
        // The first loader pass (firstLoad) skips two entries before seek(1): entries 2 and 3 repeat 0 and 1.
        write(dir, 1, e0.bytes(), e1.bytes(), e0.bytes(), e1.bytes());

        // /2 tracks
        byte[][] tracks = new byte[3][];
        for (int r = 0; r < 3; r++) tracks[r] = track(EVENTS[r], ROADS[r], LAYOUTS[r]);
        write(dir, 2, tracks);

        // /3 splash, /4 track previews + race background, /5 menu background
        write(dir, 3, png(64, 32, 0xffffff, 0x000000));
        write(dir, 4, png(96, 44, 0x40a040, 0xffffff), png(96, 44, 0x4080e0, 0xffffff),
                png(96, 44, 0xe0a040, 0xffffff), png(128, 48, 0x6080c0, 0x6080c0));
        write(dir, 5, png(128, 128, BACKGROUND, BACKGROUND));

        // /6 menu texts, /7 race texts
        write(dir, 6, table("LOADING"), table(MENU));
        write(dir, 7, table(RACE));

        // /8 race sprites, /9 font, /11 menu layers
        write(dir, 8, raceSprites());
        write(dir, 9, font());
        write(dir, 11, menuLayers());

        // /10 sounds
        byte[][] sounds = new byte[TUNES.length][];
        for (int i = 0; i < TUNES.length; i++) sounds[i] = TUNES[i].length == 0 ? new byte[0] : midi(TUNES[i]);
        write(dir, 10, sounds);

        // /12 cars
        byte[][] cars = new byte[CARS.length][];
        for (int i = 0; i < CARS.length; i++) cars[i] = car(CARS[i]);
        write(dir, 12, cars);
    }

    static byte[] track(int[][] events, int[] r, int[][] layout) {
        Buf b = new Buf().u8(events.length);
        for (int[] e : events) {
            // trackSetting 128: opponents' health 30*v>>7 = 30 (first three) and 20, the rival's 50
            b.u8(e[0]).s16(e[1]).s16(e[2]).s16(e[3]).u8(e[4]).u8(e[5]).s16(0).u8(0).u8(128).u8(e[6]);
            b.u8(0);        // K x 5 bytes, unused
            b.s16(0);       // no extra placements
        }
        b.u8(r[0]).u8(r[1]).u8(r[2]).rgb(r[3]).rgb(r[4]).rgb(0).rgb(r[5]).rgb(r[6]);
        b.s16(r[17]).u8(0).u8(0).s16(0).s16(0).s16(0);          // fog start, trackParams[2..6]
        b.rgb(r[7]).rgb(r[8]).rgb(0);
        b.s16(r[13]).s16(r[14]).zero(6);                        // road half width, edge width
        b.u8(r[15]).rgb(r[9]).zero(19).zero(6).zero(6);         // lanes, bottom bar, ignored
        b.rgb(r[10]).rgb(r[11]).s16(r[16]).rgb(r[12]);          // road, lane marks, building gap, shades
        b.u8(0);                                                // no building palette
        b.s16(OBJECT_TYPES.length);
        for (int[] o : OBJECT_TYPES) b.u8(o[0]).u8(o[1]).u8(o[2]).u8(o[3]).s16(o[4]).s16(o[5]);
        b.s16(0).s16(0).s16(0);                                 // shapes, gradients, placements
        b.u8(0);
        int n = 0;
        for (int[] run : layout) n += run[0];
        b.s16(n);
        for (int[] run : layout) {
            for (int i = 0; i < run[0]; i++) b.s16((run[1] & 0x1f) << 11 | (run[2] & 0x1f) << 6);
        }
        for (int i = 0; i < n; i++) b.s16(0);                   // segment objects
        for (int i = 0; i < n; i++) b.u8(0);                    // segment shades
        return b.bytes();
    }

    static byte[] car(int[] c) {
        Buf b = new Buf().u8(c[0]).u8(c[1]).u8(c[2]).s16(c[3]).s16(c[4]);
        for (int i = 5; i < 9; i++) b.s16(c[i]);
        b.u8(SPEED_STEPS.length);
        for (int v : SPEED_STEPS) b.s16(v);
        for (int i = 9; i < 18; i++) b.u8(c[i]);
        b.u8(FRAME_TABLES).zero(FRAME_TABLES * 12);
        b.s32(c[18]).u8(CAR_COLOURS.length);
        for (int rgb : CAR_COLOURS) b.rgb(rgb);
        b.s16(c[19]).u8(c[20]).u8(c[21]).u8(c[22]).s16(c[23]).s16(c[24]);
        b.u8(7);                                                // part masks: every part fits
        for (int k = 1; k < 8; k++) b.u8(k).s16((1 << PARTS[k].length) - 1);
        return b.bytes();
    }

    // ============================================================== sprites

    static byte[][] raceSprites() {
        byte[][] sprites = new byte[12][];
        int[][] carPal = new int[CAR_COLOURS.length][];
        for (int i = 0; i < carPal.length; i++) carPal[i] = new int[]{0, OUTLINE, CAR_COLOURS[i]};
        for (int k = 0; k < 12; k++) sprites[k] = generic(carPal, 16, 12, -8, -12);      // cars, pacer
        sprites[0] = generic(new int[][]{{0, 0x808080, 0xd0d0d0}}, 6, 6, -3, -6);       // smoke
        sprites[1] = generic(new int[][]{{0, 0x202020, 0x202020}}, 16, 4, -8, -2);      // shadow
        // effects and HUD: frames 7..14 position digits (14 x 15 box), others small
        Sprite fx = new Sprite(new int[][]{{0, OUTLINE, 0xffffff}});
        for (int f = 0; f < 32; f++) {
            if (f >= 7 && f <= 14) fx.box(0, 0, 13, 14); else fx.box(0, 0, 6, 7);
        }
        fx.anims(24, 8, 32);
        sprites[10] = fx.bytes();
        Sprite bar = new Sprite(new int[][]{{0, OUTLINE, 0x404040}, {0, OUTLINE, 0x40ff40}});   // speed bar
        bar.box(0, 0, 40, 6);
        sprites[11] = bar.bytes();
        return sprites;
    }

    static byte[] generic(int[][] pal, int w, int h, int ox, int oy) {
        Sprite s = new Sprite(pal);
        for (int f = 0; f < 32; f++) s.box(ox, oy, w, h);
        s.anims(24, 8, 32);
        return s.bytes();
    }

    static byte[][] menuLayers() {
        byte[][] layers = new byte[9][];
        Sprite s = new Sprite(new int[][]{{0, OUTLINE, ARROW}});                      // 0 arrows, softkeys
        s.arrow(1, 0).arrow(-1, 0).arrow(1, 0).arrow(-1, 0);
        s.box(-42, -10, 42, 10).box(0, -10, 42, 10);
        s.anim(0).anim(1).anim(0).anim(1).anim(2).anim(3);
        layers[0] = s.bytes();
        s = new Sprite(new int[][]{{0, OUTLINE, HEADER, HIGHLIGHT, BUTTON, LOCK, MARKER}});   // 1 bars, buttons
        s.fill(0, 0, 128, 11, 2).fill(-64, -10, 128, 10, 2).box(0, 0, 8, 8).fill(0, 0, 84, 10, 3)
                .box(0, 0, 8, 8).fill(-3, -4, 7, 8, 5).fill(0, -3, 6, 6, 6);
        for (int f = 7; f < 13; f++) s.box(0, 0, 8, 8);
        s.fill(0, 0, 84, 11, 4);
        s.anim(6).anim(6);
        layers[1] = s.bytes();
        s = new Sprite(new int[][]{{0, OUTLINE, HIGHLIGHT}, {0, OUTLINE, BUTTON}});  // 2 tuning carousel
        for (int f = 0; f < 8; f++) s.box(-14, 0, 28, 20);
        layers[2] = s.bytes();
        s = new Sprite(new int[][]{{0, OUTLINE, 0xc0c0c0}});                         // 3 car badges
        for (int f = 0; f < 4; f++) s.box(0, 0, 14, 9);
        layers[3] = s.bytes();
        int[][] pal = new int[CAR_COLOURS.length + 1][];                              // 4..7 menu cars
        for (int i = 0; i < CAR_COLOURS.length; i++) pal[i] = new int[]{0, OUTLINE, CAR_COLOURS[i]};
        pal[CAR_COLOURS.length] = new int[]{0, OUTLINE, LOCK};
        for (int k = 4; k < 8; k++) {
            s = new Sprite(pal);
            s.box(-24, -24, 48, 24);
            layers[k] = s.bytes();
        }
        s = new Sprite(new int[][]{{0, OUTLINE, 0xf0d020}, {0, OUTLINE, 0xc0c0c0}, {0, OUTLINE, 0xc07030}});
        s.box(-4, -4, 8, 8).anim(0);                                                   // 8 medals
        layers[8] = s.bytes();
        return layers;
    }

    /** Font: glyph k = CHAR_CODES[k] drawn from a system font, anti-aliasing off. */
    static byte[] font() {
        int[][] pal = new int[FONT_COLOURS.length][];
        for (int i = 0; i < pal.length; i++) pal[i] = new int[]{0, FONT_COLOURS[i]};
        Sprite s = new Sprite(pal);
        Font font = new Font(FONT_NAME, Font.BOLD, FONT_SIZE);
        for (int code : CHAR_CODES) {
            BufferedImage img = new BufferedImage(32, GLYPH_HEIGHT, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = img.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
            g.setFont(font);
            g.setColor(Color.WHITE);
            g.drawString(String.valueOf((char) code), 2, GLYPH_BASELINE);
            g.dispose();
            int left = 32, right = -1;
            for (int x = 0; x < 32; x++) {
                for (int y = 0; y < GLYPH_HEIGHT; y++) {
                    if ((img.getRGB(x, y) & 0xff) > 127) {
                        left = Math.min(left, x);
                        right = Math.max(right, x);
                    }
                }
            }
            if (right < 0) { left = 0; right = 2; }
            int w = right - left + 1;
            byte[] px = new byte[w * GLYPH_HEIGHT];
            for (int y = 0; y < GLYPH_HEIGHT; y++) {
                for (int x = 0; x < w; x++) px[y * w + x] = (byte) ((img.getRGB(left + x, y) & 0xff) > 127 ? 1 : 0);
            }
            s.frame(0, 0, w, GLYPH_HEIGHT, px);
        }
        return s.bytes();
    }

    /** Sprite entry builder. */
    static class Sprite {
        final int[][] palettes;
        final List<int[]> frames = new ArrayList<>();      // {ox, oy, w, h}
        final List<byte[]> pixels = new ArrayList<>();
        final List<int[]> anims = new ArrayList<>();

        Sprite(int[][] palettes) { this.palettes = palettes; }

        Sprite frame(int ox, int oy, int w, int h, byte[] px) {
            frames.add(new int[]{ox, oy, w, h});
            pixels.add(px);
            return this;
        }

        /** Outlined box: border colour 1, inside colour 2. */
        Sprite box(int ox, int oy, int w, int h) {
            byte[] px = new byte[w * h];
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) px[y * w + x] = (byte) (x == 0 || y == 0 || x == w - 1 || y == h - 1 ? 1 : 2);
            }
            return frame(ox, oy, w, h, px);
        }

        /** Solid box of colour c. */
        Sprite fill(int ox, int oy, int w, int h, int c) {
            byte[] px = new byte[w * h];
            java.util.Arrays.fill(px, (byte) c);
            return frame(ox, oy, w, h, px);
        }

        /** 5 x 7 triangle pointing right (dx 1) or left (dx -1), centred. */
        Sprite arrow(int dx, int dy) {
            int w = 5, h = 9;
            byte[] px = new byte[w * h];
            for (int y = 0; y < h; y++) {
                int len = 5 - Math.abs(y - 4);
                for (int x = 0; x < len; x++) px[y * w + (dx > 0 ? x : w - 1 - x)] = 2;
            }
            return frame(-2, -4, w, h, px);
        }

        Sprite anim(int... frameIndexes) { anims.add(frameIndexes); return this; }

        /** count animations of n frames each, cycling over the first f frames. */
        Sprite anims(int count, int n, int f) {
            for (int a = 0; a < count; a++) {
                int[] seq = new int[n];
                for (int i = 0; i < n; i++) seq[i] = (a + i) % f;
                anims.add(seq);
            }
            return this;
        }

        byte[] bytes() {
            Buf b = new Buf().u8(palettes.length).u8(palettes[0].length);
            for (int[] p : palettes) for (int rgb : p) b.rgb(rgb);
            b.s16(frames.size());
            for (int i = 0; i < frames.size(); i++) {
                int[] f = frames.get(i);
                b.s16(f[0]).s16(f[1]).s16(f[2]).s16(f[3]).raw(pixels.get(i));
            }
            b.s16(anims.size());
            for (int[] a : anims) {
                b.u8(a.length);
                for (int v : a) b.s16(v);
            }
            return b.bytes();
        }
    }

    // ============================================================== encoders

    static byte[] table(String... texts) {
        Buf b = new Buf().s16(texts.length);
        for (String s : texts) b.utf(s);
        return b.bytes();
    }

    static byte[] png(int w, int h, int fill, int border) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) img.setRGB(x, y, x == 0 || y == 0 || x == w - 1 || y == h - 1 ? border : fill);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return out.toByteArray();
    }

    /** Format-0 MIDI file: one track, piano, the notes as quavers. */
    static byte[] midi(int[] notes) {
        Buf t = new Buf();
        t.u8(0).u8(0xff).u8(0x51).u8(3).u8(0x07).u8(0xa1).u8(0x20);   // tempo 500000 us a beat
        t.u8(0).u8(0xc0).u8(0);                                         // program: piano
        for (int n : notes) {
            t.u8(0).u8(0x90).u8(n).u8(96);
            t.u8(48).u8(0x80).u8(n).u8(0);
        }
        t.u8(0).u8(0xff).u8(0x2f).u8(0);                                // end of track
        byte[] track = t.bytes();
        Buf b = new Buf().raw("MThd".getBytes()).s32(6).s16(0).s16(1).s16(96);
        b.raw("MTrk".getBytes()).s32(track.length).raw(track);
        return b.bytes();
    }

    static void write(File dir, int n, byte[]... entries) throws IOException {
        Buf b = new Buf().s16(entries.length);
        int off = 0;
        b.s32(0);
        for (byte[] e : entries) b.s32(off += e.length);
        for (byte[] e : entries) b.raw(e);
        try (FileOutputStream out = new FileOutputStream(new File(dir, String.valueOf(n)))) {
            out.write(b.bytes());
        }
        System.out.println("/" + n + ": " + entries.length + " entries, " + b.bytes().length + " bytes");
    }

    /** Big-endian byte buffer. */
    static class Buf {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final DataOutputStream out = new DataOutputStream(bytes);

        Buf u8(int v) { return io(() -> out.writeByte(v)); }
        Buf s16(int v) { return io(() -> out.writeShort(v)); }
        Buf s32(int v) { return io(() -> out.writeInt(v)); }
        Buf rgb(int v) { return u8(v >> 16 & 0xff).u8(v >> 8 & 0xff).u8(v & 0xff); }
        Buf utf(String s) { return io(() -> out.writeUTF(s)); }
        Buf raw(byte[] b) { return io(() -> out.write(b)); }
        Buf zero(int n) { return raw(new byte[n]); }
        byte[] bytes() { return bytes.toByteArray(); }

        interface Io { void run() throws IOException; }

        Buf io(Io op) {
            try {
                op.run();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            return this;
        }
    }
}
