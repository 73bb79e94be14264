/*
 * Builds a race step by step before it starts, one numbered step for each call to runLoadStep. The
 * steps record which car and track were played, give out the per-strip buffers, and read the
 * chosen track's record from resource "/2" into the static colour, lane, segment, object, shape
 * and placement tables. Later steps load the background, create the player, auxObject, ghost and extra
 * cars, load the sprite slots flagged in spritesNeeded, apply upgrades and reset every race
 * counter. All steps talk only through shared static fields, so their order matters: step 11 opens
 * "/8", which step 12 reads from and closes, and step 21 must set progressMax before step 24 derives
 * distance from it.
 */
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All race and track state lives in static fields, so the load steps and the rest of the game read
 * and write one shared set of values, and every instance of the canvas sees the same data.
 */
public final class GameCanvas extends FullCanvas implements Runnable {
    private static byte[] rankThresholds;
    private static int[][] trackInfo;
    private static int[][] carInfo;
    static int frameCounter = 0;
    /**
     * Load step counter. runLoadStep changes it only in step 12, where it is lowered by one on
     * every call except the one that visits the last sprite slot.
     */
    private static byte sceneStep;
    private static int level;
    private static Image splashImage;
    private static boolean[] changedFlags;
    /**
     * Index 0 picks the car record in carInfo and its colour row in equipLevels, index 1 picks
     * the record in trackInfo, and index 2 picks the track inside that record; step 1 also uses
     * all three as bit positions in the played masks.
     */
    private static byte[] flags;
    static int difficulty;
    /**
     * Only the length of this array, three, is read here: it becomes driveLevel in game mode 2.
     */
    private static int[] counters = new int[3];
    private static boolean raceWon;
    static boolean hasLeader;
    /**
     * Zeroed at every race reset before the mode adjustments run, so in mode 4 entry 13 starts the
     * race at exactly 10000.
     */
    static int[] counters2;
    private static int[] colorsA;
    /**
     * Entry [car][0] is the colour chosen for that car. Step 15 picks a different colour, and step
     * 16 puts this one back on the player sprite.
     */
    private static byte[][] equipLevels;
    private static int bossPhase;
    private static byte[] seenEventMask;
    static int speed;
    static int bonus;
    private static int dialogIndex;
    static int distance;
    static int progressMax;
    private static int comboTimer;
    private static int cooldownUntil;
    private static long deadlineTime;
    static int dirtyFlags;
    private static int prevPosition;
    private static int startRpm;
    private static boolean fresh;
    /**
     * Sprite slots 0 to 11, filled by step 12 only where spritesNeeded is set; step 14 and step 15
     * then read slots 0, 1, 7, 10, 11 and the player's slot directly.
     */
    static Sprite[] sprites;
    private static byte[][] frameOffsets;
    private static Image[][] animImages;
    private static int animIndex;
    private static int bannerTextId;
    private static Image hudBuffer;
    private static Graphics bannerGfx;
    private static int bannerStep;
    static Sprite[] button;
    private static Sprite focusSprite;
    private static byte bonusMeter;
    private static int coinCount;
    private static boolean dying;
    static int focalLength;
    private static int cameraDistance;
    static int camOffset;
    static int hudY;
    private static int pitchBase;
    private static int currentSegment;
    private static int cameraCol;
    private static int camX;
    private static int lateralVel;
    private static int cameraHeight;
    static int baseX;
    static int baseY;
    static int attack;
    static int horizonY;
    private static int[] trackParams;
    private static Image pauseImage;
    private static int backgroundX;
    private static int fadeStep;
    private static int backgroundY;
    private static int roadWidth;
    private static int cameraAngle;
    private static int colorTop;
    private static int groundColor;
    private static int horizonColor;
    private static int fogColor;
    private static int fogStart;
    private static int grassColorEven;
    private static int grassColorOdd;
    static int roadHalfWidth;
    static int edgeWidth;
    private static int baseColor;
    /**
     * Read from bits 4 to 6 of one track byte, so it ranges from 0 to 7, and it must not be zero
     * because it divides the road width.
     */
    static byte laneCount;
    static int laneWidth;
    static int firstLaneOffset;
    private static int markedLanes;
    /**
     * Low four bits of the same byte; bit i set means lane i is counted in markedLanes.
     */
    static int laneMask;
    static int segmentCount;
    /**
     * curveDelta, segmentPitch and segmentLaneFlags have one entry per segment of the chosen layout
     * and always share the length segmentCount.
     */
    static int[] curveDelta;
    static int[] segmentPitch;
    static byte[] segmentLaneFlags;
    static int opponentCount;
    private static int shapeCount;
    private static byte[] shapePartCounts;
    private static short[][][] shapeParts;
    static short[][] shapeOutlines;
    private static int gradientCount;
    private static int[] gradientPositions;
    private static int[][] gradientColors;
    private static byte[] gradientTypes;
    static short[][] entries;
    static short[][] altEntries;
    static int[] objectWidths;
    static int[] objectHeights;
    private static int placementCount;
    /**
     * placementObjects and placementOffsets run in parallel; after step 3 they also hold the
     * chosen track's extra placements, appended after the shared ones.
     */
    static byte[] placementObjects;
    static short[] placementOffsets;
    private static byte[] extraObjects;
    private static short[] extraSegments;
    private static short[] extraOffsets;
    /**
     * One tagged word per segment. A top nibble of 4 means the low 11 bits index placementObjects,
     * and appended extras are stored as 4096 plus their merged index; zero is written where an
     * object is filtered out.
     */
    static short[] segmentObjects;
    static byte[] segmentShades;
    /**
     * The strip arrays are sized in step 2: eight entries for most of them and nine for bandX,
     * bandDepth, bandGroundY, bandScale, bandClipLeft, bandClipWidth, bandLeft, bandY and
     * bandWidth, so any loop over them must respect that one-entry difference.
     */
    static int[] bandSegment;
    static int[] bandX;
    static int[] bandDepth;
    static int[] bandGroundY;
    static int[] bandDirX;
    static int[] bandDirDepth;
    static int[] bandDirY;
    static int[] bandAngle;
    private static int[] bandScale;
    private static int[] bandClipTop;
    private static int[] bandClipLeft;
    private static int[] bandClipWidth;
    private static short[] brightness;
    /**
     * Up to ten entries per strip; brightness and ammoCounts hold how many of the ten
     * slots are in use.
     */
    private static RacerKart[][] enemyGrid;
    private static short[] ammoCounts;
    private static RacerKart[][] itemGrid;
    private static int roadTopY;
    private static int[] bandLeft;
    private static int[] bandY;
    private static int[] bandWidth;
    private static int buildingGap;
    private static int buildingFrontShade;
    private static int buildingLeftShade;
    private static int buildingRightShade;
    private static int paletteCount;
    private static int[] buildingColors;
    private static short[] paletteStart;
    private static short[] paletteEnd;
    private static int roadColor;
    private static int laneMarkColor;
    private static int[] zoomDistances;
    private static int[] zoomSizes;
    private static int[] zoomOffsets;
    private static int playerSpriteIndex;
    private static int spriteLoadIndex;
    static RacerKart player;
    static RacerKart auxObject;
    static RacerKart ghost;
    static RacerKart[] aiRacers;
    static int driveLevel;
    private static int cutsceneTime;
    static boolean hasRecord;
    static int bonusScore;
    static int lapCount;
    static int cheatProgress;
    /**
     * One flag per sprite slot. It is created in step 1, set by steps 9 to 11, read by step 12 and
     * cleared to null by step 24, so those steps cannot run again without step 1 first.
     */
    private static boolean[] spritesNeeded;

    /**
     * Runs one numbered load step and returns true, except for step 26, which returns false as the
     * only signal that loading is done. Step numbers without a case (4, 6, 7, 13 and others) do
     * nothing and still return true, so the caller can walk through every number in turn. Step 12
     * runs once for each of its twelve sprite slots by lowering sceneStep, which loads at most one
     * sprite per call.
     */
    private static boolean runLoadStep(int step) {
        switch (step) {
            case 1:
                {
                    button[0].finish();
                    // Sets bit flags[2] in the track group's byte and bit flags[0] in
                    // bossPhase. For example, track 3 of group 1 sets bit 3 of seenEventMask[1],
                    // giving it the value 8 if nothing else was set; repeated plays leave the bit
                    // unchanged.
                    seenEventMask[flags[1]] |= 1 << flags[2];
                    bossPhase |= 1 << flags[0];
                    syncRecordStore(true);
                    // Drops the menu image reference just before System.gc so that its memory can
                    // be reclaimed before the track tables are loaded.
                    splashImage = null;
                    // Flags start false on every load; steps 9, 10 and 11 set them and step 12
                    // acts on them.
                    spritesNeeded = new boolean[12];
                    System.gc();
                    Assets.open("/7");
                    Assets.loadEntry(0, level);
                    break;
                }
            case 2:
                {
                    Assets.open("/10");
                    Assets.queue(1);
                    Assets.queue(-1);
                    Assets.queue(2);
                    Assets.queue(-1);
                    Assets.queue(-1);
                    Assets.queue(-1);
                    Assets.queue(-1);
                    Assets.queue(3);
                    Assets.queue(-1);
                    Assets.close();
                    // These allocations happen on each pass through step 2, so any strip data left
                    // over from a previous race is thrown away.
                    bandSegment = new int[8];
                    bandX = new int[9];
                    bandDepth = new int[9];
                    bandGroundY = new int[9];
                    bandDirX = new int[8];
                    bandDirDepth = new int[8];
                    bandDirY = new int[8];
                    bandAngle = new int[8];
                    bandScale = new int[9];
                    bandClipTop = new int[8];
                    bandClipLeft = new int[9];
                    bandClipWidth = new int[9];
                    brightness = new short[8];
                    // Each strip can hold at most ten objects and ten cars; the arrays never grow.
                    enemyGrid = new RacerKart[8][10];
                    ammoCounts = new short[8];
                    itemGrid = new RacerKart[8][10];
                    bandLeft = new int[9];
                    bandY = new int[9];
                    bandWidth = new int[9];
                    roadTopY = 117;
                    break;
                }
            case 3:
                {
                    // Looks up the record position of the selected track group, then seeks to it
                    // in "/2" and walks every track entry in that record so that the stream ends
                    // up just past the last one, where the shared track data begins.
                    int trackRecord = trackInfo[flags[1]][0];
                    byte trackIndex = flags[2];
                    int record = trackRecord;
                    int layoutIndex = 0;
                    try {
                        Assets.open("/2");
                        Assets.seek(record);
                        int trackCount = Assets.readByte();
                        for (int i = 0; i < trackCount; i++) {
                            if (i == trackIndex) {
                                // Every track header is 14 bytes. For the chosen track the byte at
                                // position 7 is read as the layout index and the other 13 are
                                // skipped, which keeps the byte count the same as the 14-byte skip
                                // used for the other tracks.
                                Assets.skip(7);
                                layoutIndex = Assets.readByte();
                                Assets.skip(6);
                            } else {
                                Assets.skip(14);
                            }
                            // A count byte is followed by that many 5-byte entries, which are
                            // skipped for every track.
                            Assets.skip(Assets.readByte() * 5);
                            // Each extra entry is 4 bytes (object byte, segment byte, offset
                            // short), which is why entries of other tracks are skipped as
                            // entryCount << 2. Only the chosen track's entries are kept, and only
                            // when there is at least one.
                            int entryCount = Assets.readShort();
                            if (i == trackIndex && entryCount > 0) {
                                extraObjects = new byte[entryCount];
                                extraSegments = new short[entryCount];
                                extraOffsets = new short[entryCount];
                                for (int j = 0; j < entryCount; j++) {
                                    extraObjects[j] = (byte) Assets.readByte();
                                    extraSegments[j] = (short) Assets.readByte();
                                    extraOffsets[j] = (short) Assets.readShort();
                                }
                            } else {
                                Assets.skip(entryCount << 2);
                            }
                        }
                        (trackParams = new int[7])[0] = Assets.readByte();
                        // Stores the value read less 10; a stored byte of 80 gives a fadeStep of
                        // 70.
                        fadeStep = (fadeStep = Assets.readByte()) - 10;
                        roadWidth = Assets.readByte();
                        // Packs three bytes into an opaque 0xAARRGGBB colour. Every colour in this
                        // record is read the same way: red, green, blue, in that order.
                        colorTop = 0xff000000 | Assets.readByte() << 16 | (Assets.readByte() & 0xff) << 8 | Assets.readByte() & 0xff;
                        groundColor = 0xff000000 | Assets.readByte() << 16 | (Assets.readByte() & 0xff) << 8 | Assets.readByte() & 0xff;
                        Assets.readByte();
                        Assets.readByte();
                        Assets.readByte();
                        horizonColor = 0xff000000 | Assets.readByte() << 16 | (Assets.readByte() & 0xff) << 8 | Assets.readByte() & 0xff;
                        fogColor = 0xff000000 | Assets.readByte() << 16 | (Assets.readByte() & 0xff) << 8 | Assets.readByte() & 0xff;
                        fogStart = Assets.readShort();
                        trackParams[2] = Assets.readByte();
                        trackParams[3] = Assets.readByte();
                        trackParams[4] = Assets.readShort();
                        trackParams[5] = Assets.readShort();
                        trackParams[6] = Assets.readShort();
                        grassColorEven = 0xff000000 | Assets.readByte() << 16 | (Assets.readByte() & 0xff) << 8 | Assets.readByte() & 0xff;
                        grassColorOdd = 0xff000000 | Assets.readByte() << 16 | (Assets.readByte() & 0xff) << 8 | Assets.readByte() & 0xff;
                        Assets.readByte();
                        Assets.readByte();
                        Assets.readByte();
                        roadHalfWidth = Assets.readShort();
                        edgeWidth = Assets.readShort();
                        Assets.readByte();
                        Assets.readByte();
                        Assets.readByte();
                        Assets.readByte();
                        Assets.readByte();
                        Assets.readByte();
                        // High nibble holds the lane count, low nibble the mask of marked lanes
                        byte laneByte;
                        laneCount = (byte) (((laneByte = (byte) Assets.readByte()) & 0x70) >> 4);
                        laneMask = (byte) (laneByte & 0xf);
                        // Splits the full road width evenly into lanes and centres them on zero.
                        // With roadHalfWidth 300 and 3 lanes, laneWidth = 600 / 3 = 200 and
                        // firstLaneOffset = -(200 * 3) / 2 + 100 = -200, giving lane centres at
                        // -200, 0 and 200.
                        firstLaneOffset = -((laneWidth = (roadHalfWidth << 1) / laneCount) * laneCount) / 2 + laneWidth / 2;
                        markedLanes = 0;
                        // Counts the set mask bits among the first laneCount lanes only. With a
                        // mask of 0b0101 and 3 lanes, markedLanes is 2; a bit set at or beyond
                        // laneCount is ignored.
                        for (int i = 0; i < laneCount; i++) {
                            if ((laneMask >> i & 1) == 1) {
                                markedLanes++;
                            }
                        }
                        baseColor = 0xff000000 | Assets.readByte() << 16 | (Assets.readByte() & 0xff) << 8 | Assets.readByte() & 0xff;
                        // These values are read only to move the stream past them; the order of
                        // every read here must match the record layout exactly.
                        Assets.readByte();
                        Assets.readByte();
                        Assets.readByte();
                        Assets.readByte();
                        Assets.readByte();
                        Assets.readByte();
                        Assets.readByte();
                        Assets.readByte();
                        Assets.readByte();
                        Assets.readByte();
                        Assets.readByte();
                        Assets.readByte();
                        Assets.readByte();
                        Assets.readByte();
                        Assets.readByte();
                        Assets.readByte();
                        Assets.readByte();
                        Assets.readByte();
                        Assets.readByte();
                        Assets.readShort();
                        Assets.readShort();
                        Assets.readShort();
                        Assets.readByte();
                        Assets.readByte();
                        Assets.readByte();
                        Assets.readByte();
                        Assets.readByte();
                        Assets.readByte();
                        roadColor = 0xff000000 | Assets.readByte() << 16 | (Assets.readByte() & 0xff) << 8 | Assets.readByte() & 0xff;
                        laneMarkColor = 0xff000000 | Assets.readByte() << 16 | (Assets.readByte() & 0xff) << 8 | Assets.readByte() & 0xff;
                        buildingGap = Assets.readShort();
                        buildingFrontShade = Assets.readByte();
                        buildingLeftShade = Assets.readByte();
                        buildingRightShade = Assets.readByte();
                        // With no palette entries the three palette arrays are set to null rather
                        // than left empty, so code that reads them must check for null.
                        if ((paletteCount = Assets.readByte()) != 0) {
                            buildingColors = new int[paletteCount];
                            paletteStart = new short[paletteCount];
                            paletteEnd = new short[paletteCount];
                            for (int i = 0; i < paletteCount; i++) {
                                buildingColors[i] = 0xff000000 | Assets.readByte() << 16 | (Assets.readByte() & 0xff) << 8 | Assets.readByte() & 0xff;
                                paletteStart[i] = (short) Assets.readShort();
                                paletteEnd[i] = (short) Assets.readShort();
                            }
                        } else {
                            buildingColors = null;
                            paletteStart = null;
                            paletteEnd = null;
                        }
                        int objectCount;
                        // One fixed-size entry per object type. When the count is zero or less,
                        // the object arrays from an earlier load are left in place.
                        if ((objectCount = Assets.readShort()) > 0) {
                            objectWidths = new int[objectCount];
                            objectHeights = new int[objectCount];
                            entries = new short[objectCount][];
                            altEntries = new short[objectCount][];
                            for (int i = 0; i < objectCount; i++) {
                                // 255 marks an unused entry
                                int rawFrameSet;
                                int frameSet = (rawFrameSet = Assets.readByte()) == 255 ? -1 : rawFrameSet;
                                int rawFrame;
                                int frame = (rawFrame = Assets.readByte()) == 255 ? -1 : rawFrame;
                                int rawAnimSet;
                                int animSet = (rawAnimSet = Assets.readByte()) == 255 ? -1 : rawAnimSet;
                                int rawAnimFrame;
                                int animFrame = (rawAnimFrame = Assets.readByte()) == 255 ? -1 : rawAnimFrame;
                                // A frame pair is kept only when both of its bytes are valid;
                                // otherwise entries[i] stays null. The same applies to the
                                // animation triple below.
                                if (frameSet >= 0 && frame >= 0) {
                                    entries[i] = new short[2];
                                    entries[i][0] = (short) frameSet;
                                    entries[i][1] = (short) frame;
                                }
                                if (animSet >= 0 && animFrame >= 0) {
                                    altEntries[i] = new short[3];
                                    altEntries[i][0] = (short) animSet;
                                    altEntries[i][1] = (short) animFrame;
                                    // The third value of an animation entry starts at zero for
                                    // every object.
                                    altEntries[i][2] = 0;
                                }
                                objectWidths[i] = Assets.readShort();
                                objectHeights[i] = Assets.readShort();
                            }
                        }
                        if ((shapeCount = Assets.readShort()) > 0) {
                            shapePartCounts = new byte[shapeCount];
                            shapeParts = new short[shapeCount][][];
                            shapeOutlines = new short[shapeCount][];
                            for (int i = 0; i < shapeCount; i++) {
                                int outlineLength;
                                if ((outlineLength = Assets.readByte()) > 0) {
                                    // An outline of length n holds n pairs of shorts, so 2n values
                                    // are read; a length of 0 leaves the outline null.
                                    shapeOutlines[i] = new short[outlineLength << 1];
                                    for (int j = 0; j < shapeOutlines[i].length; j++) {
                                        shapeOutlines[i][j] = (short) Assets.readShort();
                                    }
                                }
                                shapePartCounts[i] = (byte) Assets.readByte();
                                shapeParts[i] = new short[shapePartCounts[i]][];
                                for (int j = 0; j < shapePartCounts[i]; j++) {
                                    byte partType;
                                    // The part type decides how many values follow: type 0 has
                                    // three bytes, types 1 and 3 have four shorts, and type 2 has
                                    // six shorts. Slot 0 of every part keeps the type. Any other
                                    // type reads nothing and leaves the slot null.
                                    if ((partType = (byte) Assets.readByte()) == 0) {
                                        shapeParts[i][j] = new short[4];
                                        shapeParts[i][j][0] = (short) partType;
                                        shapeParts[i][j][1] = (short) Assets.readByte();
                                        shapeParts[i][j][2] = (short) Assets.readByte();
                                        shapeParts[i][j][3] = (short) Assets.readByte();
                                    } else if (partType == 1) {
                                        shapeParts[i][j] = new short[5];
                                        shapeParts[i][j][0] = (short) partType;
                                        shapeParts[i][j][1] = (short) Assets.readShort();
                                        shapeParts[i][j][2] = (short) Assets.readShort();
                                        shapeParts[i][j][3] = (short) Assets.readShort();
                                        shapeParts[i][j][4] = (short) Assets.readShort();
                                    } else if (partType == 2) {
                                        shapeParts[i][j] = new short[7];
                                        shapeParts[i][j][0] = (short) partType;
                                        shapeParts[i][j][1] = (short) Assets.readShort();
                                        shapeParts[i][j][2] = (short) Assets.readShort();
                                        shapeParts[i][j][3] = (short) Assets.readShort();
                                        shapeParts[i][j][4] = (short) Assets.readShort();
                                        shapeParts[i][j][5] = (short) Assets.readShort();
                                        shapeParts[i][j][6] = (short) Assets.readShort();
                                    } else if (partType == 3) {
                                        shapeParts[i][j] = new short[5];
                                        shapeParts[i][j][0] = (short) partType;
                                        shapeParts[i][j][1] = (short) Assets.readShort();
                                        shapeParts[i][j][2] = (short) Assets.readShort();
                                        shapeParts[i][j][3] = (short) Assets.readShort();
                                        shapeParts[i][j][4] = (short) Assets.readShort();
                                    }
                                }
                            }
                        }
                        if ((gradientCount = Assets.readShort()) > 0) {
                            gradientPositions = new int[gradientCount];
                            gradientTypes = new byte[gradientCount];
                            // Each gradient has exactly two colours, read one after the other.
                            gradientColors = new int[gradientCount][2];
                            for (int i = 0; i < gradientCount; i++) {
                                gradientPositions[i] = Assets.readShort();
                                gradientTypes[i] = (byte) Assets.readByte();
                                for (int j = 0; j < 2; j++) {
                                    gradientColors[i][j] = 0xff000000 | Assets.readByte() << 16 | (Assets.readByte() & 0xff) << 8 | Assets.readByte() & 0xff;
                                }
                            }
                        }
                        if ((placementCount = Assets.readShort()) > 0) {
                            placementObjects = new byte[placementCount];
                            placementOffsets = new short[placementCount];
                            for (int i = 0; i < placementCount; i++) {
                                placementObjects[i] = (byte) Assets.readByte();
                                placementOffsets[i] = (short) Assets.readShort();
                            }
                        }
                        // Sets the opponent count from the game mode: modes 0 and 1 give 7, modes
                        // 2 and 3 give 0, mode 4 gives 5 and mode 5 gives 1. Any other mode keeps
                        // the value from an earlier load.
                        switch (difficulty) {
                            case 0:
                            case 1:
                                opponentCount = 7;
                                break;
                            case 2:
                            case 3:
                                opponentCount = 0;
                                break;
                            case 4:
                                opponentCount = 5;
                                break;
                            case 5:
                                opponentCount = 1;
                                break;
                            default:
                                break;
                        }
                        // The table has one more row than there are opponents; that last row is
                        // not filled and stays all zeros.
                        RacerKart.healthBars = new int[opponentCount + 1][];
                        for (int i = 0; i < opponentCount + 1; i++) {
                            RacerKart.healthBars[i] = new int[3];
                        }
                        for (int i = 0; i < opponentCount; i++) {
                            if (i < 3) {
                                // The first three opponents get 30/128 of checkpoint and the
                                // rest get 20/128. With a checkpoint of 256 that is 60 and 40. Both
                                // speed columns start equal, and column 2 keeps the opponent's
                                // index.
                                RacerKart.healthBars[i][1] = 30 * checkpoint >> 7;
                            } else {
                                RacerKart.healthBars[i][1] = 20 * checkpoint >> 7;
                            }
                            RacerKart.healthBars[i][0] = RacerKart.healthBars[i][1];
                            RacerKart.healthBars[i][2] = i;
                        }
                        Assets.readByte();
                        // Each earlier layout is a segment count followed by 5 bytes per segment:
                        // a 2-byte packed word, a 2-byte object word and a 1-byte shade. Skipping
                        // count * 5 bytes therefore lands on the next layout's count.
                        for (int i = 0; i < layoutIndex; i++) {
                            Assets.skip((segmentCount = Assets.readShort()) * 5);
                        }
                        curveDelta = new int[segmentCount = Assets.readShort()];
                        segmentPitch = new int[segmentCount];
                        segmentLaneFlags = new byte[segmentCount];
                        for (int i = 0; i < segmentCount; i++) {
                            // Each word packs a signed 5-bit curve, a signed 5-bit hill and 6 flag bits
                            int packed;
                            int curve;
                            // Bits 11 to 15 form the curve and bits 6 to 10 the hill, each
                            // sign-extended from five bits to the range -16 to 15. The value is
                            // then scaled by 2048 / 360 with integer division: a curve of 5 gives
                            // 10240 / 360 = 28, and -3 gives -6144 / 360 = -17.
                            if ((curve = (packed = Assets.readShort()) >> 11 & 0x1f) > 15) {
                                curve -= 32;
                            }
                            curveDelta[i] = (curve << 11) / 360;
                            int hill;
                            if ((hill = packed >> 6 & 0x1f) > 15) {
                                hill -= 32;
                            }
                            segmentPitch[i] = (hill << 11) / 360;
                            // The low six bits of the packed word are stored as the segment's
                            // flags.
                            segmentLaneFlags[i] = (byte) (packed & 0x3f);
                        }
                        segmentObjects = new short[segmentCount];
                        for (int i = 0; i < segmentCount; i++) {
                            short value = (short) Assets.readShort();
                            segmentObjects[i] = value;
                            // Only words whose top nibble is 4 (0x4000) refer to a placement. In
                            // modes 4 and 5 the placed object is kept only when its frame value is
                            // 1 or 2; any other object is cleared from the segment.
                            if ((value & 0xf000) == 16384) {
                                int object = placementObjects[value & 0x7ff] & 0xff;
                                short objectType = entries[object][1];
                                if ((difficulty == 5 || difficulty == 4) && objectType != 1 && objectType != 2) {
                                    segmentObjects[i] = 0;
                                }
                            }
                        }
                        // Append the chosen track's own placements to the shared tables
                        if (extraObjects != null) {
                            // Builds arrays long enough for the shared and the extra placements
                            // and copies the shared ones first, so their indexes stay unchanged.
                            byte[] mergedObjects = new byte[placementObjects.length + extraObjects.length];
                            short[] mergedOffsets = new short[placementOffsets.length + extraOffsets.length];
                            System.arraycopy(placementObjects, 0, mergedObjects, 0, placementObjects.length);
                            System.arraycopy(extraObjects, 0, mergedObjects, placementObjects.length, extraObjects.length);
                            System.arraycopy(placementOffsets, 0, mergedOffsets, 0, placementOffsets.length);
                            System.arraycopy(extraOffsets, 0, mergedOffsets, placementOffsets.length, extraOffsets.length);
                            for (int i = 0; i < extraObjects.length; i++) {
                                short segment = extraSegments[i];
                                // Each extra placement goes after the shared ones: with 20 shared
                                // placements and 3 extras, the extra segments get 4116, 4117 and
                                // 4118. This overwrites whatever object the layout gave those
                                // segments, and the merge happens after the mode filter above, so
                                // extras are never filtered out.
                                segmentObjects[segment] = (short) (4096 + placementObjects.length + i);
                            }
                            placementObjects = mergedObjects;
                            placementOffsets = mergedOffsets;
                            // Clearing the extras means the next load starts without them unless
                            // the next track lists its own.
                            extraObjects = null;
                            extraSegments = null;
                            extraOffsets = null;
                        }
                        segmentShades = new byte[segmentCount];
                        for (int i = 0; i < segmentCount; i++) {
                            segmentShades[i] = (byte) Assets.readByte();
                        }
                        // Both tables have six more slots than there are object types.
                        animImages = new Image[objectCount + 6][];
                        frameOffsets = new byte[objectCount + 6][];
                        (zoomDistances = new int[4])[0] = 280;
                        zoomDistances[1] = 280;
                        zoomDistances[2] = 260;
                        zoomDistances[3] = 250;
                        (zoomSizes = new int[4])[0] = 128;
                        zoomSizes[1] = 128;
                        zoomSizes[2] = 120;
                        zoomSizes[3] = 115;
                        (zoomOffsets = new int[4])[0] = 0;
                        zoomOffsets[1] = 0;
                        zoomOffsets[2] = 10;
                        zoomOffsets[3] = 20;
                        Assets.close();
                        break;
                    } catch (Exception ex) {
                        break;
                    }
                }
            case 5:
                {
                    Assets.open("/4");
                    // trackParams[0] was read in step 3, which must come before this step.
                    pauseImage = Assets.loadImage(trackParams[0]);
                    Assets.close();
                    break;
                }
            case 8:
                rebuildEntries(false);
                break;
            case 9:
                spritesNeeded[0] = true;
                break;
            case 10:
                spritesNeeded[10] = true;
                spritesNeeded[11] = true;
                break;
            case 11:
                {
                    // Step 11 must run after step 3, which sets segmentCount, and after step 2 or
                    // 1, which create the arrays used below. loadStage returns the sprite slot for
                    // the chosen car, and that slot is then flagged for loading.
                    player = new RacerKart(0);
                    playerSpriteIndex = loadStage(carInfo[flags[0]][0], player);
                    // Puts the player in the last segment at offset 1023; offsets wrap at 1024, as
                    // the camera step in step 24 shows. The previous-position fields are made
                    // equal to the current ones.
                    player.segment = segmentCount - 1;
                    player.segProgress = 1023;
                    player.lateralPos = 0;
                    player.prevSegment = player.segment;
                    player.prevSegProgress = player.segProgress;
                    player.prevLateralPos = player.lateralPos;
                    player.speed = 0;
                    RacerKart.gearIndex = 1;
                    player.active = true;
                    targetSlot = -1;
                    int carSprite = playerSpriteIndex;
                    spritesNeeded[carSprite] = true;
                    aiRacers = new RacerKart[2];
                    for (int i = 0; i < 2; i++) {
                        aiRacers[i] = new RacerKart(4);
                    }
                    int i = 0;
                    (ghost = new RacerKart(1)).copyFrom(player);
                    ghost.dims[5] >>= 1;
                    auxObject = new RacerKart(3);
                    loadStage(4, auxObject);
                    auxObject.dims[5] >>= 1;
                    spritesNeeded[1] = true;
                    spritesNeeded[7] = true;
                    spriteLoadIndex = 0;
                    // "/8" stays open after this step because step 12 reads the sprites from it
                    // and closes it after the twelfth slot.
                    Assets.open("/8");
                    break;
                }
            case 12:
                // Slots whose flag is false are passed over without reading anything, and their
                // sprites entry is not touched.
                if (spritesNeeded[spriteLoadIndex]) {
                    int loadIndex = spriteLoadIndex;
                    int i = 0;
                    int index = loadIndex;
                    sprites[index] = createLayer(index, false);
                }
                // After slot 11 the index goes back to 0 and the resource is closed, ready for the
                // next load.
                if (++spriteLoadIndex >= 12) {
                    spriteLoadIndex = 0;
                    Assets.close();
                    break;
                }
                // Stay on this step until every sprite slot has been visited
                sceneStep--;
                break;
            case 14:
                // Each sprite used here must have been loaded in step 12, which the flags set in
                // steps 9 to 11 ensure. Slot 11 asks for two sets before one load call.
                sprites[1].prepareFrame(0, 0, -1, -1);
                sprites[1].finish();
                sprites[0].prepareFrame(0, 0, -1, -1);
                sprites[0].finish();
                sprites[11].prepareFrame(0, 0, -1, -1);
                sprites[11].prepareFrame(1, 0, -1, -1);
                sprites[11].finish();
                sprites[10].prepareFrame(0, 0, -1, -1);
                sprites[10].finish();
                focusSprite = sprites[10];
                // These statics give the car code direct access to the effect, kart, shadow and
                // wheel sprites.
                RacerKart.effectSprites = sprites[10];
                RacerKart.kartSprites = sprites[playerSpriteIndex];
                RacerKart.shadowSprites = sprites[1];
                RacerKart.wheelSprites = sprites[0];
                break;
            case 15:
                {
                    int color;
                    // Picks a colour set that differs from the player's chosen one. If the draw
                    // equals the chosen colour it moves on by one, wrapping around: with 4 colours
                    // and a chosen colour of 3, a draw of 3 becomes 0.
                    if ((color = Assets.random(0, player.colorCount)) == equipLevels[flags[0]][0]) {
                        color = (color + 1) % player.colorCount;
                    }
                    Sprite anim = sprites[playerSpriteIndex];
                    sprites[playerSpriteIndex].setPalette(color);
                    anim.prepareFrame(color, 0, -1, -1);
                    // Frame groups 0 and 1 are assigned from the player's sprite slot, using
                    // source groups 2 and 3 unless grounded is set, in which case both use
                    // group 0.
                    createScaledSprite(0, playerSpriteIndex, player.grounded ? 0 : 2, 3);
                    createScaledSprite(1, playerSpriteIndex, player.grounded ? 0 : 3, 3);
                    break;
                }
            case 16:
                {
                    Sprite anim = sprites[playerSpriteIndex];
                    byte color = equipLevels[flags[0]][0];
                    // Switches the player sprite back to the car's chosen colour after step 15
                    // used another one, then loads that set; this step must come after step 15.
                    anim.palette = color;
                    anim.prepareFrame(color, 0, -1, -1);
                    anim.finish();
                    break;
                }
            case 19:
                rebuildEntries(true);
                break;
            case 20:
                {
                    Sprite anim;
                    (anim = sprites[7]).prepareFrame(0, 0, -1, -1);
                    anim.finish();
                    // Only frames 0 and 1 of the current set are kept; every other frame reference
                    // is set to null after loading.
                    for (int i = 0; i < anim.frameCount; i++) {
                        if (i < 0 || i > 1) {
                            anim.frames[anim.palette][i] = null;
                        }
                    }
                    break;
                }
            case 21:
                {
                    // progressMax starts at 4096 before upgrades, and step 24 then uses it to fill
                    // distance, so this step must run first. scaleByWeight is given kind 0 for the
                    // four speedTargets, kind 3 for progressMax and kind 1 for grip, always with the
                    // same upgrade levels.
                    progressMax = 4096;
                    RacerKart playerCar = player;
                    int[] levels = colorsA;
                    RacerKart car = playerCar;
                    for (int i = 0; i < 4; i++) {
                        car.speedTargets[i] = scaleByWeight(car.speedTargets[i], 0, levels);
                    }
                    progressMax = scaleByWeight(progressMax, 3, levels);
                    car.grip = scaleByWeight(car.grip, 1, levels);
                    break;
                }
            case 24:
                // Resets all race state, so it must be the last step that changes the race before
                // play. It relies on the player, auxObject, ghost and aiRacers created in step 11 and on
                // progressMax from step 21.
                focalLength = 128;
                cameraDistance = 1080;
                cameraAngle = 0;
                raceWon = false;
                hasLeader = false;
                for (int i = 0; i < 2; i++) {
                    aiRacers[i].active = false;
                }
                ghost.active = false;
                auxObject.active = false;
                player.placeAt(0, segmentCount - 1, 1023, 0);
                player.speed = 0;
                RacerKart.gearIndex = 1;
                player.active = true;
                targetSlot = -1;
                hudY = 0;
                pitchBase = 0;
                currentSegment = player.segment;
                // The camera starts 640 units behind the player. With an offset of 1023 that is
                // 383 in the same segment. With an offset of 100 it gives -540, which wraps to 484
                // in the previous segment, and segment 0 wraps to segmentCount - 1.
                cameraCol = player.segProgress - 640;
                camX = player.lateralPos;
                lateralVel = 0;
                baseX = 0;
                baseY = 0;
                // The camera starts behind the player, possibly in the previous segment
                if (cameraCol < 0) {
                    cameraCol += 1024;
                    if (--currentSegment < 0) {
                        currentSegment += segmentCount;
                    }
                }
                backgroundX = 0;
                horizonY = 60;
                speed = 0;
                spawnInterval = 4000;
                bonusTimer = 4000;
                // The player starts with a quarter of full energy, so 1024 out of 4096; mode 4
                // changes this to full energy below.
                distance = progressMax / 4;
                bonus = 0;
                dialogIndex = 0;
                cutsceneTime = 0;
                hasRecord = false;
                camX = player.lateralPos;
                bonusMeter = 0;
                cooldownUntil = -1;
                comboTimer = 0;
                RacerKart.spawnBonus();
                // Mode 5 has one rival, mode 3 has none, mode 2 has as many as counters has slots
                // (three), and every other mode has opponentCount.
                if (difficulty == 5) {
                    driveLevel = 1;
                } else if (difficulty == 3) {
                    driveLevel = 0;
                } else if (difficulty == 2) {
                    driveLevel = counters.length;
                } else {
                    driveLevel = opponentCount;
                }
                deadlineTime = 0L;
                lapCount = 3;
                // counters2 is zeroed before the mode changes below, so mode 4's += on counters2[13]
                // leaves exactly 10000.
                for (int i = 0; i < counters2.length; i++) {
                    counters2[i] = 0;
                }
                cheatProgress = 0;
                // The default of three laps changes to two in mode 5 (which also sets bonusScore to
                // 80) and to one in mode 3. Mode 4 keeps three laps but starts with 10000 points
                // and full energy.
                if (difficulty == 5) {
                    bonusScore = 80;
                    lapCount = 2;
                } else if (difficulty == 4) {
                    bonus = 10000;
                    counters2[13] += 10000;
                    distance = progressMax;
                } else if (difficulty == 3) {
                    lapCount = 1;
                }
                fresh = false;
                animIndex = 0;
                bannerStep = -1;
                bannerTextId = -1;
                // The 100 by 18 HUD image and its Graphics are made only once and then reused for
                // every later race.
                if (hudBuffer == null) {
                    bannerGfx = (hudBuffer = Image.createImage(100, 18)).getGraphics();
                }
                backgroundY = fadeStep;
                backgroundX = 0;
                RacerKart.clearOverlay();
                coinCount = 0;
                dying = false;
                dirtyFlags = 0;
                // The rank starts at the rival count, so with seven rivals the player starts at
                // rank 7.
                prevPosition = driveLevel;
                startRpm = 1024;
                camOffset = 0;
                attack = 0;
                cameraHeight = 0;
                obstacleHits = 0;
                pointTotal = 0;
                // Recomputes the same speeds as step 3, so each race starts from those values
                // whatever has changed them since.
                for (int i = 0; i < opponentCount; i++) {
                    if (i < 3) {
                        RacerKart.healthBars[i][1] = 30 * checkpoint >> 7;
                    } else {
                        RacerKart.healthBars[i][1] = 20 * checkpoint >> 7;
                    }
                    RacerKart.healthBars[i][0] = RacerKart.healthBars[i][1];
                    RacerKart.healthBars[i][2] = i;
                }
                // The flags are no longer needed once the race is reset; running steps 9 to 12
                // again would need a new array from step 1.
                spritesNeeded = null;
                break;
            case 26:
                return false;
            default:
                break;
        }
        return true;
    }
}
