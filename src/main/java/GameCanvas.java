/*
 * Runs the game's display and frame loop on a full-screen canvas. A static block fills option,
 * palette and threshold tables, the constructor allocates the key buffers and enters scene 1, and
 * run() repaints at a fixed pace for as long as currentScene stays non-negative. Almost all state
 * is static and shared, so the canvas behaves as a single instance, and its scene number controls
 * both what happens and how long the loop lives. hideNotify and showNotify keep isHidden in step
 * with visibility: they suspend assets and clear keys on hide, and move scene 35 to 28 on return.
 * When the loop ends, through resetState or an exception, the application is destroyed.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Extends FullCanvas from the Nokia UI API to get a canvas that covers the whole screen, and
 * implements Runnable so a separate thread can drive the frame loop in run().
 */
public final class GameCanvas extends FullCanvas implements Runnable {
    private static int[] mainMenuItems;
    private static int[] shortMenuItems;
    private static int[] optionsMenuItems;
    private static int[] pauseMenuItems;
    private static int[] pauseOptionsItems;
    private static int[] helpPageIds;
    private static int[][] menuTextTable;
    private static byte[] rankThresholds;
    private static int[] placeRewards;
    private static int[] betAmounts;
    private static int[] modeTextIds;
    private static int trackCount = 3;
    private static int[][] trackInfo;
    private static int carCount = 4;
    private static int[][] carInfo;
    private static int[][] resultRows;
    private static int[] cheatSequence;
    private static boolean debugView = false;
    private static int[] garageMenuItems;
    private static int[] garageMenuItemsAlt;
    private static boolean betScreenRequested = false;
    static Graphics gfx = null;
    private static DirectGraphics directGraphics = null;
    private static long frameTime;
    /**
     * Allocated with 15 entries in the constructor, the same size as bufferA.
     */
    static byte[] keyState;
    private static byte[] bufferA;
    private static byte[] bufferB;
    private static boolean actionPressed;
    private static boolean actionLatched;
    /**
     * Set only by hideNotify and cleared only by showNotify. While it is true, run() skips repaint
     * and hideNotify returns at once.
     */
    private static boolean isHidden = false;
    private static long nowMillis;
    private static boolean canShow = false;
    static int frameCounter = 0;
    static int frameDelta = 0;
    /**
     * Written by showNotify with the wall-clock time of the most recent show.
     */
    private static long lastShowTime = 0L;
    private static long elapsedTime = 0L;
    /**
     * The frame loop continues while this is zero or more. Setting it to -1, through resetState or
     * the exception handler in run(), stops the loop and leads to destroyApp.
     */
    static int currentScene;
    private static int previousScene;
    private static int returnState;
    private static int savedState;
    private static byte sceneStep;
    static boolean sceneEntered;
    private static boolean interrupted;
    private static String playerName;
    private static boolean creditsShown = false;
    static int scaledDelta;
    private static Graphics offscreenGfx;
    private static Image offscreenImage;
    private static Graphics savedGraphics = null;
    private static int level;
    private static long elapsedTime2;
    private static Image splashImage;
    private static Image backgroundImage;
    private static String footerText;
    private static boolean isLoaded;
    private static int hitX;
    private static int hitY;
    private static int[] selectedIndex;
    private static int menuDirection;
    private static boolean hasFocus;
    private static boolean[] changedFlags;
    private static int[] menuStack;
    private static int activeMenu;
    private static int currentMenu;
    static byte[] flags;
    static int difficulty;
    /**
     * Fixed at three entries when the class loads.
     */
    private static int[] counters = new int[3];
    static int timeLimit;
    private static int pressDelay;
    private static boolean raceWon;
    static boolean hasLeader;
    static int[] counters2;
    private static String hintText;
    private static int textOffset;
    private static int textId;
    private static int textCursor;
    private static boolean hardMode;
    private static int[] unitCosts;
    private static int[] itemFrames;
    private static byte[] mapData;
    private static int[][] enemyPositions;
    private static int[][] itemPositions;
    private static byte[][][] levelTiles;
    private static short[] partHeader;
    private static int[][] bulletList;
    private static int[] colorsA;
    private static int[] upgradeStats;
    private static byte[][] equipLevels;
    private static byte[] equipSlots;
    private static byte[][] gridValues;
    private static int[][] pathNodes;
    private static int[][] colorArrays;
    private static short[][] bossTiles;
    private static int[] hpValues;
    private static byte[] activeFlags;
    private static byte[] choiceFlags;
    private static byte[] bgBytes;
    private static byte choiceCount;
    private static int scrollOffset;
    private static int cursorX;
    private static int cursorY;
    private static byte[][][] levelStages;
    private static int[][][] cellIndex;
    private static int timerMs;
    private static int[] unitIcons;
    private static int blinkTimer = 0;
    /**
     * Starts at -1 rather than 0 when the class loads.
     */
    private static int blinkPhase = -1;
    private static boolean gameOver;
    static int difficulty2;
    private static boolean audioReady = true;
    private static int totalScore;
    private static int money;
    private static int xp;
    private static int xpPending;
    private static byte playerLevel = 0;
    private static int animStep;
    private static int[] bestScores;
    private static byte[] bestTiers;
    private static byte unlockedCars;
    private static byte ownedCars;
    private static byte enemyState;
    private static int bossPhase;
    private static byte[] seenEventMask;
    private static short[] disabledMask;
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
    private static int currentLevelIndex;
    static Sprite[] sprites;
    private static Sprite[] layers;
    private static byte[][] frameOffsets;
    private static Image[][] animImages;
    private static int animIndex;
    private static int bannerTextId;
    private static Image hudBuffer;
    private static Graphics bannerGfx;
    private static int bannerStep;
    static int respawnDelay;
    static Sprite[] button;
    private static Sprite focusSprite;
    private static byte bonusMeter;
    private static int coinCount;
    static boolean dying;
    private static short[][] indexLookup;
    private static short[][] itemSizes;
    private static String dataFileName;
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
    static byte laneCount;
    static int laneWidth;
    static int firstLaneOffset;
    static int markedLanes;
    static int laneMask;
    static int segmentCount;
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
    static byte[] placementObjects;
    static short[] placementOffsets;
    private static byte[] extraObjects;
    private static short[] extraSegments;
    private static short[] extraOffsets;
    static short[] segmentObjects;
    static byte[] segmentShades;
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
    static int auxIndexA;
    static RacerKart ghost;
    static RacerKart[] aiRacers;
    static int driveLevel;
    private static int cutsceneTime;
    static boolean hasRecord;
    private static int introTime;
    static int bonusScore;
    static int lapCount;
    private static int cheatProgress;
    private static boolean cheatsEnabled;
    static int bonusCount;
    private static int colorIndex;
    private static Image[] numberImages;
    private static int pauseLine;
    private static boolean initDone;
    private static boolean restoreColor;
    private static boolean colorSaved;
    private static boolean showScore;
    private static int savedColor;
    private static int[] trackNodes;
    private static char[] charBuffer;
    /**
     * Sixteen ascending values from 5 to 50000. Being final only fixes the array reference; its
     * contents can still be changed.
     */
    static final int[] valueSteps;
    private static int bufferPos;
    private static int bufferLen;
    private static boolean[] spritesNeeded;
    private static boolean soundReady;
    private static int lineCount;
    private static int lineHeight;
    private static int[][] gaugeColors;
    private static int layoutX;
    private static int barColor;
    private static int popupY;
    private static int popupHeight;
    private static byte[][][] hitboxTable;
    private static byte[] levelXpTable;
    private static long timerStart;
    private static long timerStop;
    private static int[][] stripePatterns;

    static {
        // Letters of the phone keypad, keys 1 to 9
        char[][] keypadLetters = {{'.', ',', '-'}, {'A', 'B', 'C'}, {'D', 'E', 'F'}, {'G', 'H', 'I'}, {'J', 'K', 'L'},
                {'M', 'N', 'O'}, {'P', 'Q', 'R', 'S'}, {'T', 'U', 'V'}, {'W', 'X', 'Y', 'Z'}};
        // All four options start switched off when the class loads.
        initDone = false;
        restoreColor = false;
        colorSaved = false;
        showScore = false;
        // A table of int character codes. Some entries are above 255, so it cannot be held in a
        // byte array.
        trackNodes = new int[]{48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 40, 41, 37, 45, 43, 61, 47, 95, 46, 58, 44, 59, 63, 33,
                39, 34, 38, 60, 62, 64, 169, 164, 35, 42, 176, 186, 36, 65, 66, 67, 68, 69, 70, 71, 72, 73, 74, 75, 76,
                77, 78, 79, 80, 81, 82, 83, 84, 85, 86, 87, 88, 89, 90, 192, 193, 194, 195, 196, 199, 200, 201, 202,
                203, 204, 205, 206, 207, 209, 210, 211, 212, 213, 214, 217, 218, 219, 220, 223, 161, 191, 528, 529, 530,
                531, 532, 533, 513, 534, 535, 536, 537, 538, 539, 540, 541, 542, 543, 544, 545, 546, 547, 548, 549, 550,
                551, 552, 553, 554, 555, 556, 557, 558, 559, 304, 286, 350, 260, 280, 262, 321, 323, 346, 377, 379};
        // Holds at most 12 characters, because the array length is fixed here.
        charBuffer = new char[12];
        // Steps grow unevenly, for example 5, 10, 25, 50 at the low end and 20000, 30000, 50000 at
        // the top.
        valueSteps = new int[]{5, 10, 25, 50, 100, 250, 500, 1000, 2000, 3000, 5000, 10000, 15000, 20000, 30000, 50000};
        // PNG signature and chunk tags
        byte[] pngSignature = {-119, 80, 78, 71, 13, 10, 26, 10};
        byte[] ihdrTag = {73, 72, 68, 82};
        byte[] plteTag = {80, 76, 84, 69};
        byte[] trnsTag = {116, 82, 78, 83};
        byte[] idatTag = {73, 68, 65, 84};
        byte[] iendTag = {73, 69, 78, 68};
        byte[] rgbaHeaderTail = {8, 6, 0, 0, 0};
        byte[] indexedHeaderTail = {8, 3, 0, 0, 0};
        byte[] transparentChunk = {0, 0, 0, 1, 116, 82, 78, 83, 0, 64, -26, -40, 102};
        byte[] opaqueChunk = {0, 0, 0, 1, 116, 82, 78, 83, -1, 64, -26, -40, 102};
        byte[] iendChunk = {0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126};
        // Starts null, so it has no entries until some code assigns an array to it.
        spritesNeeded = null;
        byte[] keyPairs = {0, 1, 1, 0, 2, 7, 3, 5, 4, 6, 5, 3, 6, 4, 7, 2, 8, 9, 9, 8};
        // Starts true on every class load, since nothing in this file stores it.
        soundReady = true;
        // Three rows of seven entries each. Every row repeats some values, for example the second
        // row holds 16304128 six times and then ends with 16310288.
        gaugeColors = new int[][]{{16316664, 16316664, 15790320, 15790320, 10531000, 10531000, 11053232},
                {16304128, 16304128, 16304128, 16304128, 16304128, 16304128, 16310288},
                {51200, 51200, 51200, 51200, 57360, 57360, 57360}};
        // A single colour value, kept apart from the rows of gaugeColors.
        barColor = 6610664;
        // Six groups of three pairs each. Within a pair the two numbers are equal, and within a
        // group they fall from the first pair to the third, for example 30, 20, 10 in the first
        // group and 100, 80, 60 in the last.
        hitboxTable = new byte[][][]{{{30, 30}, {20, 20}, {10, 10}}, {{80, 80}, {60, 60}, {40, 40}},
                {{50, 50}, {30, 30}, {20, 20}}, {{60, 60}, {40, 40}, {20, 20}}, {{40, 40}, {30, 30}, {20, 20}},
                {{100, 100}, {80, 80}, {60, 60}}};
        // Twenty entries, each a multiple of 10 between 10 and 60.
        levelXpTable = new byte[]{10, 30, 30, 40, 20, 60, 30, 30, 30, 50, 40, 50, 30, 40, 40, 50, 50, 50, 50, 50};
        // Three triples whose first values rise (1, 5, 8) and whose last values are all 0.
        stripePatterns = new int[][]{{1, 16777215, 0}, {5, 65535, 0}, {8, 16776960, 0}};
    }

    /**
     * Built once by the application. Both 15-byte key buffers exist before setScene(1) runs, and
     * the scene markers are set afterwards.
     */
    GameCanvas() {
        keyState = new byte[15];
        bufferA = new byte[15];
        setScene(1);
        // These are set after setScene, so any value setScene leaves in previousScene, returnState
        // or savedState is replaced by -1.
        previousScene = -1;
        returnState = -1;
        savedState = -1;
        // Raised here just as hideNotify and showNotify raise it, so the canvas starts in the same
        // flagged state it has after a visibility change.
        sceneEntered = true;
    }

    /**
     * Called by the platform when the canvas leaves the screen. The early return means only the
     * first call after a show does any work, and repeated calls change nothing.
     */
    public final void hideNotify() {
        if (isHidden) {
            return;
        }
        if (!isHidden) {
            // The timer starts before isHidden is set, so startTimer still sees the canvas as
            // visible.
            startTimer();
            isHidden = true;
            sceneEntered = true;
            // Clearing keys here stops a key that was held when the canvas was hidden from staying
            // pressed.
            resetKeys();
            try {
                // Any exception from Assets.suspend is caught and ignored, so hiding always
                // finishes. Both the normal path and the catch path simply return.
                Assets.suspend();

                return;
            } catch (Exception _ex) {
                return;
            }
        }
    }

    /**
     * Called by the platform on every show, not only after a hide. The flags, key reset and show
     * time are updated every time.
     */
    public final void showNotify() {
        sceneEntered = true;
        interrupted = true;
        resetKeys();

        // The show time is recorded before the hidden check, so it is also updated on the first
        // show, when isHidden is still false.
        lastShowTime = System.currentTimeMillis();

        // The scene change below happens only when a hidden canvas comes back. On the first show,
        // isHidden is false and the scene stays as it is.
        if (isHidden) {
            isHidden = false;
            // Returning while in scene 35 moves to scene 28 and asks for a redraw. Any other scene
            // is left unchanged.
            if (currentScene == 35) {
                setScene(28);
                betScreenRequested = true;
            }
        }
    }

    /**
     * Gives a way to stop the game from outside: the -1 fails the loop test in run() at its next
     * pass, and the thread then calls destroyApp.
     */
    static void resetState() {
        currentScene = -1;
    }

    /**
     * Each pass records frameTime, asks for a repaint unless the canvas is hidden, and then spins
     * with Thread.yield until at least 83 ms have passed since that record. That gives about 12
     * frames per second (1000 / 83 is about 12.05).
     */
    public final void run() {
        try {
            // Set once, when the loop thread starts, before the first frame.
            canShow = true;

            while (currentScene >= 0) {
                frameTime = System.currentTimeMillis();

                if (!isHidden) {
                    // repaint only asks the platform for a paint and does not draw here. While
                    // hidden, the loop keeps its timing but requests nothing.
                    repaint();
                }

                // Busy-wait until the frame time (83 ms) is used up
                for (; System.currentTimeMillis() - frameTime < 83L; Thread.yield()) {
                }
            }
        } catch (Exception e) {
            // Any exception ends the loop by setting the scene to -1, so the application still
            // shuts down below instead of leaving a dead thread.
            e.printStackTrace();
            currentScene = -1;
        }

        // Reached after a normal end or an exception alike, so leaving the loop always destroys
        // the application.
        GloftNSR2.instance.destroyApp(true);
    }
}
