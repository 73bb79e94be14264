/*
 * Builds a race step by step before it starts, one numbered step for each call to runLoadStep. The
 * steps record which car and track were played, give out the per-strip buffers, and read the
 * chosen track's record from resource "/2" into the static colour, lane, segment, object, shape
 * and placement tables. Later steps load the background, create the player, pacer, ghost and extra
 * cars, load the sprite slots flagged in spritesNeeded, apply upgrades and reset every race
 * counter. All steps talk only through shared static fields, so their order matters: step 11 opens
 * "/8", which step 12 reads from and closes, and step 21 must set maxEnergy before step 24 derives
 * energy from it.
 */
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All race and track state lives in static fields, so the load steps and the rest of the game read
 * and write one shared set of values, and every instance of the canvas sees the same data.
 */
public final class GameCanvas extends FullCanvas implements Runnable {
    private static byte[] flagBytes;
    private static int[][] trackRecords;
    private static int[][] carRecords;
    static int tickCount = 0;
    /**
     * Load step counter. runLoadStep changes it only in step 12, where it is lowered by one on
     * every call except the one that visits the last sprite slot.
     */
    private static byte loadStage;
    private static int soundSetting;
    private static Image menuImage;
    private static boolean[] optionFlags;
    /**
     * Index 0 picks the car record in carRecords and its colour row in carColors, index 1 picks
     * the record in trackRecords, and index 2 picks the track inside that record; step 1 also uses
     * all three as bit positions in the played masks.
     */
    private static byte[] selection;
    static int gameMode;
    /**
     * Only the length of this array, three, is read here: it becomes rivalCount in game mode 2.
     */
    private static int[] modeSlots = new int[3];
    private static boolean raceEnded;
    static boolean playerWon;
    /**
     * Zeroed at every race reset before the mode adjustments run, so in mode 4 entry 13 starts the
     * race at exactly 10000.
     */
    static int[] stats;
    private static int[] upgrades;
    /**
     * Entry [car][0] is the colour chosen for that car. Step 15 picks a different colour, and step
     * 16 puts this one back on the player sprite.
     */
    private static byte[][] carColors;
    private static int carsPlayed;
    private static byte[] tracksPlayed;
    static int raceTime;
    static int points;
    private static int bonus;
    static int energy;
    static int maxEnergy;
    private static int pendingTimer;
    private static int pendingIndex;
    private static long startTime;
    static int overtakes;
    private static int playerRank;
    private static int viewScale;
    private static boolean boosting;
    /**
     * Sprite slots 0 to 11, filled by step 12 only where spritesNeeded is set; step 14 and step 15
     * then read slots 0, 1, 7, 10, 11 and the player's slot directly.
     */
    static Animation[] sprites;
    private static byte[][] spriteData;
    private static Image[][] spriteImages;
    private static int hudTimer;
    private static int hudMessage;
    private static Image hudBuffer;
    private static Graphics hudGraphics;
    private static int hudIcon;
    static Animation[] menuSprites;
    private static Animation effectSprite;
    private static byte raceState;
    private static int collisionTimer;
    private static boolean braking;
    static int viewHeight;
    private static int viewDistance;
    static int lapTime;
    static int distance;
    private static int cameraSpeed;
    private static int cameraSegment;
    private static int cameraOffset;
    private static int cameraLane;
    private static int cameraTilt;
    private static int shakeTimer;
    static int cameraX;
    static int cameraY;
    static int cameraTurn;
    static int timeLimit;
    private static int[] trackParams;
    private static Image backgroundImage;
    private static int backgroundScroll;
    private static int horizonY;
    private static int currentHorizonY;
    private static int roadWidth;
    private static int skyOffset;
    private static int skyColor;
    private static int skyAltColor;
    private static int groundColor;
    private static int groundAltColor;
    private static int stripeLength;
    private static int roadColor;
    private static int roadAltColor;
    static int roadHalfWidth;
    static int edgeWidth;
    private static int laneColor;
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
     * segmentCurves, segmentHills and segmentFlags have one entry per segment of the chosen layout
     * and always share the length segmentCount.
     */
    static int[] segmentCurves;
    static int[] segmentHills;
    static byte[] segmentFlags;
    static int opponentCount;
    private static int shapeCount;
    private static byte[] shapePartCounts;
    private static short[][][] shapeParts;
    static short[][] shapeOutlines;
    private static int gradientCount;
    private static int[] gradientPositions;
    private static int[][] gradientColors;
    private static byte[] gradientTypes;
    static short[][] objectFrames;
    static short[][] objectAnimations;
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
     * The strip arrays are sized in step 2: eight entries for most of them and nine for stripX,
     * stripY, stripWidth, stripScale, stripDepth, stripCurve, stripSegment, stripOffset and
     * stripHill, so any loop over them must respect that one-entry difference.
     */
    static int[] stripTop;
    static int[] stripX;
    static int[] stripY;
    static int[] stripWidth;
    static int[] stripBottom;
    static int[] stripLeft;
    static int[] stripRight;
    static int[] stripShade;
    private static int[] stripScale;
    private static int[] stripColor;
    private static int[] stripDepth;
    private static int[] stripCurve;
    private static short[] stripObjectCounts;
    /**
     * Up to ten entries per strip; stripObjectCounts and stripCarCounts hold how many of the ten
     * slots are in use.
     */
    private static Car[][] stripObjects;
    private static short[] stripCarCounts;
    private static Car[][] stripCars;
    private static int horizonLine;
    private static int[] stripSegment;
    private static int[] stripOffset;
    private static int[] stripHill;
    private static int fogDistance;
    private static int fogRed;
    private static int fogGreen;
    private static int fogBlue;
    private static int paletteCount;
    private static int[] paletteColors;
    private static short[] paletteStart;
    private static short[] paletteEnd;
    private static int markerColor;
    private static int markerAltColor;
    private static int[] zoomDistances;
    private static int[] zoomSizes;
    private static int[] zoomOffsets;
    private static int playerSpriteIndex;
    private static int spriteLoadIndex;
    static Car player;
    static Car pacer;
    static Car ghost;
    static Car[] extras;
    static int rivalCount;
    private static int finishTimer;
    static boolean finished;
    static int timeBonus;
    static int lapCount;
    static int currentLap;
    /**
     * One flag per sprite slot. It is created in step 1, set by steps 9 to 11, read by step 12 and
     * cleared to null by step 24, so those steps cannot run again without step 1 first.
     */
    private static boolean[] spritesNeeded;

    /**
     * Runs one numbered load step and returns true, except for step 26, which returns false as the
     * only signal that loading is done. Step numbers without a case (4, 6, 7, 13 and others) do
     * nothing and still return true, so the caller can walk through every number in turn. Step 12
     * runs once for each of its twelve sprite slots by lowering loadStage, which loads at most one
     * sprite per call.
     */
    private static boolean runLoadStep(int step) {
        switch (step) {
            case 1:
                {
                    menuSprites[0].load();
                    // Sets bit selection[2] in the track group's byte and bit selection[0] in
                    // carsPlayed. For example, track 3 of group 1 sets bit 3 of tracksPlayed[1],
                    // giving it the value 8 if nothing else was set; repeated plays leave the bit
                    // unchanged.
                    tracksPlayed[selection[1]] |= 1 << selection[2];
                    carsPlayed |= 1 << selection[0];
                    updateProgress(true);
                    // Drops the menu image reference just before System.gc so that its memory can
                    // be reclaimed before the track tables are loaded.
                    menuImage = null;
                    // Flags start false on every load; steps 9, 10 and 11 set them and step 12
                    // acts on them.
                    spritesNeeded = new boolean[12];
                    System.gc();
                    Resources.open("/7");
                    Resources.loadEntry(0, soundSetting);
                    break;
                }
            case 2:
                {
                    Resources.open("/10");
                    Resources.queue(1);
                    Resources.queue(-1);
                    Resources.queue(2);
                    Resources.queue(-1);
                    Resources.queue(-1);
                    Resources.queue(-1);
                    Resources.queue(-1);
                    Resources.queue(3);
                    Resources.queue(-1);
                    Resources.close();
                    // These allocations happen on each pass through step 2, so any strip data left
                    // over from a previous race is thrown away.
                    stripTop = new int[8];
                    stripX = new int[9];
                    stripY = new int[9];
                    stripWidth = new int[9];
                    stripBottom = new int[8];
                    stripLeft = new int[8];
                    stripRight = new int[8];
                    stripShade = new int[8];
                    stripScale = new int[9];
                    stripColor = new int[8];
                    stripDepth = new int[9];
                    stripCurve = new int[9];
                    stripObjectCounts = new short[8];
                    // Each strip can hold at most ten objects and ten cars; the arrays never grow.
                    stripObjects = new Car[8][10];
                    stripCarCounts = new short[8];
                    stripCars = new Car[8][10];
                    stripSegment = new int[9];
                    stripOffset = new int[9];
                    stripHill = new int[9];
                    horizonLine = 117;
                    break;
                }
            case 3:
                {
                    // Looks up the record position of the selected track group, then seeks to it
                    // in "/2" and walks every track entry in that record so that the stream ends
                    // up just past the last one, where the shared track data begins.
                    int trackRecord = trackRecords[selection[1]][0];
                    byte trackIndex = selection[2];
                    int record = trackRecord;
                    int layoutIndex = 0;
                    try {
                        Resources.open("/2");
                        Resources.seek(record);
                        int trackCount = Resources.readByte();
                        for (int i = 0; i < trackCount; i++) {
                            if (i == trackIndex) {
                                // Every track header is 14 bytes. For the chosen track the byte at
                                // position 7 is read as the layout index and the other 13 are
                                // skipped, which keeps the byte count the same as the 14-byte skip
                                // used for the other tracks.
                                Resources.skip(7);
                                layoutIndex = Resources.readByte();
                                Resources.skip(6);
                            } else {
                                Resources.skip(14);
                            }
                            // A count byte is followed by that many 5-byte entries, which are
                            // skipped for every track.
                            Resources.skip(Resources.readByte() * 5);
                            // Each extra entry is 4 bytes (object byte, segment byte, offset
                            // short), which is why entries of other tracks are skipped as
                            // entryCount << 2. Only the chosen track's entries are kept, and only
                            // when there is at least one.
                            int entryCount = Resources.readShort();
                            if (i == trackIndex && entryCount > 0) {
                                extraObjects = new byte[entryCount];
                                extraSegments = new short[entryCount];
                                extraOffsets = new short[entryCount];
                                for (int j = 0; j < entryCount; j++) {
                                    extraObjects[j] = (byte) Resources.readByte();
                                    extraSegments[j] = (short) Resources.readByte();
                                    extraOffsets[j] = (short) Resources.readShort();
                                }
                            } else {
                                Resources.skip(entryCount << 2);
                            }
                        }
                        (trackParams = new int[7])[0] = Resources.readByte();
                        // Stores the value read less 10; a stored byte of 80 gives a horizonY of
                        // 70.
                        horizonY = (horizonY = Resources.readByte()) - 10;
                        roadWidth = Resources.readByte();
                        // Packs three bytes into an opaque 0xAARRGGBB colour. Every colour in this
                        // record is read the same way: red, green, blue, in that order.
                        skyColor = 0xff000000 | Resources.readByte() << 16 | (Resources.readByte() & 0xff) << 8 | Resources.readByte() & 0xff;
                        skyAltColor = 0xff000000 | Resources.readByte() << 16 | (Resources.readByte() & 0xff) << 8 | Resources.readByte() & 0xff;
                        Resources.readByte();
                        Resources.readByte();
                        Resources.readByte();
                        groundColor = 0xff000000 | Resources.readByte() << 16 | (Resources.readByte() & 0xff) << 8 | Resources.readByte() & 0xff;
                        groundAltColor = 0xff000000 | Resources.readByte() << 16 | (Resources.readByte() & 0xff) << 8 | Resources.readByte() & 0xff;
                        stripeLength = Resources.readShort();
                        trackParams[2] = Resources.readByte();
                        trackParams[3] = Resources.readByte();
                        trackParams[4] = Resources.readShort();
                        trackParams[5] = Resources.readShort();
                        trackParams[6] = Resources.readShort();
                        roadColor = 0xff000000 | Resources.readByte() << 16 | (Resources.readByte() & 0xff) << 8 | Resources.readByte() & 0xff;
                        roadAltColor = 0xff000000 | Resources.readByte() << 16 | (Resources.readByte() & 0xff) << 8 | Resources.readByte() & 0xff;
                        Resources.readByte();
                        Resources.readByte();
                        Resources.readByte();
                        roadHalfWidth = Resources.readShort();
                        edgeWidth = Resources.readShort();
                        Resources.readByte();
                        Resources.readByte();
                        Resources.readByte();
                        Resources.readByte();
                        Resources.readByte();
                        Resources.readByte();
                        // High nibble holds the lane count, low nibble the mask of marked lanes
                        byte laneByte;
                        laneCount = (byte) (((laneByte = (byte) Resources.readByte()) & 0x70) >> 4);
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
                        laneColor = 0xff000000 | Resources.readByte() << 16 | (Resources.readByte() & 0xff) << 8 | Resources.readByte() & 0xff;
                        // These values are read only to move the stream past them; the order of
                        // every read here must match the record layout exactly.
                        Resources.readByte();
                        Resources.readByte();
                        Resources.readByte();
                        Resources.readByte();
                        Resources.readByte();
                        Resources.readByte();
                        Resources.readByte();
                        Resources.readByte();
                        Resources.readByte();
                        Resources.readByte();
                        Resources.readByte();
                        Resources.readByte();
                        Resources.readByte();
                        Resources.readByte();
                        Resources.readByte();
                        Resources.readByte();
                        Resources.readByte();
                        Resources.readByte();
                        Resources.readByte();
                        Resources.readShort();
                        Resources.readShort();
                        Resources.readShort();
                        Resources.readByte();
                        Resources.readByte();
                        Resources.readByte();
                        Resources.readByte();
                        Resources.readByte();
                        Resources.readByte();
                        markerColor = 0xff000000 | Resources.readByte() << 16 | (Resources.readByte() & 0xff) << 8 | Resources.readByte() & 0xff;
                        markerAltColor = 0xff000000 | Resources.readByte() << 16 | (Resources.readByte() & 0xff) << 8 | Resources.readByte() & 0xff;
                        fogDistance = Resources.readShort();
                        fogRed = Resources.readByte();
                        fogGreen = Resources.readByte();
                        fogBlue = Resources.readByte();
                        // With no palette entries the three palette arrays are set to null rather
                        // than left empty, so code that reads them must check for null.
                        if ((paletteCount = Resources.readByte()) != 0) {
                            paletteColors = new int[paletteCount];
                            paletteStart = new short[paletteCount];
                            paletteEnd = new short[paletteCount];
                            for (int i = 0; i < paletteCount; i++) {
                                paletteColors[i] = 0xff000000 | Resources.readByte() << 16 | (Resources.readByte() & 0xff) << 8 | Resources.readByte() & 0xff;
                                paletteStart[i] = (short) Resources.readShort();
                                paletteEnd[i] = (short) Resources.readShort();
                            }
                        } else {
                            paletteColors = null;
                            paletteStart = null;
                            paletteEnd = null;
                        }
                        int objectCount;
                        // One fixed-size entry per object type. When the count is zero or less,
                        // the object arrays from an earlier load are left in place.
                        if ((objectCount = Resources.readShort()) > 0) {
                            objectWidths = new int[objectCount];
                            objectHeights = new int[objectCount];
                            objectFrames = new short[objectCount][];
                            objectAnimations = new short[objectCount][];
                            for (int i = 0; i < objectCount; i++) {
                                // 255 marks an unused entry
                                int rawFrameSet;
                                int frameSet = (rawFrameSet = Resources.readByte()) == 255 ? -1 : rawFrameSet;
                                int rawFrame;
                                int frame = (rawFrame = Resources.readByte()) == 255 ? -1 : rawFrame;
                                int rawAnimSet;
                                int animSet = (rawAnimSet = Resources.readByte()) == 255 ? -1 : rawAnimSet;
                                int rawAnimFrame;
                                int animFrame = (rawAnimFrame = Resources.readByte()) == 255 ? -1 : rawAnimFrame;
                                // A frame pair is kept only when both of its bytes are valid;
                                // otherwise objectFrames[i] stays null. The same applies to the
                                // animation triple below.
                                if (frameSet >= 0 && frame >= 0) {
                                    objectFrames[i] = new short[2];
                                    objectFrames[i][0] = (short) frameSet;
                                    objectFrames[i][1] = (short) frame;
                                }
                                if (animSet >= 0 && animFrame >= 0) {
                                    objectAnimations[i] = new short[3];
                                    objectAnimations[i][0] = (short) animSet;
                                    objectAnimations[i][1] = (short) animFrame;
                                    // The third value of an animation entry starts at zero for
                                    // every object.
                                    objectAnimations[i][2] = 0;
                                }
                                objectWidths[i] = Resources.readShort();
                                objectHeights[i] = Resources.readShort();
                            }
                        }
                        if ((shapeCount = Resources.readShort()) > 0) {
                            shapePartCounts = new byte[shapeCount];
                            shapeParts = new short[shapeCount][][];
                            shapeOutlines = new short[shapeCount][];
                            for (int i = 0; i < shapeCount; i++) {
                                int outlineLength;
                                if ((outlineLength = Resources.readByte()) > 0) {
                                    // An outline of length n holds n pairs of shorts, so 2n values
                                    // are read; a length of 0 leaves the outline null.
                                    shapeOutlines[i] = new short[outlineLength << 1];
                                    for (int j = 0; j < shapeOutlines[i].length; j++) {
                                        shapeOutlines[i][j] = (short) Resources.readShort();
                                    }
                                }
                                shapePartCounts[i] = (byte) Resources.readByte();
                                shapeParts[i] = new short[shapePartCounts[i]][];
                                for (int j = 0; j < shapePartCounts[i]; j++) {
                                    byte partType;
                                    // The part type decides how many values follow: type 0 has
                                    // three bytes, types 1 and 3 have four shorts, and type 2 has
                                    // six shorts. Slot 0 of every part keeps the type. Any other
                                    // type reads nothing and leaves the slot null.
                                    if ((partType = (byte) Resources.readByte()) == 0) {
                                        shapeParts[i][j] = new short[4];
                                        shapeParts[i][j][0] = (short) partType;
                                        shapeParts[i][j][1] = (short) Resources.readByte();
                                        shapeParts[i][j][2] = (short) Resources.readByte();
                                        shapeParts[i][j][3] = (short) Resources.readByte();
                                    } else if (partType == 1) {
                                        shapeParts[i][j] = new short[5];
                                        shapeParts[i][j][0] = (short) partType;
                                        shapeParts[i][j][1] = (short) Resources.readShort();
                                        shapeParts[i][j][2] = (short) Resources.readShort();
                                        shapeParts[i][j][3] = (short) Resources.readShort();
                                        shapeParts[i][j][4] = (short) Resources.readShort();
                                    } else if (partType == 2) {
                                        shapeParts[i][j] = new short[7];
                                        shapeParts[i][j][0] = (short) partType;
                                        shapeParts[i][j][1] = (short) Resources.readShort();
                                        shapeParts[i][j][2] = (short) Resources.readShort();
                                        shapeParts[i][j][3] = (short) Resources.readShort();
                                        shapeParts[i][j][4] = (short) Resources.readShort();
                                        shapeParts[i][j][5] = (short) Resources.readShort();
                                        shapeParts[i][j][6] = (short) Resources.readShort();
                                    } else if (partType == 3) {
                                        shapeParts[i][j] = new short[5];
                                        shapeParts[i][j][0] = (short) partType;
                                        shapeParts[i][j][1] = (short) Resources.readShort();
                                        shapeParts[i][j][2] = (short) Resources.readShort();
                                        shapeParts[i][j][3] = (short) Resources.readShort();
                                        shapeParts[i][j][4] = (short) Resources.readShort();
                                    }
                                }
                            }
                        }
                        if ((gradientCount = Resources.readShort()) > 0) {
                            gradientPositions = new int[gradientCount];
                            gradientTypes = new byte[gradientCount];
                            // Each gradient has exactly two colours, read one after the other.
                            gradientColors = new int[gradientCount][2];
                            for (int i = 0; i < gradientCount; i++) {
                                gradientPositions[i] = Resources.readShort();
                                gradientTypes[i] = (byte) Resources.readByte();
                                for (int j = 0; j < 2; j++) {
                                    gradientColors[i][j] = 0xff000000 | Resources.readByte() << 16 | (Resources.readByte() & 0xff) << 8 | Resources.readByte() & 0xff;
                                }
                            }
                        }
                        if ((placementCount = Resources.readShort()) > 0) {
                            placementObjects = new byte[placementCount];
                            placementOffsets = new short[placementCount];
                            for (int i = 0; i < placementCount; i++) {
                                placementObjects[i] = (byte) Resources.readByte();
                                placementOffsets[i] = (short) Resources.readShort();
                            }
                        }
                        // Sets the opponent count from the game mode: modes 0 and 1 give 7, modes
                        // 2 and 3 give 0, mode 4 gives 5 and mode 5 gives 1. Any other mode keeps
                        // the value from an earlier load.
                        switch (gameMode) {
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
                        Car.speedTable = new int[opponentCount + 1][];
                        for (int i = 0; i < opponentCount + 1; i++) {
                            Car.speedTable[i] = new int[3];
                        }
                        for (int i = 0; i < opponentCount; i++) {
                            if (i < 3) {
                                // The first three opponents get 30/128 of Car.topSpeed and the
                                // rest get 20/128. With a topSpeed of 256 that is 60 and 40. Both
                                // speed columns start equal, and column 2 keeps the opponent's
                                // index.
                                Car.speedTable[i][1] = 30 * Car.topSpeed >> 7;
                            } else {
                                Car.speedTable[i][1] = 20 * Car.topSpeed >> 7;
                            }
                            Car.speedTable[i][0] = Car.speedTable[i][1];
                            Car.speedTable[i][2] = i;
                        }
                        Resources.readByte();
                        // Each earlier layout is a segment count followed by 5 bytes per segment:
                        // a 2-byte packed word, a 2-byte object word and a 1-byte shade. Skipping
                        // count * 5 bytes therefore lands on the next layout's count.
                        for (int i = 0; i < layoutIndex; i++) {
                            Resources.skip((segmentCount = Resources.readShort()) * 5);
                        }
                        segmentCurves = new int[segmentCount = Resources.readShort()];
                        segmentHills = new int[segmentCount];
                        segmentFlags = new byte[segmentCount];
                        for (int i = 0; i < segmentCount; i++) {
                            // Each word packs a signed 5-bit curve, a signed 5-bit hill and 6 flag bits
                            int packed;
                            int curve;
                            // Bits 11 to 15 form the curve and bits 6 to 10 the hill, each
                            // sign-extended from five bits to the range -16 to 15. The value is
                            // then scaled by 2048 / 360 with integer division: a curve of 5 gives
                            // 10240 / 360 = 28, and -3 gives -6144 / 360 = -17.
                            if ((curve = (packed = Resources.readShort()) >> 11 & 0x1f) > 15) {
                                curve -= 32;
                            }
                            segmentCurves[i] = (curve << 11) / 360;
                            int hill;
                            if ((hill = packed >> 6 & 0x1f) > 15) {
                                hill -= 32;
                            }
                            segmentHills[i] = (hill << 11) / 360;
                            // The low six bits of the packed word are stored as the segment's
                            // flags.
                            segmentFlags[i] = (byte) (packed & 0x3f);
                        }
                        segmentObjects = new short[segmentCount];
                        for (int i = 0; i < segmentCount; i++) {
                            short value = (short) Resources.readShort();
                            segmentObjects[i] = value;
                            // Only words whose top nibble is 4 (0x4000) refer to a placement. In
                            // modes 4 and 5 the placed object is kept only when its frame value is
                            // 1 or 2; any other object is cleared from the segment.
                            if ((value & 0xf000) == 16384) {
                                int object = placementObjects[value & 0x7ff] & 0xff;
                                short objectType = objectFrames[object][1];
                                if ((gameMode == 5 || gameMode == 4) && objectType != 1 && objectType != 2) {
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
                            segmentShades[i] = (byte) Resources.readByte();
                        }
                        // Both tables have six more slots than there are object types.
                        spriteImages = new Image[objectCount + 6][];
                        spriteData = new byte[objectCount + 6][];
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
                        Resources.close();
                        break;
                    } catch (Exception ex) {
                        break;
                    }
                }
            case 5:
                {
                    Resources.open("/4");
                    // trackParams[0] was read in step 3, which must come before this step.
                    backgroundImage = Resources.readImage(trackParams[0]);
                    Resources.close();
                    break;
                }
            case 8:
                prepareScenery(false);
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
                    // 1, which create the arrays used below. loadCar returns the sprite slot for
                    // the chosen car, and that slot is then flagged for loading.
                    player = new Car(0);
                    playerSpriteIndex = loadCar(carRecords[selection[0]][0], player);
                    // Puts the player in the last segment at offset 1023; offsets wrap at 1024, as
                    // the camera step in step 24 shows. The previous-position fields are made
                    // equal to the current ones.
                    player.segment = segmentCount - 1;
                    player.offset = 1023;
                    player.lane = 0;
                    player.prevSegment = player.segment;
                    player.prevOffset = player.offset;
                    player.prevLane = player.lane;
                    player.speed = 0;
                    Car.direction = 1;
                    player.active = true;
                    Car.cameraTarget = -1;
                    int carSprite = playerSpriteIndex;
                    spritesNeeded[carSprite] = true;
                    extras = new Car[2];
                    for (int i = 0; i < 2; i++) {
                        extras[i] = new Car(4);
                    }
                    int i = 0;
                    (ghost = new Car(1)).copyFrom(player);
                    ghost.stats[5] >>= 1;
                    pacer = new Car(3);
                    loadCar(4, pacer);
                    pacer.stats[5] >>= 1;
                    spritesNeeded[1] = true;
                    spritesNeeded[7] = true;
                    spriteLoadIndex = 0;
                    // "/8" stays open after this step because step 12 reads the sprites from it
                    // and closes it after the twelfth slot.
                    Resources.open("/8");
                    break;
                }
            case 12:
                // Slots whose flag is false are passed over without reading anything, and their
                // sprites entry is not touched.
                if (spritesNeeded[spriteLoadIndex]) {
                    int loadIndex = spriteLoadIndex;
                    int i = 0;
                    int index = loadIndex;
                    sprites[index] = loadSprite(index, false);
                }
                // After slot 11 the index goes back to 0 and the resource is closed, ready for the
                // next load.
                if (++spriteLoadIndex >= 12) {
                    spriteLoadIndex = 0;
                    Resources.close();
                    break;
                }
                // Stay on this step until every sprite slot has been visited
                loadStage--;
                break;
            case 14:
                // Each sprite used here must have been loaded in step 12, which the flags set in
                // steps 9 to 11 ensure. Slot 11 asks for two sets before one load call.
                sprites[1].request(0, 0, -1, -1);
                sprites[1].load();
                sprites[0].request(0, 0, -1, -1);
                sprites[0].load();
                sprites[11].request(0, 0, -1, -1);
                sprites[11].request(1, 0, -1, -1);
                sprites[11].load();
                sprites[10].request(0, 0, -1, -1);
                sprites[10].load();
                effectSprite = sprites[10];
                // These statics give the car code direct access to the effect, player, shadow and
                // smoke sprites.
                Car.effectSprite = sprites[10];
                Car.playerSprite = sprites[playerSpriteIndex];
                Car.shadowSprite = sprites[1];
                Car.smokeSprite = sprites[0];
                break;
            case 15:
                {
                    int color;
                    // Picks a colour set that differs from the player's chosen one. If the draw
                    // equals the chosen colour it moves on by one, wrapping around: with 4 colours
                    // and a chosen colour of 3, a draw of 3 becomes 0.
                    if ((color = Resources.random(0, player.colorCount)) == carColors[selection[0]][0]) {
                        color = (color + 1) % player.colorCount;
                    }
                    Animation anim = sprites[playerSpriteIndex];
                    sprites[playerSpriteIndex].selectSet(color);
                    anim.request(color, 0, -1, -1);
                    // Frame groups 0 and 1 are assigned from the player's sprite slot, using
                    // source groups 2 and 3 unless defaultFrames is set, in which case both use
                    // group 0.
                    assignFrames(0, playerSpriteIndex, player.defaultFrames ? 0 : 2, 3);
                    assignFrames(1, playerSpriteIndex, player.defaultFrames ? 0 : 3, 3);
                    break;
                }
            case 16:
                {
                    Animation anim = sprites[playerSpriteIndex];
                    byte color = carColors[selection[0]][0];
                    // Switches the player sprite back to the car's chosen colour after step 15
                    // used another one, then loads that set; this step must come after step 15.
                    anim.currentSet = color;
                    anim.request(color, 0, -1, -1);
                    anim.load();
                    break;
                }
            case 19:
                prepareScenery(true);
                break;
            case 20:
                {
                    Animation anim;
                    (anim = sprites[7]).request(0, 0, -1, -1);
                    anim.load();
                    // Only frames 0 and 1 of the current set are kept; every other frame reference
                    // is set to null after loading.
                    for (int i = 0; i < anim.frameCount; i++) {
                        if (i < 0 || i > 1) {
                            anim.frames[anim.currentSet][i] = null;
                        }
                    }
                    break;
                }
            case 21:
                {
                    // maxEnergy starts at 4096 before upgrades, and step 24 then uses it to fill
                    // energy, so this step must run first. applyUpgrade is given kind 0 for the
                    // four attributes, kind 3 for maxEnergy and kind 1 for grip, always with the
                    // same upgrade levels.
                    maxEnergy = 4096;
                    Car playerCar = player;
                    int[] levels = upgrades;
                    Car car = playerCar;
                    for (int i = 0; i < 4; i++) {
                        car.attributes[i] = applyUpgrade(car.attributes[i], 0, levels);
                    }
                    maxEnergy = applyUpgrade(maxEnergy, 3, levels);
                    car.grip = applyUpgrade(car.grip, 1, levels);
                    break;
                }
            case 24:
                // Resets all race state, so it must be the last step that changes the race before
                // play. It relies on the player, pacer, ghost and extras created in step 11 and on
                // maxEnergy from step 21.
                viewHeight = 128;
                viewDistance = 1080;
                skyOffset = 0;
                raceEnded = false;
                playerWon = false;
                for (int i = 0; i < 2; i++) {
                    extras[i].active = false;
                }
                ghost.active = false;
                pacer.active = false;
                player.reset(0, segmentCount - 1, 1023, 0);
                player.speed = 0;
                Car.direction = 1;
                player.active = true;
                Car.cameraTarget = -1;
                distance = 0;
                cameraSpeed = 0;
                cameraSegment = player.segment;
                // The camera starts 640 units behind the player. With an offset of 1023 that is
                // 383 in the same segment. With an offset of 100 it gives -540, which wraps to 484
                // in the previous segment, and segment 0 wraps to segmentCount - 1.
                cameraOffset = player.offset - 640;
                cameraLane = player.lateral;
                cameraTilt = 0;
                cameraX = 0;
                cameraY = 0;
                // The camera starts behind the player, possibly in the previous segment
                if (cameraOffset < 0) {
                    cameraOffset += 1024;
                    if (--cameraSegment < 0) {
                        cameraSegment += segmentCount;
                    }
                }
                backgroundScroll = 0;
                timeLimit = 60;
                raceTime = 0;
                Car.spawnDelay = 4000;
                Car.spawnTimer = 4000;
                // The player starts with a quarter of full energy, so 1024 out of 4096; mode 4
                // changes this to full energy below.
                energy = maxEnergy / 4;
                points = 0;
                bonus = 0;
                finishTimer = 0;
                finished = false;
                cameraLane = player.lateral;
                raceState = 0;
                pendingIndex = -1;
                pendingTimer = 0;
                Car.resetRivals();
                // Mode 5 has one rival, mode 3 has none, mode 2 has as many as modeSlots has slots
                // (three), and every other mode has opponentCount.
                if (gameMode == 5) {
                    rivalCount = 1;
                } else if (gameMode == 3) {
                    rivalCount = 0;
                } else if (gameMode == 2) {
                    rivalCount = modeSlots.length;
                } else {
                    rivalCount = opponentCount;
                }
                startTime = 0L;
                lapCount = 3;
                // Stats are zeroed before the mode changes below, so mode 4's += on stats[13]
                // leaves exactly 10000.
                for (int i = 0; i < stats.length; i++) {
                    stats[i] = 0;
                }
                currentLap = 0;
                // The default of three laps changes to two in mode 5 (which also sets timeBonus to
                // 80) and to one in mode 3. Mode 4 keeps three laps but starts with 10000 points
                // and full energy.
                if (gameMode == 5) {
                    timeBonus = 80;
                    lapCount = 2;
                } else if (gameMode == 4) {
                    points = 10000;
                    stats[13] += 10000;
                    energy = maxEnergy;
                } else if (gameMode == 3) {
                    lapCount = 1;
                }
                boosting = false;
                hudTimer = 0;
                hudIcon = -1;
                hudMessage = -1;
                // The 100 by 18 HUD image and its Graphics are made only once and then reused for
                // every later race.
                if (hudBuffer == null) {
                    hudGraphics = (hudBuffer = Image.createImage(100, 18)).getGraphics();
                }
                currentHorizonY = horizonY;
                backgroundScroll = 0;
                Car.resetRace();
                collisionTimer = 0;
                braking = false;
                overtakes = 0;
                // The rank starts at the rival count, so with seven rivals the player starts at
                // rank 7.
                playerRank = rivalCount;
                viewScale = 1024;
                lapTime = 0;
                cameraTurn = 0;
                shakeTimer = 0;
                Car.collisions = 0;
                Car.hits = 0;
                // Recomputes the same speeds as step 3, so each race starts from those values
                // whatever has changed them since.
                for (int i = 0; i < opponentCount; i++) {
                    if (i < 3) {
                        Car.speedTable[i][1] = 30 * Car.topSpeed >> 7;
                    } else {
                        Car.speedTable[i][1] = 20 * Car.topSpeed >> 7;
                    }
                    Car.speedTable[i][0] = Car.speedTable[i][1];
                    Car.speedTable[i][2] = i;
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
