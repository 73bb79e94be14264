/*
 * Runs the whole game as one full-screen canvas whose paint method is a per-frame state machine.
 * Each call measures the frame time, ages the key buffers and handles the in-race pause key, then
 * runs the single case chosen by currentScene: a loader, a menu, the garage, a race or a results
 * screen. Scenes hand over through setScene and startScene. sceneEntered, sceneStep, actionPressed
 * and returnState carry entry, progress and follow-up information from one frame to the next.
 * Resource packs are read in small steps, one per frame, so the loading screens keep redrawing
 * between chunks. Player progress lives in static fields and is stored through syncRecordStore at
 * fixed points, and any Throwable in a frame parks the machine in scene -1.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * All state is static, so every instance shares it and it survives scene changes. paint reads and
 * writes these fields directly, and every coordinate in it assumes a fixed 128 by 128 pixel
 * screen.
 */
public final class GameCanvas extends FullCanvas implements Runnable {
    /**
     * Text ids of the main menu rows, top row first. Scene 1 builds a six-entry form with 8 third
     * when UiHelper.hasExtraMenuItem() is true, otherwise five entries. Scene 16 draws entries 8
     * and 9 with button palette 2 and records the hit point beside entry 8.
     */
    private static int[] mainMenuItems;
    private static int[] shortMenuItems;
    private static int[] optionsMenuItems;
    private static int[] pauseMenuItems;
    private static int[] pauseOptionsItems;
    private static int[] helpPageIds;
    /**
     * Row 0 has a different length depending on UiHelper.hasExtraMenuItem(), and only that case
     * allocates a nineteenth row; rows 1 to 17 are filled identically either way.
     */
    private static int[][] menuTextTable;
    /**
     * Ascending rank steps in units of 10000 points. Rank i+1 is reached once totalScore exceeds
     * rankThresholds[i+1]*10000, so the last entry, 100, needs more than 1,000,000 points.
     */
    private static byte[] rankThresholds;
    /**
     * Indexed by driveLevel 0 to 2 to fill results counter 0 in modes 0, 2 and 3. When the race is
     * won, modes other than 1, 4 and 5 overwrite that counter from hitboxTable.
     */
    private static int[] placeRewards;
    /**
     * Stakes offered by scene 35, with flags[3] holding the chosen index. A won mode 5 race adds
     * the stake to the bonus; a lost one subtracts it from money and totalScore.
     */
    private static int[] betAmounts;
    private static int[] modeTextIds;
    /**
     * Sizes every per-track array. bestScores and bestTiers reserve six slots per track, so a slot
     * is track*6 plus an event or mode number.
     */
    private static int trackCount = 3;
    /**
     * Per track, column 0 is the record index the loader seeks in pack /2 and column 1 is the
     * track-name text id drawn by scene 27.
     */
    private static int[][] trackInfo;
    /**
     * Four cars, so unlockedCars, ownedCars and bossPhase use bits 0 to 3, and the cheat value
     * 15 sets all four.
     */
    private static int carCount = 4;
    /**
     * Per car, column 0 is the record index in pack /12, column 1 is the name text id, and column
     * 2 is the frame of layers[3] drawn as the car badge.
     */
    private static int[][] carInfo;
    /**
     * One row per results line in scene 36. Column 0 is the label text id and column 2 is the
     * counters2 index whose value is printed beside it.
     */
    private static int[][] resultRows;
    /**
     * Key indexes that must each be pressed, in this order, on the main menu; pressing any other
     * key starts the sequence over.
     */
    private static int[] cheatSequence;
    /**
     * Toggled with key 8 during a race while cheats are on; it draws the player's segment and
     * position in a strip across the top.
     */
    private static boolean debugView = false;
    /**
     * Garage rows. Row 0 gets the new-car marker and row 1 gets the new-part marker.
     */
    private static int[] garageMenuItems;
    private static int[] garageMenuItemsAlt;
    /**
     * When scene 28 sees this true, it clears the flag and opens the bet screen, scene 35.
     */
    private static boolean betScreenRequested = false;
    /**
     * The Graphics of the frame being painted, replaced at the start of every paint. The drawing
     * helpers take their target from here.
     */
    static Graphics gfx = null;
    /**
     * Re-fetched from gfx through DirectUtils on every frame, because each paint call may receive
     * a different Graphics.
     */
    private static DirectGraphics directGraphics = null;
    private static long frameTime;
    /**
     * Per-frame snapshot of bufferA. 0 means up, a positive value counts frames held, and a
     * negative value is a one-frame press event that scenes test with < 0.
     */
    static byte[] keyState;
    /**
     * Live key counters written outside paint. paint ages them each frame and stops them at 126,
     * so they stay within the byte range.
     */
    private static byte[] bufferA;
    /**
     * Maps a key index to the key code passed to UiHelper.processKey. It is built in scenes 4 and
     * 7 and dropped when that UI reports it is finished.
     */
    private static byte[] bufferB;
    /**
     * Set from actionLatched at the end of each frame, so it is true for exactly the frame after
     * the latch. Scenes test it on entry to run first-arrival setup, such as resetting the cursor.
     */
    private static boolean actionPressed;
    private static boolean actionLatched;
    /**
     * paint does nothing while isHidden is true or canShow is false.
     */
    private static boolean isHidden = false;
    /**
     * Wall-clock time read at the start of the current frame. The splash wait and frameDelta are
     * measured from it.
     */
    private static long nowMillis;
    private static boolean canShow = false;
    /**
     * Counts painted frames except in scenes 42 and 46, so anything animated from it stands still
     * on those screens.
     */
    static int frameCounter = 0;
    /**
     * Milliseconds since the previous painted frame.
     */
    private static int frameDelta = 0;
    private static long lastShowTime = 0L;
    /**
     * Running sum of frame deltas. Its low nine bits drive the prompt blink: text shows for 256 ms
     * of every 512 ms.
     */
    private static long elapsedTime = 0L;
    /**
     * Selects the case paint runs. -1 matches no case, so paint stops doing scene work. Scenes 47
     * and above are the race scenes that the pause key can interrupt.
     */
    static int currentScene;
    /**
     * Read on entry by several scenes to change their setup depending on the scene they came from.
     */
    private static int previousScene;
    /**
     * Scene that the loader (12), unloader (13), results (36) and respawn (51) scenes jump to when
     * they finish.
     */
    private static int returnState;
    /**
     * Race scene that was running when the pause menu opened; scene 41 resumes it.
     */
    private static int savedState;
    /**
     * Per-scene progress counter. It is a byte, so step numbers stay below 128. Scenes 29 and 31
     * use 66 for the purchase prompt and 6 for the not-enough-money note.
     */
    private static byte sceneStep;
    /**
     * True on the first frame of a scene. Scenes do their full redraw while it is set, then clear
     * it.
     */
    private static boolean sceneEntered;
    /**
     * Cleared at the end of every paint. If it is set while a race scene runs, the pause menu
     * opens without calling pauseRace.
     */
    private static boolean interrupted;
    private static String playerName;
    private static boolean creditsShown = false;
    /**
     * frameDelta*4, the time unit used by every timer in this method. For example, a timer of 6000
     * lasts 1500 ms.
     */
    static int scaledDelta;
    /**
     * Off-screen buffer for screens that redraw only on change and blit the result every frame.
     * Scene 21 uses the image as a scrolling ring of text lines.
     */
    private static Graphics offscreenGfx;
    private static Image offscreenImage;
    /**
     * Set to 0 in scene 1 and passed to the text loader as the block index.
     */
    private static int level;
    /**
     * Time at which the splash was drawn; scene 2 leaves only when nowMillis is more than 3000 ms
     * past it.
     */
    private static long elapsedTime2;
    private static Image splashImage;
    private static Image backgroundImage;
    private static String footerText;
    /**
     * Set in scene 1 and cleared when scenes 4 and 7 hand over to UiHelper. Scene 16 draws the
     * extra-item effect only while it is true.
     */
    private static boolean isLoaded;
    /**
     * Screen point beside main menu item 8, recorded on the frame the menu is redrawn and used by
     * drawMarker.
     */
    private static int hitX;
    private static int hitY;
    /**
     * Cursor position for each menu level, indexed by activeMenu. Yes/no prompts use the next
     * level up, so the list underneath keeps its own selection.
     */
    private static int[] selectedIndex;
    private static int menuDirection;
    private static boolean hasFocus;
    /**
     * Redraw request for each menu level. Scenes repaint their static parts only while it is true
     * and clear it afterwards.
     */
    private static boolean[] changedFlags;
    private static int[] menuStack;
    private static int activeMenu;
    /**
     * Current choices: [0] car, [1] track, [2] event within that track, [3] bet index.
     */
    private static byte[] flags;
    /**
     * Mode of the selected event, taken from cellIndex column 0 by scene 38. Race rules and
     * rewards branch on its values 0 to 5.
     */
    static int difficulty;
    /**
     * Race targets copied from cellIndex columns 6 to 8 by scene 13, multiplied by 1000 in modes 2
     * and 3.
     */
    private static int[] counters = new int[3];
    /**
     * Copied from cellIndex column 9 by scene 13.
     */
    static int timeLimit;
    private static int pressDelay;
    /**
     * Decided when the race is over. Scene 40 uses it to choose between the results screen and the
     * menus.
     */
    private static boolean raceWon;
    /**
     * True once the race is over: the player has passed lapCount laps, or mode 4's score and timer
     * have run out. Quitting from the pause menu forces it false, and scene 40 then returns to the
     * main menu.
     */
    static boolean hasLeader;
    /**
     * Per-race statistics and reward values: 0 and 13 are reward amounts, 15 is the bonus just
     * banked, 17 to 19 are unlock counts and 21 is the mode 3 time. All are zeroed when a race
     * starts.
     */
    static int[] counters2;
    /**
     * Current credits string. textOffset marks how far into it the scroller has laid out lines,
     * and textId is the text id it came from.
     */
    private static String hintText;
    private static int textOffset;
    private static int textId;
    /**
     * Pixel phase of the credits scroll, stepping from 0 to 109 and wrapping.
     */
    private static int textCursor;
    /**
     * Set by the quick-race entry (scene 37) and cleared by track select. It picks a random
     * loading text, skips the save in scene 12 and makes scene 34 return to the main menu.
     */
    private static boolean hardMode;
    /**
     * Per tuning category, the text id of the category name.
     */
    private static int[] unitCosts;
    private static int[] itemFrames;
    /**
     * Number of parts in each of the eight tuning categories. It sizes all the per-part arrays.
     */
    private static byte[] mapData;
    /**
     * Per category and part, the text id of the part name.
     */
    private static int[][] enemyPositions;
    /**
     * Per category and part, the rank (animStep) needed to unlock it. A value of 0 counts as
     * available from the start and is left out of the completion percentage.
     */
    private static int[][] itemPositions;
    private static byte[][][] levelTiles;
    private static short[] partHeader;
    /**
     * Per category and part, the purchase price compared with money.
     */
    private static int[][] bulletList;
    private static int[] colorsA;
    private static int[] upgradeStats;
    /**
     * Per car, the chosen entry in each category. Slot 0 is the paint colour index and is also
     * used as the car sprite palette.
     */
    private static byte[][] equipLevels;
    /**
     * Working copy of the selections while tuning; slot 0 previews the paint colour.
     */
    private static byte[] equipSlots;
    /**
     * Per car and category, bit n is set once part n has been bought.
     */
    private static byte[][] gridValues;
    /**
     * Per car and category, bit n is set when part n fits that car. The loader forces bit 0 on,
     * and for category 0 it sets one bit per paint colour.
     */
    private static int[][] pathNodes;
    /**
     * Per car, opaque ARGB paint colours read from pack /12.
     */
    private static int[][] colorArrays;
    /**
     * Six stats per car read from pack /12; the car screen prints entries 0, 1, 2 and 4.
     */
    private static short[][] bossTiles;
    /**
     * Per car, the price compared with money and deducted on purchase.
     */
    private static int[] hpValues;
    /**
     * Scratch list. In scene 31 it holds the part indexes shown; in scene 36 it holds the
     * counters2 indexes of unlock notices, with -1 marking notices already drawn.
     */
    private static byte[] activeFlags;
    /**
     * Scratch markers per row: new-part counts per category, unseen cars, newly available events
     * or newly shown parts, depending on the screen.
     */
    private static byte[] choiceFlags;
    /**
     * In scene 31, 1 marks a part that fits the car but is still locked by rank.
     */
    private static byte[] bgBytes;
    /**
     * Number of rows in the current list. Scene 36 also uses it as the index of the last results
     * row drawn, starting at -1.
     */
    private static byte choiceCount;
    private static int scrollOffset;
    private static int cursorX;
    private static int cursorY;
    private static byte[][][] levelStages;
    /**
     * Per track and event, ten ints read by loader step 18: [0] mode, [2] required player level,
     * [5] track setting, [6..8] race targets and [9] time limit.
     */
    private static int[][][] cellIndex;
    /**
     * Countdown in scaledDelta units for timed notes, and the row clock on the results screen.
     */
    private static int timerMs;
    /**
     * Per car, the index into layers of its sprite.
     */
    private static int[] unitIcons;
    /**
     * Option toggled from the options menus. It chooses the text suffixes there and the label and
     * formula of one car stat.
     */
    private static boolean gameOver;
    /**
     * Setting chosen on the first menu screen. Music is started only while it is nonzero.
     */
    static int difficulty2;
    /**
     * True when music should start on the next title or menu frame. It is cleared once the music
     * starts and set again when a race ends.
     */
    private static boolean audioReady = true;
    /**
     * Lifetime score. It sets the rank and is capped at 9999999.
     */
    private static int totalScore;
    /**
     * Spendable balance for cars and parts, capped at 9999999 and never allowed below 0 after a
     * lost bet.
     */
    private static int money;
    private static int xp;
    /**
     * Experience still to be added on the results screen, one point per frame.
     */
    private static int xpPending;
    /**
     * Index into levelXpTable. Events require a minimum value, and reaching levelXpTable.length
     * means the top level.
     */
    private static byte playerLevel = 0;
    /**
     * The player's rank: an index into rankThresholds derived from totalScore. Parts unlock once
     * it reaches their itemPositions value.
     */
    private static int animStep;
    /**
     * Best result per track*6+event slot. Mode 2 keeps the highest count, mode 3 the lowest
     * nonzero time, other modes the highest bonus.
     */
    private static int[] bestScores;
    /**
     * Best medal per track*6+mode slot: 0 means none, 1 is first place, and a smaller value
     * replaces a larger one.
     */
    private static byte[] bestTiers;
    /**
     * Bit per car that may be bought. It starts at 1, so car 0 is always available.
     */
    private static byte unlockedCars;
    /**
     * Bit per car that has been bought. It differs from unlockedCars while a car is still waiting
     * to be bought, which the garage marks as new.
     */
    private static byte ownedCars;
    /**
     * Number of events whose level requirement the player already meets, counted when the event
     * tables load.
     */
    private static byte enemyState;
    /**
     * Bit per car the player has already viewed; a clear bit marks the car as new in scene 29.
     */
    private static int bossPhase;
    /**
     * Per track, bit per event already shown as new in scene 28.
     */
    private static byte[] seenEventMask;
    /**
     * Per category, bit per part already shown to the player. A clear bit on an unlocked, fitting
     * part counts as new.
     */
    private static short[] disabledMask;
    static int speed;
    static int bonus;
    static int distance;
    /**
     * A quarter of this becomes distance after a launch in the right rev window.
     */
    static int progressMax;
    /**
     * Counts down while a message shows. Crossing 12000 raises bit 0x80 in dirtyFlags.
     */
    private static int comboTimer;
    private static int cooldownUntil;
    /**
     * Accumulates scaledDelta once the finished car has stopped. The race is settled after 20000
     * units, about five seconds.
     */
    private static long deadlineTime;
    /**
     * Bits raised here for other code: 0x80 on the message timer, 0x20000 when revs reach redline,
     * 0x40000 when they drop back and at the start, 0x80000 for the start boost.
     */
    static int dirtyFlags;
    /**
     * Revs sampled at the start. Launch values between 1280 and 1536 earn the start boost.
     */
    private static int startRpm;
    static Sprite[] sprites;
    /**
     * Sprite cache indexed by layer id and filled by cacheLayer. Layer 1 holds menu frames, 3 car
     * badges, 8 medals, and the car sprites sit at their unitIcons indexes.
     */
    private static Sprite[] layers;
    /**
     * Banner timer and text id. The banner image is built over three frames from bannerStep 2 down
     * to 0.
     */
    private static int animIndex;
    private static int bannerTextId;
    private static Graphics bannerGfx;
    private static int bannerStep;
    /**
     * Delay in scaledDelta units before the black respawn screen restores the player; 400 is 100
     * ms.
     */
    static int respawnDelay;
    /**
     * One-slot holder for the sprite all text is drawn with. Its palette selects the text style: 0
     * for titles, 1 for plain rows, 3 for the highlighted row.
     */
    static Sprite[] button;
    /**
     * Mode 1 progress. 10 or more is first place, 8 second, 6 third.
     */
    private static byte bonusMeter;
    /**
     * Race timer in scaledDelta units. While it is positive, the race runs at a third of the speed
     * and the banner view replaces the normal overlay.
     */
    private static int coinCount;
    private static boolean dying;
    private static short[][] indexLookup;
    private static short[][] itemSizes;
    /**
     * Text shown on the race loading screen and on page 1 of the pause information screen.
     */
    private static String dataFileName;
    static int focalLength;
    private static int cameraDistance;
    static int camOffset;
    private static int hudY;
    /**
     * Camera blend timer, decaying with scaledDelta from up to 6000. The camera moves toward the
     * player.mode tables in proportion to it.
     */
    static int attack;
    private static int[] trackParams;
    private static Image pauseImage;
    private static int cameraAngle;
    /**
     * Target camera distance, height and pitch indexed by player.mode.
     */
    private static int[] zoomDistances;
    private static int[] zoomSizes;
    private static int[] zoomOffsets;
    static RacerKart player;
    static RacerKart ghost;
    /**
     * The player's race position with 0 as first; positions 0 to 2 earn rewards.
     */
    static int driveLevel;
    /**
     * Time since the start sequence began, in scaledDelta units. It drives the camera swoop and
     * the countdown frames.
     */
    private static int cutsceneTime;
    static boolean hasRecord;
    private static int introTime;
    static int bonusScore;
    static int lapCount;
    /**
     * Number of cheatSequence keys entered correctly so far.
     */
    private static int cheatProgress;
    private static boolean cheatsEnabled;
    static int bonusCount;
    private static int colorIndex;
    /**
     * Track preview images indexed by track number.
     */
    private static Image[] numberImages;
    private static int pauseLine;
    private static boolean initDone;
    /**
     * Colour restore state for the car screen: savedColor keeps the colour held when that screen
     * first opened, so backing out can undo a colour browsed but not confirmed.
     */
    private static boolean restoreColor;
    private static boolean colorSaved;
    private static int savedColor;
    private static int[] trackNodes;
    private static boolean soundReady;
    private static int lineCount;
    /**
     * Set by each screen before it calls drawHud and drawMenuSoftkeys.
     */
    private static int layoutX;
    private static int popupY;
    private static int popupHeight;
    /**
     * Reward table indexed [mode][place or track]. Entry [0] is experience and entry [1] is money
     * in thousands.
     */
    private static byte[][][] hitboxTable;
    /**
     * Experience needed to leave each player level.
     */
    private static byte[] levelXpTable;
    /**
     * Stopwatch start. Each resume moves it on by the time since timerStop, so time spent paused
     * does not count.
     */
    private static long timerStart;
    private static long timerStop;
    /**
     * Column 5 of the chosen event, copied by scene 13. The racer code scales rival health by it.
     */
    static int checkpoint;
    /**
     * Set to -1, no target, when the player respawns.
     */
    static int targetSlot;
    /**
     * Set back to 0 when the player respawns.
     */
    static int obstacleHits;

    /**
     * Runs one frame. It updates timing and keys, opens the pause menu if a race is interrupted,
     * then runs exactly one scene case. Scenes usually redraw everything once on entry or on a
     * change flag and only patch small areas on other frames, because gfx is new for every call.
     */
    public final void paint(Graphics graphics) {
        // Skips the whole frame, timing included, while the canvas may not draw, so the next shown
        // frame's delta covers the hidden time.
        if (canShow && !isHidden) {
            // Stored as an int, so a gap of more than about 24 days would overflow; normal deltas
            // are tens of milliseconds.
            frameDelta = (int) ((nowMillis = System.currentTimeMillis()) - lastShowTime);
            lastShowTime = nowMillis;
            elapsedTime += (long) frameDelta;
            // Scenes 42 and 46 freeze frameCounter, so sprite animations keyed to it stop on those
            // screens.
            if (currentScene != 42 && currentScene != 46) {
                frameCounter++;
            }
            // Key presses age each frame; the two soft keys are reported as a negative one-shot value
            for (int key = 0; key < 15; key++) {
                // keyState takes the value bufferA had before this frame's update. For example, a
                // soft key written as 1 shows 1 now, becomes -2 in bufferA, shows -2 next frame
                // and is then cleared.
                keyState[key] = bufferA[key];
                if (bufferA[key] != 0) {
                    // Negative values are events that are reported once and then cleared.
                    if (bufferA[key] < 0) {
                        bufferA[key] = 0;
                    } else if (bufferA[key] < 126) {
                        bufferA[key]++;
                        if (key >= 13) {
                            bufferA[key] = (byte) -bufferA[key];
                        }
                    }
                }
            }
            // Any Throwable from a scene is caught below and parks the machine in scene -1.
            try {
                gfx = graphics;
                directGraphics = DirectUtils.getDirectGraphics(graphics);
                // Four times the millisecond delta; every timer in the scenes counts in these
                // units.
                scaledDelta = frameDelta << 2;
                // Race scenes (47 and above) open the pause menu when the app was interrupted or
                // soft key 13 fires. The running scene is saved in savedState so scene 41 can
                // return to it.
                if (currentScene >= 47 && (interrupted || keyState[13] < 0)) {
                    savedState = currentScene;
                    if (!interrupted) {
                        // When interrupted is already set, pauseRace is not called again.
                        pauseRace();
                    }
                    setScene(42);
                    // Clears keys so the press that opened the pause menu does not also act in it.
                    resetKeys();
                }
                switch (currentScene) {
                    // Exit sequence over three frames: clear the screen and stop sounds, store
                    // progress, then stop the state machine.
                    case 0:
                        if (sceneStep == 0) {
                            gfx.setColor(0);
                            gfx.fillRect(0, 0, 128, 128);
                            Assets.stopSounds();
                            sceneStep++;
                            break;
                        }
                        if (sceneStep == 1) {
                            syncRecordStore(true);
                            sceneStep++;
                            break;
                        }
                        // -1 matches no case, so later frames do no scene work.
                        setScene(-1);
                        break;
                    // One-time start-up. It builds the menu and lookup tables, allocates the
                    // progress arrays and loads the splash image before handing over to scene 2.
                    case 1:
                        {
                            gfx.setColor(16777215);
                            fillClippedRect(0, 0, 128, 128);
                            // Yields once after filling the screen white, before the longer set-up
                            // work below.
                            Thread.yield();
                            UiHelper.init(GloftNSR2.midlet, GloftNSR2.display);
                            // The extra menu item, text 8, goes third when UiHelper reports it.
                            if (UiHelper.hasExtraMenuItem()) {
                                mainMenuItems = new int[]{2, 3, 8, 5, 7, 10};
                            } else {
                                mainMenuItems = new int[]{2, 3, 5, 7, 10};
                            }
                            shortMenuItems = new int[]{11, 34};
                            optionsMenuItems = new int[]{12, 13, 14, 6};
                            pauseMenuItems = new int[]{2, 3, 4, 8};
                            pauseOptionsItems = new int[]{5, 6, 9};
                            helpPageIds = new int[]{73, 74, 75, 76, 77, 78, 79, 80};
                            garageMenuItems = new int[]{33, 34, 11};
                            garageMenuItemsAlt = new int[]{33, 34, 11};
                            if (UiHelper.hasExtraMenuItem()) {
                                // With the extra item, row 0 is longer and a nineteenth row holds
                                // {4}.
                                menuTextTable = new int[19][];
                                menuTextTable[0] = new int[]{16, 10, 124, 6, 16, 18, 8, 10, 12, 0, 0};
                                menuTextTable[18] = new int[]{4};
                            } else {
                                menuTextTable = new int[18][];
                                menuTextTable[0] = new int[]{16, 10, 124, 6, 16, 8, 10, 12};
                            }
                            menuTextTable[1] = new int[]{30, 126, 124, 15};
                            menuTextTable[2] = new int[]{27, 126, 124, 3};
                            menuTextTable[3] = new int[]{28, 126, 124, 5};
                            menuTextTable[4] = new int[]{32, 126, 124, 5, 1};
                            menuTextTable[5] = new int[]{38};
                            menuTextTable[6] = new int[]{37};
                            menuTextTable[7] = new int[]{-1};
                            menuTextTable[8] = new int[]{19, 126, 124, 777, 777, 12, 9, 10};
                            menuTextTable[9] = new int[]{20, 126, 10};
                            menuTextTable[10] = new int[]{21, 126, 10};
                            menuTextTable[11] = new int[]{29, 126, 124};
                            menuTextTable[12] = new int[]{17, 10, 124, -1, 7, 14};
                            menuTextTable[13] = new int[]{24, 126, 124, 11, 1, 2};
                            menuTextTable[14] = new int[]{22, 10, 10};
                            menuTextTable[15] = new int[]{31, 126, 124, -1};
                            menuTextTable[16] = new int[]{23, 126, 124, 13};
                            menuTextTable[17] = new int[]{26, 126, 10, 0};
                            // Replaces the third entry of row 17 with -1 after the array is
                            // created.
                            menuTextTable[17][2] = -1;
                            // Example: with 35000 points, the rank passes 10000 (entry 1) and
                            // 30000 (entry 3) but not 50000 (entry 5), giving animStep 2.
                            rankThresholds = new byte[]
                                    {0, 1, 3, 5, 8, 11, 14, 18, 22, 26, 30, 35, 40, 45, 50, 55, 60, 65, 70, 75, 85, 100};
                            placeRewards = new int[]{5000, 2500, 1000};
                            betAmounts = new int[]{10000, 20000, 50000};
                            modeTextIds = new int[]{41, 42, 43, 44, 45, 46};
                            // Only columns 0 and 1 are read in this method: the pack /2 record
                            // index and the name text id.
                            trackInfo = new int[][]{
                                    {1, 158, 19, 161, 0, 15},
                                    {0, 157, 18, 160, -25, 18},
                                    {2, 159, 20, 162, 32, 21}};
                            carInfo = new int[][]{
                                    {1, 133, 1},
                                    {0, 132, 0},
                                    {3, 135, 3},
                                    {2, 134, 2}};
                            // Column 2 points into counters2. For example, row 1 prints
                            // counters2[1] under text 104.
                            resultRows = new int[][]{
                                    {103, -1, 0},
                                    {104, 2, 1},
                                    {105, 4, 3},
                                    {106, 6, 5},
                                    {107, 8, 7},
                                    {108, 10, 9},
                                    {109, 12, 11},
                                    {111, -1, 13},
                                    {112, -1, 14},
                                    {114, -1, 15}};
                            cheatSequence = new int[]{2, 4, 8, 10};
                            // Cleared here and created elsewhere; the mode 4 race code indexes it.
                            RacerKart.healthBars = null;
                            coinCount = 0;
                            dying = false;
                            raceWon = false;
                            hasLeader = true;
                            // Twelve race sprites, nine cached layers and the one text sprite;
                            // scenes 12 and 13 fill and empty these slots.
                            sprites = new Sprite[12];
                            layers = new Sprite[9];
                            button = new Sprite[1];
                            // A shared 4096-entry short work buffer for the Sprite class.
                            Sprite.sharedBuffer = new short[4096];
                            bossPhase = 0;
                            // One byte per track, so at most eight events per track can be marked
                            // as seen.
                            seenEventMask = new byte[trackCount];
                            disabledMask = new short[8];
                            totalScore = 0;
                            flags = new byte[4];
                            gameOver = false;
                            difficulty2 = 1;
                            unlockedCars = 1;
                            // Eight selection slots and eight ownership bitmasks per car, one for
                            // each tuning category.
                            equipLevels = new byte[carCount][8];
                            gridValues = new byte[carCount][8];
                            // Six slots per track, enough for every event number and every mode
                            // number 0 to 5.
                            bestScores = new int[trackCount * 6];
                            bestTiers = new byte[trackCount * 6];
                            for (int slot = 0; slot < bestTiers.length; slot++) {
                                bestTiers[slot] = 0;
                            }
                            counters2 = new int[22];
                            selectedIndex = new int[10];
                            changedFlags = new boolean[10];
                            menuStack = new int[10];
                            hasFocus = true;
                            // Runs only after every progress array above exists.
                            resetProgress();
                            colorsA = new int[4];
                            level = 0;
                            cheatProgress = 0;
                            cheatsEnabled = false;
                            isLoaded = true;
                            // The loader must be initialised before the first Assets.open.
                            Assets.initLoader();
                            // Pack /3 entry 0 is the splash shown by scene 2.
                            Assets.open("/3");
                            splashImage = Assets.loadImage(0);
                            Assets.close();
                            setScene(2);
                            break;
                        }
                    // Splash and first load. The frame with step 0 draws the splash. Steps 1 to 4
                    // each load one batch per frame. Step 5 waits until the splash has been up for
                    // 3000 ms, then opens scene 14.
                    case 2:
                        // A new entry, or step 0, falls through to the splash drawing below
                        // instead.
                        if (sceneStep != 0 && !sceneEntered) {
                            if (sceneStep == 1) {
                                try {
                                    // Loads stored progress. If that throws, progress is reset and
                                    // a fresh record is written, so a damaged store does not block
                                    // start-up.
                                    syncRecordStore(false);
                                } catch (Throwable error) {
                                    resetProgress();
                                    syncRecordStore(true);
                                }
                                // Reads one record from pack /1: four shorts into itemSizes[0],
                                // then an inverse table from node value to node position.
                                Assets.open("/1");
                                indexLookup = new short[1][560];
                                itemSizes = new short[1][4];
                                int map = 0;
                                try {
                                    for (; map < 1; map++) {
                                        Assets.seek(map);
                                        // The four bytes skipped come before the size shorts in
                                        // the record layout.
                                        Assets.skip(4);
                                        for (int k = 0; k < 4; k++) {
                                            itemSizes[map][k] = (short) Assets.readShort();
                                        }
                                        int length = trackNodes.length;
                                        // Zeroes the table first, so values missing from
                                        // trackNodes map to position 0.
                                        for (int k = 0; k < indexLookup[map].length; k++) {
                                            indexLookup[map][k] = 0;
                                        }
                                        for (int k = 0; k < length; k++) {
                                            // Stored through a byte cast, so positions above 127
                                            // wrap to negative numbers.
                                            indexLookup[map][trackNodes[k]] = (byte) k;
                                        }
                                    }
                                } catch (Exception ignored) {}
                                Assets.close();
                                sceneStep++;
                                break;
                            }
                            // Loads the text index and block 1 for the current level, and keeps
                            // text 0+level as the footer.
                            if (sceneStep == 2) {
                                Assets.open("/6");
                                Assets.loadTextIndex(0);
                                footerText = Assets.getText(0 + level);
                                Assets.loadText(1, level);
                                Assets.close();
                                sceneStep++;
                                break;
                            }
                            // Loads the side layers from pack /9, then prepares the text sprite
                            // used by every later screen.
                            if (sceneStep == 3) {
                                Assets.open("/9");
                                initSideLayers();
                                Assets.close();
                                button[0].prepareFrame(0, 0, -1, -1);
                                button[0].finish();
                                sceneStep++;
                                break;
                            }
                            // Caches layers 0 and 1 in both forms from pack /11; the menus draw
                            // from these.
                            if (sceneStep == 4) {
                                Assets.open("/11");
                                cacheLayer(0, true);
                                cacheLayer(1, true);
                                cacheLayer(0, false);
                                cacheLayer(1, false);
                                Assets.close();
                                sceneStep++;
                                break;
                            }
                            // Reached only once loading is complete. The 3000 ms are counted from
                            // the moment the splash was drawn, so a slow load shortens the visible
                            // wait.
                            if (sceneStep == 5 && nowMillis - elapsedTime2 > 3000L) {
                                setScene(14);
                                // Drops the splash image once the menus take over.
                                splashImage = null;
                            }
                            break;
                        }
                        // Draws the splash centred, anchor 3, on a white screen.
                        setClipRect(0, 0, 128, 128);
                        gfx.setColor(16777215);
                        fillClippedRect(0, 0, 128, 128);
                        gfx.drawImage(splashImage, 64, 64, 3);
                        // Records when the splash was drawn; step 5 measures its wait from this
                        // time.
                        elapsedTime2 = nowMillis;
                        // On a fresh entry only the splash is drawn and step 0 is kept, so the
                        // splash appears before the first load step starts.
                        if (sceneEntered) {
                            sceneEntered = false;
                            break;
                        }
                        sceneStep++;
                        break;
                    // Leaves for the UiHelper screen. It stores progress, builds the key map and
                    // title, then unloads through scene 13 with scene 6 to follow.
                    case 4:
                    case 7:
                        {
                            // With isLoaded false, scene 16 stops drawing the extra-item effect.
                            isLoaded = false;
                            syncRecordStore(true);
                            // Indexes 6 and 13 both map to code 25, and index 14 maps to 26.
                            // Indexes not set stay 0.
                            bufferB = new byte[15];
                            bufferB[0] = 0;
                            bufferB[3] = 21;
                            bufferB[9] = 32;
                            bufferB[5] = 23;
                            bufferB[7] = 24;
                            bufferB[6] = 25;
                            bufferB[3] = 21;
                            bufferB[5] = 23;
                            bufferB[6] = 25;
                            bufferB[7] = 24;
                            bufferB[9] = 32;
                            bufferB[11] = 0;
                            bufferB[13] = 25;
                            bufferB[14] = 26;
                            UiHelper.setTitle(Assets.getText(1));
                            // Unloads through scene 13, with scene 6 as the follow-up.
                            startScene(13, 6);
                            break;
                        }
                    // Feeds this frame's key events to UiHelper until it reports completion.
                    case 6:
                    case 8:
                        {
                            byte key = 0;
                            // When several keys fire in the same frame, the highest index wins.
                            for (int k = 0; k != bufferB.length; k++) {
                                if (keyState[k] < 0) {
                                    key = bufferB[k];
                                }
                            }
                            // Key 6 or soft key 13 forces code 25 and overrides soft key 14's code
                            // 26.
                            if (keyState[6] >= 0 && keyState[13] >= 0) {
                                if (keyState[14] < 0) {
                                    key = 26;
                                }
                            } else {
                                key = 25;
                            }
                            UiHelper.setGraphics(gfx);
                            // A true result ends the UiHelper screen; the key map is dropped and
                            // everything reloads through scene 12 into the main menu.
                            if (UiHelper.processKey(key)) {
                                bufferB = null;
                                startScene(12, 16);
                            }
                            break;
                        }
                    // Main loader. Each frame runs one step from 1 to 26 and advances, so the
                    // progress header redraws between chunks. Packs opened in one step may stay
                    // open for the next, so steps must keep their order.
                    case 12:
                        // Black background on the first frame only; later frames update just the
                        // progress header.
                        if (sceneEntered) {
                            setClipRect(0, 0, 128, 128);
                            gfx.setColor(0);
                            fillClippedRect(0, 0, 128, 128);
                        }
                        // Draws the loading header for text 75, drawn for the current step; it
                        // also gets sceneEntered.
                        drawLoading(75, sceneStep, sceneEntered);
                        sceneEntered = false;
                        if (sceneStep > 0) {
                            boolean done = false;
                            switch (sceneStep) {
                                case 1:
                                    {
                                        // In hardMode, the loader does not store progress on
                                        // entry.
                                        if (!hardMode) {
                                            syncRecordStore(true);
                                        }
                                        // Per-car tables are rebuilt on every load; the garbage
                                        // collector is asked to run before the next pack is
                                        // opened.
                                        pathNodes = new int[carCount][8];
                                        colorArrays = new int[carCount][];
                                        bossTiles = new short[carCount][6];
                                        hpValues = new int[carCount];
                                        equipSlots = new byte[8];
                                        upgradeStats = new int[4];
                                        unitIcons = new int[carCount];
                                        System.gc();
                                        // Pack /12 stays open for step 2, which closes it.
                                        Assets.open("/12");
                                        break;
                                    }
                                case 2:
                                    // Per car record: sprite layer index, skipped fixed and
                                    // variable fields, price, colours, six stats, then the sparse
                                    // part masks.
                                    for (int car = 0; car < carCount; car++) {
                                        Assets.seek(carInfo[car][0]);
                                        unitIcons[car] = Assets.readByte();
                                        Assets.skip(14);
                                        // Skips two bytes per counted entry plus nine more; the
                                        // following skip covers twelve bytes per counted entry.
                                        Assets.skip((Assets.readByte() << 1) + 9);
                                        Assets.skip(Assets.readByte() * 6 << 1);
                                        hpValues[car] = Assets.readInt();
                                        int colorCount = Assets.readByte();
                                        colorArrays[car] = new int[colorCount];
                                        for (int k = 0; k < colorCount; k++) {
                                            // The red byte is not masked, but its sign bits only
                                            // land in the alpha byte already forced to 0xff. For
                                            // example, red 200 read as -56 still gives 0xFFC80000.
                                            colorArrays[car][k] = 0xff000000 | Assets.readByte() << 16
                                                    | (Assets.readByte() & 0xff) << 8 | Assets.readByte() & 0xff;
                                        }
                                        bossTiles[car][0] = (short) Assets.readShort();
                                        bossTiles[car][1] = (short) Assets.readByte();
                                        bossTiles[car][2] = (short) Assets.readByte();
                                        // The third stat byte is stored times 10.
                                        bossTiles[car][3] = (short) (Assets.readByte() * 10);
                                        bossTiles[car][4] = (short) Assets.readShort();
                                        bossTiles[car][5] = (short) Assets.readShort();
                                        // Only listed slots get a mask; unlisted categories stay 0
                                        // until bit 0 is forced below.
                                        int entries = Assets.readByte();
                                        for (int k = 0; k < entries; k++) {
                                            int slot = Assets.readByte();
                                            pathNodes[car][slot] = Assets.readShort();
                                        }
                                        for (int k = 0; k < 8; k++) {
                                            // Bit 0 is forced on, so part 0 of every category
                                            // always fits.
                                            pathNodes[car][k] |= 1;
                                        }
                                        // Category 0 holds one bit per colour. For example, three
                                        // colours give 0b111.
                                        pathNodes[car][0] = (1 << colorCount) - 1;
                                    }
                                    Assets.close();
                                    break;
                                case 3:
                                    // Reloads the text block unless soundReady is set.
                                    if (!soundReady) {
                                        Assets.open("/6");
                                        Assets.loadText(1, level);
                                        Assets.close();
                                    }
                                    break;
                                case 4:
                                    {
                                        // Track previews use a swapped image order: track 0 takes
                                        // image 1, track 1 takes image 0 and track 2 takes image
                                        // 2.
                                        Assets.open("/4");
                                        numberImages = new Image[3];
                                        for (int track = 0; track < trackInfo.length; track++) {
                                            if (track == 0) {
                                                numberImages[track] = Assets.loadImage(track + 1);
                                            } else if (track == 1) {
                                                numberImages[track] = Assets.loadImage(track - 1);
                                            } else {
                                                numberImages[track] = Assets.loadImage(track);
                                            }
                                        }
                                        Assets.close();
                                        break;
                                    }
                                case 5:
                                    {
                                        // Pack /11 stays open from step 5 through step 11, so
                                        // these steps must run back to back.
                                        Assets.open("/11");
                                        cacheLayer(0, true);
                                        break;
                                    }
                                case 6:
                                    {
                                        cacheLayer(1, true);
                                        break;
                                    }
                                case 7:
                                    cacheLayer(2, true);
                                    break;
                                case 8:
                                    cacheLayer(3, true);
                                    break;
                                case 9:
                                case 10:
                                    // Steps 9 and 10 both load any car sprite layer not yet
                                    // cached; the null check makes the second pass a no-op when
                                    // nothing is missing.
                                    for (int car = 0; car < unitIcons.length; car++) {
                                        if (layers[unitIcons[car]] == null) {
                                            cacheLayer(unitIcons[car], false);
                                        }
                                    }
                                    break;
                                case 11:
                                    // Loads the medal layer and closes pack /11.
                                    cacheLayer(8, true);
                                    Assets.close();
                                    break;
                                case 12:
                                    // When soundReady is set, the text sprite is dropped and the
                                    // side layers are reloaded.
                                    if (soundReady) {
                                        button[0] = null;
                                        Assets.open("/9");
                                        initSideLayers();
                                        Assets.close();
                                    }
                                    break;
                                case 15:
                                    {
                                        // Reads the tuning tables from pack /1. When soundReady is
                                        // set, two entries are skipped first.
                                        Assets.open("/1");
                                        if (soundReady) {
                                            Assets.skipEntries(2);
                                        }
                                        Assets.seek(1);
                                        partHeader = new short[4];
                                        for (int k = 0; k < 4; k++) {
                                            partHeader[k] = (short) Assets.readByte();
                                        }
                                        unitCosts = new int[8];
                                        itemFrames = new int[8];
                                        mapData = new byte[8];
                                        enemyPositions = new int[8][];
                                        itemPositions = new int[8][];
                                        levelTiles = new byte[8][][];
                                        bulletList = new int[8][];
                                        // Per category: name id, a short stored in itemFrames,
                                        // part count, then per part a name id, unlock rank, four
                                        // bytes and a price.
                                        for (int category = 0; category < 8; category++) {
                                            unitCosts[category] = Assets.readShort();
                                            itemFrames[category] = Assets.readShort();
                                            mapData[category] = (byte) Assets.readByte();
                                            // Part counts are read as bytes; every per-part array
                                            // of a category is sized by that count.
                                            enemyPositions[category] = new int[mapData[category]];
                                            levelTiles[category] = new byte[mapData[category]][4];
                                            itemPositions[category] = new int[mapData[category]];
                                            bulletList[category] = new int[mapData[category]];
                                            for (int part = 0; part < mapData[category]; part++) {
                                                enemyPositions[category][part] = Assets.readShort();
                                                itemPositions[category][part] = Assets.readShort();
                                                for (int k = 0; k < 4; k++) {
                                                    levelTiles[category][part][k] = (byte) Assets.readByte();
                                                }
                                                bulletList[category][part] = Assets.readShort();
                                            }
                                        }
                                        byte maxParts = 0;
                                        for (int category = 0; category < 8; category++) {
                                            if (maxParts < mapData[category]) {
                                                maxParts = mapData[category];
                                            }
                                        }
                                        int max;
                                        // The scratch arrays must hold the longest list any screen
                                        // builds. For example, at most six parts with four cars
                                        // and three tracks gives 8.
                                        activeFlags = new byte[max = Math.max(Math.max(Math.max(maxParts, carCount),
                                                trackCount), 8)];
                                        choiceCount = 0;
                                        choiceFlags = new byte[max];
                                        bgBytes = new byte[max];
                                        Assets.close();
                                        break;
                                    }
                                case 18:
                                    {
                                        // Reads event data per track from pack /2 and counts the
                                        // events already within the player's level.
                                        levelStages = new byte[trackCount][][];
                                        cellIndex = new int[trackCount][][];
                                        enemyState = 0;
                                        Assets.open("/2");
                                        for (int track = 0; track < trackCount; track++) {
                                            // trackInfo column 0 gives each track's record.
                                            Assets.seek(trackInfo[track][0]);
                                            int eventCount = Assets.readByte();
                                            levelStages[track] = new byte[eventCount][1];
                                            cellIndex[track] = new int[eventCount][10];
                                            for (int event = 0; event < eventCount; event++) {
                                                cellIndex[track][event][0] = Assets.readByte();
                                                cellIndex[track][event][6] = Assets.readShort();
                                                cellIndex[track][event][7] = Assets.readShort();
                                                cellIndex[track][event][8] = Assets.readShort();
                                                cellIndex[track][event][1] = Assets.readByte();
                                                cellIndex[track][event][2] = Assets.readByte();
                                                if (cellIndex[track][event][2] <= playerLevel) {
                                                    enemyState++;
                                                }
                                                cellIndex[track][event][3] = Assets.readShort();
                                                cellIndex[track][event][4] = Assets.readByte();
                                                cellIndex[track][event][5] = Assets.readByte();
                                                cellIndex[track][event][9] = Assets.readByte();
                                                // Scales the time byte by 4096*10/36. For example,
                                                // 36 becomes 40960.
                                                cellIndex[track][event][9] = (cellIndex[track][event][9] << 12) * 10 / 36;
                                                // Skips five bytes per counted entry, then four
                                                // bytes per count of the following short.
                                                int skipCount = Assets.readByte();
                                                Assets.skip(skipCount * 5);
                                                Assets.skip(Assets.readShort() << 2);
                                            }
                                        }
                                        Assets.close();
                                        break;
                                    }
                                case 23:
                                    {
                                        // Sound 4 is loaded only when soundReady is set.
                                        Assets.open("/10");
                                        Assets.loadSound(0);
                                        if (soundReady) {
                                            Assets.loadSound(4);
                                        }
                                        Assets.close();
                                        break;
                                    }
                                case 25:
                                    // Recomputes the rank from totalScore, with the same rule as
                                    // the rankThresholds example: it stops at the first threshold
                                    // not exceeded.
                                    animStep = 0;
                                    while (animStep < rankThresholds.length - 1
                                            && totalScore > rankThresholds[animStep + 1] * 10000) {
                                        animStep++;
                                    }
                                    // Marks all colours and every part 0 as already seen, so only
                                    // other parts can show as new.
                                    for (int category = 0; category < 8; category++) {
                                        if (category == 0) {
                                            disabledMask[category] = -1;
                                        } else {
                                            disabledMask[category] |= 1;
                                        }
                                    }
                                    break;
                                case 26:
                                    // Last step: soundReady is cleared, the main menu state is
                                    // entered and control goes to returnState with a fresh entry.
                                    soundReady = false;
                                    done = true;
                                    break;
                                default:
                                    break;
                            }
                            if (done) {
                                openMenu(0);
                                resetKeys();
                                setScene(returnState);
                                sceneEntered = true;
                                break;
                            }
                        }
                        // Steps without a case, such as 13, 14 and 16, only advance the counter,
                        // which paces the progress header.
                        sceneStep++;
                        break;
                    // Unload before a race. It frees the menu and tuning data and copies the
                    // chosen event's settings into race fields. It needs cellIndex and flags from
                    // the menus and nulls cellIndex, so scene 12 must run again before any menu
                    // reads it.
                    case 13:
                        {
                            offscreenImage = null;
                            offscreenGfx = null;
                            numberImages = null;
                            for (int k = 0; k < 12; k++) {
                                sprites[k] = null;
                            }
                            for (int k = 0; k < 9; k++) {
                                layers[k] = null;
                            }
                            Assets.stopMusic();
                            Assets.freeSound(0);
                            partHeader = null;
                            unitCosts = null;
                            itemFrames = null;
                            mapData = null;
                            enemyPositions = null;
                            itemPositions = null;
                            levelTiles = null;
                            upgradeStats = null;
                            pathNodes = null;
                            equipSlots = null;
                            activeFlags = null;
                            choiceFlags = null;
                            bgBytes = null;
                            // flags[1] and flags[2] select the track and event.
                            checkpoint = cellIndex[flags[1]][flags[2]][5];
                            int multiplier = 1;
                            // Modes 2 and 3 store their targets in thousands.
                            if (difficulty == 3 || difficulty == 2) {
                                multiplier = 1000;
                            }
                            counters[0] = cellIndex[flags[1]][flags[2]][6] * multiplier;
                            counters[1] = cellIndex[flags[1]][flags[2]][7] * multiplier;
                            counters[2] = cellIndex[flags[1]][flags[2]][8] * multiplier;
                            timeLimit = cellIndex[flags[1]][flags[2]][9];
                            levelStages = null;
                            cellIndex = null;
                            unitIcons = null;
                            // Quick races show a random text from 89 on; normal races show text 95
                            // plus the mode.
                            if (hardMode) {
                                dataFileName = Assets.getText(89 + Assets.random(0, 5));
                            } else {
                                dataFileName = Assets.getText(95 + difficulty);
                            }
                            Assets.cleanup();
                            // Continues to the follow-up scene given to startScene.
                            setScene(returnState);
                            break;
                        }
                    // First menu: two choices, texts 120 and 121, under title 123. The chosen row
                    // becomes difficulty2, then the loader runs with the title screen to follow.
                    case 14:
                        if (sceneEntered) {
                            drawBackground();
                            selectedIndex[0] = 0;
                            // Places the cursor on the first row, 64 + 0*15.
                            setCursor(24, 64 + selectedIndex[0] * 15);
                            drawSoftkey(124, true);
                            drawSoftkey(10, false);
                            button[0].palette = 0;
                            drawStringById(123, 64, 44, 3);
                        }
                        setClipRect(0, 0, 128, 128);
                        // Rows are 15 pixels apart from y 64. The selected row gets frame 3 and
                        // palette 3, one pixel lower than the plain frame 13.
                        for (int row = 0; row < 2; row++) {
                            int rowY = 64 + row * 15;
                            if (row == selectedIndex[0]) {
                                button[0].setPalette(3);
                                layers[1].drawFrame(gfx, 3, 22, rowY - 3 + 1, 0);
                            } else {
                                button[0].setPalette(1);
                                layers[1].drawFrame(gfx, 13, 22, rowY - 3, 0);
                            }
                            drawStringById(row + 120, 64, rowY, 3);
                        }
                        sceneEntered = false;
                        changedFlags[0] = false;
                        // Keys 3 and 9 move the cursor; a true result confirms the row.
                        if (handleMenuKeys(0, 2, 3, 9, true)) {
                            difficulty2 = selectedIndex[0];
                            startScene(12, 15);
                        }
                        break;
                    // Title screen. It blinks text 0 until a key is held. The next frame jumps to
                    // the main menu.
                    case 15:
                        if (sceneStep == 0) {
                            // Starts menu music once, only when music is allowed.
                            if (difficulty2 != 0 && audioReady) {
                                Assets.playMusic(0);
                                audioReady = false;
                            }
                            setClipRect(0, 0, 128, 128);
                            drawBackground();
                            // Shows the prompt for the first 256 ms of every 512 ms.
                            if ((elapsedTime & 0x1ffL) <= 255L) {
                                drawStringById(0, 64, 64, 33);
                            }
                            if (anyKeyHeld()) {
                                pressDelay = 4000;
                                sceneStep++;
                            }
                            break;
                        }
                        // pressDelay is not counted down here; this branch zeroes it, so the jump
                        // to scene 16 happens on the frame after the key.
                        if (pressDelay <= 0) {
                            setScene(16);
                        }
                        pressDelay = 0;
                        break;
                    case 16:
                        {
                            // Entering the key sequence toggles the cheat mode
                            if (keyState[cheatSequence[cheatProgress]] < 0) {
                                // Example: pressing keys 2, 4, 8 and 10 in turn raises
                                // cheatProgress to 4. Any other held key resets it to 0.
                                cheatProgress++;
                            } else if (anyKeyHeld()) {
                                cheatProgress = 0;
                            }
                            if (cheatProgress == cheatSequence.length) {
                                cheatProgress = 0;
                                cheatsEnabled = !cheatsEnabled;
                            }
                            // With cheats on, key 12 maxes score, money, rank and level and makes
                            // all four cars available. sceneEntered is set so the next screen
                            // redraws.
                            if (cheatsEnabled && keyState[12] < 0) {
                                totalScore = 4999999;
                                money = 4999999;
                                animStep = rankThresholds.length - 1;
                                // One past the last levelXpTable index is the top level.
                                playerLevel = (byte) levelXpTable.length;
                                unlockedCars = 15;
                                sceneEntered = true;
                            }
                            // On arrival the menu is redrawn into the off-screen image; later
                            // frames only blit it and overlay the highlight.
                            if (actionPressed) {
                                if (difficulty2 != 0 && audioReady) {
                                    Assets.playMusic(0);
                                    audioReady = false;
                                }
                                // Arriving from the garage (24) or the loader (12) resets the menu
                                // state; from the garage the cursor starts on row 1.
                                if (actionPressed && (previousScene == 24 || previousScene == 12)) {
                                    openMenu(0);
                                    if (previousScene == 24) {
                                        selectedIndex[0] = 1;
                                    }
                                }
                                changedFlags[0] = true;
                                beginBuffer();
                            }
                            button[0].palette = 0;
                            if (actionPressed) {
                                drawBackground();
                                // Rows are laid out from the bottom: the last item sits at y 103,
                                // and each earlier item is 14 pixels higher.
                                int item = mainMenuItems.length - 1;
                                int row = 0;
                                while (item >= 0) {
                                    if (mainMenuItems[item] != 8 && mainMenuItems[item] != 9) {
                                        button[0].palette = 1;
                                    } else {
                                        button[0].palette = 2;
                                    }
                                    layers[1].drawFrame(gfx, 13, 22, 103 - row * 14 - 3 - 1, 0);
                                    drawStringById(mainMenuItems[item], 64, 103 - row * 14, 3);
                                    if (changedFlags[0] && mainMenuItems[item] == 8) {
                                        // Records the point just right of item 8's button on the
                                        // redraw frame; the effect is drawn there while the extra
                                        // item is loaded.
                                        hitX = 64 + (layers[1].getFrameWidth(3) >> 1);
                                        hitY = 103 - row * 14;
                                    }
                                    item--;
                                    row++;
                                }
                                drawMenuSoftkeys(true, true);
                                endBuffer();
                            }
                            drawBuffer();
                            // Redraws only the selected row over the blitted menu each frame.
                            int item = mainMenuItems.length - 1;
                            int row = 0;
                            while (item >= 0) {
                                if (item == selectedIndex[0]) {
                                    button[0].palette = 3;
                                    layers[1].drawFrame(gfx, 3, 22, 103 - row * 14 - 3, 0);
                                    drawStringById(mainMenuItems[item], 64, 103 - row * 14, 3);
                                    // Example: with five items and row 0 selected, the cursor
                                    // origin is y 103 - 4*14 = 47.
                                    setCursor(34, 103 - (mainMenuItems.length - 1 - selectedIndex[0]) * 14);
                                }
                                item--;
                                row++;
                            }
                            if (UiHelper.hasExtraMenuItem() && isLoaded) {
                                drawMarker(hitX, hitY);
                            }
                            changedFlags[0] = false;
                            // Keys 3 and 9 move among the menu items, and a true result runs the
                            // selected item's action.
                            if (handleMenuKeys(0, mainMenuItems.length, 3, 9, true)) {
                                selectMenuItem(selectedIndex[0]);
                            }
                            break;
                        }
                    // Yes/no prompt under title 122, with rows 120 and 121. Soft key 14 picks row
                    // 0.
                    case 17:
                        {
                            // Uses the current menu level for both the cursor and the redraw flag.
                            int menu = activeMenu;
                            if (sceneEntered) {
                                selectedIndex[menu] = 0;
                                sceneEntered = false;
                                beginBuffer();
                                setClipRect(0, 0, 128, 128);
                                setCursor(64, 66 + selectedIndex[menu] * 14);
                                drawBackground();
                                button[0].palette = 0;
                                drawStringById(122, 64, 40, 3);
                                drawSoftkey(124, true);
                                drawSoftkey(126, false);
                                endBuffer();
                                setClipRect(0, 0, 128, 128);
                            }
                            // Aligns the cursor origin with the left edge of the last drawn text,
                            // centred on x 59.
                            setCursor(59 - (Sprite.lastTextWidth >> 1), 66 + selectedIndex[menu] * 14);
                            drawBuffer();
                            for (int row = 0; row < 2; row++) {
                                int rowY = 64 + row * 15;
                                if (selectedIndex[menu] == row) {
                                    button[0].palette = 3;
                                    layers[1].drawFrame(gfx, 3, 22, rowY - 3 + 1, 0);
                                } else {
                                    button[0].palette = 1;
                                    layers[1].drawFrame(gfx, 13, 22, rowY - 3, 0);
                                }
                                drawStringById(row + 120, 64, rowY, 3);
                            }
                            boolean confirmed;
                            // Soft key 14 acts as choosing row 0 straight away.
                            if (keyState[14] < 0) {
                                selectedIndex[menu] = 0;
                                confirmed = true;
                            } else {
                                confirmed = handleMenuKeys(menu, 2, 3, 9, true);
                            }
                            if (confirmed) {
                                // When the prompt came from the options menu, row 1 is passed on
                                // as action 2.
                                if (previousScene == 19 && selectedIndex[activeMenu] == 1) {
                                    selectedIndex[activeMenu] = 2;
                                }
                                selectMenuItem(selectedIndex[activeMenu]);
                            }
                            break;
                        }
                    // Options menu. Row 0 shows the music setting and row 1 the gameOver setting
                    // as suffixes. Rows 2 and 3 are actions, and the whole list redraws off-screen
                    // whenever a value changes.
                    case 19:
                        if (sceneEntered || changedFlags[activeMenu]) {
                            // A fresh arrival from the main menu starts on row 0.
                            if (actionPressed) {
                                if (previousScene == 16) {
                                    selectedIndex[activeMenu] = 0;
                                }
                                layoutX = 5;
                            }
                            // The row count is stored for handleMenuKeys below.
                            choiceCount = (byte) optionsMenuItems.length;
                            beginBuffer();
                            setClipRect(0, 0, 128, 128);
                            drawBackground();
                            drawHud(false);
                            button[0].palette = 0;
                            for (int row = 0; row < choiceCount; row++) {
                                if (row == selectedIndex[activeMenu]) {
                                    button[0].palette = 3;
                                    layers[1].drawFrame(gfx, 3, 22, 35 + row * 14 - 3 + 1, 0);
                                } else {
                                    button[0].palette = 1;
                                    layers[1].drawFrame(gfx, 13, 22, 35 + row * 14 - 3, 0);
                                }
                                int suffixId = -1;
                                // Suffix texts: 16 or 17 for the music setting, 62 or 63 for the
                                // gameOver setting.
                                if (row == 0) {
                                    suffixId = difficulty2 == 0 ? 16 : 17;
                                } else if (row == 1) {
                                    suffixId = gameOver ? 62 : 63;
                                }
                                if (suffixId != -1) {
                                    String label = new StringBuffer().append(Assets.getText(optionsMenuItems[row]))
                                            .append(Assets.getText(suffixId)).toString();
                                    drawText(label, 64, 35 + row * 14, 3);
                                } else {
                                    drawStringById(optionsMenuItems[row], 64, 35 + row * 14, 3);
                                }
                            }
                            drawMenuSoftkeys(true, true);
                            endBuffer();
                            sceneEntered = false;
                            changedFlags[activeMenu] = false;
                        }
                        setCursor(19, 35 + selectedIndex[activeMenu] * 14);
                        drawBuffer();
                        // Only rows 2 and 3 react to confirm; rows 0 and 1 change through
                        // toggleOption.
                        if (handleMenuKeys(activeMenu, choiceCount, 3, 9, true)) {
                            if (selectedIndex[activeMenu] == 2) {
                                selectMenuItem(2);
                            } else if (selectedIndex[activeMenu] == 3) {
                                selectMenuItem(3);
                            }
                        }
                        // On menu level 1, toggleOption toggles the selected row's setting and
                        // returns whether the list needs a redraw; the flag is kept if already
                        // set.
                        if (activeMenu == 1) {
                            changedFlags[activeMenu] = changedFlags[activeMenu] || toggleOption(selectedIndex[activeMenu]);
                        }
                        if (keyState[14] < 0) {
                            menuBack();
                        }
                        break;
                    // Help pages. One text per page is wrapped to 88 pixels and redrawn off-screen
                    // only when the page changes; arrows show whenever more pages lie in that
                    // direction.
                    case 20:
                        {
                            if (sceneEntered) {
                                if (actionPressed) {
                                    layoutX = 6;
                                    selectedIndex[activeMenu] = 0;
                                }
                                changedFlags[activeMenu] = true;
                                sceneEntered = false;
                                setClipRect(0, 0, 128, 128);
                            }
                            if (changedFlags[activeMenu]) {
                                beginBuffer();
                                setClipRect(0, 0, 128, 128);
                                drawBackground();
                                drawHud(false);
                                button[0].palette = 1;
                                button[0].palette = 0;
                                drawMenuSoftkeys(true, true);
                                // helpPageIds maps the page index to its text id.
                                drawTextOutlined(wrapText(Assets.getText(helpPageIds[selectedIndex[activeMenu]]), 0, 88),
                                        64, 64, 3);
                                endBuffer();
                                changedFlags[activeMenu] = false;
                            }
                            drawBuffer();
                            drawHeaderY();
                            if (selectedIndex[activeMenu] != 0) {
                                drawArrow(2, 66, true, 1, true);
                            }
                            if (selectedIndex[activeMenu] != helpPageIds.length - 1) {
                                drawArrow(126, 66, true, 0, true);
                            }
                            // Keys 5 and 7 turn pages; confirm is ignored here.
                            handleMenuKeys(activeMenu, helpPageIds.length, 5, 7, false);
                            if (keyState[14] < 0) {
                                menuBack();
                            }
                            break;
                        }
                    // Credits scroller. Strings 167 to 208 are laid out one 10-pixel line at a
                    // time into the off-screen image as it scrolls up by one pixel per frame. Soft
                    // key 14 leaves early.
                    case 21:
                        {
                            if (sceneEntered) {
                                setClipRect(0, 0, 128, 128);
                                gfx.setColor(0);
                                fillClippedRect(0, 0, 128, 128);
                                layoutX = 7;
                                drawMenuSoftkeys(true, true);
                                // A fresh arrival restarts from text 167 with a cleared buffer.
                                // textCursor -1 makes the first scroll value 0.
                                if (actionPressed) {
                                    pauseLine = -1;
                                    textId = 167;
                                    textOffset = 0;
                                    hintText = Assets.getText(textId);
                                    textCursor = -1;
                                    beginBuffer();
                                    setClipRect(0, 0, 128, 128);
                                    gfx.setColor(0);
                                    fillClippedRect(0, 0, 128, 128);
                                    endBuffer();
                                }
                                sceneEntered = false;
                            }
                            int scroll;
                            int line = (scroll = (textCursor + 1) % 110) / 10;
                            if (textCursor / 10 != line) {
                                // The next string is taken only once the current one is used up.
                                // textId keeps rising past 208, one step per line, with nothing
                                // loaded.
                                if (textOffset >= hintText.length() && pauseLine <= 0 && ++textId <= 208) {
                                    hintText = null;
                                    String text = Assets.getText(textId);
                                    // Text 168 gets the MIDlet-Version attribute appended, or
                                    // "0.0.0" when it is missing or empty.
                                    if (textId == 168) {
                                        String version;
                                        if ((version = ((MIDlet) GloftNSR2.midlet).getAppProperty("MIDlet-Version"))
                                                == null || version.length() == 0) {
                                            version = "0.0.0";
                                        }
                                        text = new StringBuffer().append(text).append(version).toString();
                                    }
                                    hintText = text;
                                    textOffset = 0;
                                }
                                beginBuffer();
                                // Clears the 10-pixel row before writing into it, so wrapped-over
                                // rows lose their old line.
                                int lineY = line * 10;
                                fillClippedRect(0, lineY, 128, 10);
                                if (textId <= 208) {
                                    if (pauseLine >= 0) {
                                        if (line - pauseLine >= 1) {
                                            pauseLine = -1;
                                        }
                                    } else {
                                        int start;
                                        // Leading spaces are skipped, so a wrapped line does not
                                        // start with a gap.
                                        for (start = textOffset; start < hintText.length() && hintText.charAt(start) == ' '; start++) {}
                                        // Finds where the text must break to fit 108 pixels; text
                                        // up to that point is drawn and the rest waits for the
                                        // next line.
                                        textOffset = findLineBreak(hintText, 0, start, 108);
                                        button[0].setPalette(0);
                                        drawText(hintText.substring(start, textOffset), 64, lineY, 17);
                                    }
                                }
                                endBuffer();
                            }
                            drawHeaderY();
                            textCursor = scroll;
                            // Two clipped blits show the ring in order: rows after the current
                            // line at the top, rows up to it at the bottom.
                            if (scroll < 100) {
                                setClipRect(0, 17, 128, 100 - scroll);
                                gfx.drawImage(offscreenImage, 0, 17 - scroll - 10, 0);
                            }
                            int min = Math.min(scroll, 100);
                            setClipRect(0, 117 - min, 128, min);
                            gfx.drawImage(offscreenImage, 0, 117 - scroll, 0);
                            setClipRect(0, 0, 128, 128);
                            drawHud(false);
                            // Stays until textId passes 220. That is thirteen line steps after the
                            // last string is used up, letting the text scroll off.
                            if (textId <= 220 && keyState[14] >= 0) {
                                break;
                            }
                            menuBack();
                            break;
                        }
                    // Clears all progress, stores the empty record and returns two menu levels,
                    // past the confirmation prompt.
                    case 22:
                        {
                            resetProgress();
                            syncRecordStore(true);
                            menuBack();
                            menuBack();
                            break;
                        }
                    // Sets playerName to a fixed literal, marks creditsShown and stores progress,
                    // ignoring storage errors, then runs action 0.
                    case 23:
                        offscreenGfx = null;
                        offscreenImage = null;
                        playerName = "Sam Rowe Parker";
                        creditsShown = true;
                        try {
                            syncRecordStore(true);
                        } catch (Exception ignored) {}
                        selectMenuItem(0);
                        break;
                    // Garage hub. On entry it restores an unconfirmed car colour, redraws the car
                    // and counts new parts. Each frame it puts markers beside the car and part
                    // rows when something new is waiting.
                    case 24:
                        {
                            if (sceneEntered) {
                                colorSaved = false;
                                // Undoes a colour browsed on the car screen and then abandoned
                                // with soft key 14.
                                if (restoreColor) {
                                    equipLevels[flags[0]][0] = (byte) savedColor;
                                    restoreColor = false;
                                }
                                // From scene 23, the backgrounds are dropped and the garage menu
                                // state is entered; from elsewhere, a fresh arrival stores
                                // progress.
                                if (actionPressed && previousScene == 23) {
                                    backgroundImage = null;
                                    offscreenImage = null;
                                    offscreenGfx = null;
                                    openMenu(13);
                                } else if (actionPressed) {
                                    syncRecordStore(true);
                                }
                                setClipRect(0, 0, 128, 128);
                                changedFlags[activeMenu] = true;
                                sceneEntered = false;
                                drawBackground();
                                layoutX = 31;
                                drawHud(false);
                                drawMenuSoftkeys(true, true);
                                redrawBackground(34, 0);
                                // Draws the current car with its paint colour as the palette.
                                Sprite car;
                                (car = layers[unitIcons[flags[0]]]).setPalette(equipLevels[flags[0]][0]);
                                car.drawFrame(gfx, 0, 60, 100, 0);
                                int nameId;
                                // Car name 132 is shown with text 136 appended.
                                if ((nameId = carInfo[flags[0]][1]) == 132) {
                                    drawText(new StringBuffer().append(new String(Assets.getText(nameId))).append(" ")
                                            .append(new String(Assets.getText(136))).toString(), 5, 60, 20);
                                } else {
                                    drawStringById(nameId, 10, 60, 20);
                                }
                                // A part counts as new when the rank unlocks it, it fits the car
                                // and it has not been shown. Colours, category 0, never count.
                                for (int category = 0; category < 8; category++) {
                                    choiceFlags[category] = 0;
                                    for (int part = 0; part < mapData[category]; part++) {
                                        if (animStep >= itemPositions[category][part]
                                                && (pathNodes[flags[0]][category] >> part & 1) == 1
                                                && (disabledMask[category] >> part & 1) != 1 && category != 0) {
                                            choiceFlags[category]++;
                                        }
                                    }
                                }
                            }
                            boolean newParts = false;
                            boolean newCars = false;
                            for (int category = 0; category < choiceFlags.length; category++) {
                                if (choiceFlags[category] != 0) {
                                    newParts = true;
                                    break;
                                }
                            }
                            // A car that may be bought but is not owned counts as new.
                            if (ownedCars != unlockedCars) {
                                newCars = true;
                            }
                            // Row pitch is the sum of two itemSizes entries plus 3 pixels.
                            int rowHeight = itemSizes[0][1] + itemSizes[0][2];
                            rowHeight += 3;
                            if (newParts || newCars) {
                                int halfWidth;
                                // Clears the strip right of the buttons before drawing the markers
                                // again.
                                setClipRect((halfWidth = layers[1].getFrameWidth(3) >> 1) + 64, 15, halfWidth + 64,
                                        rowHeight * 3);
                                drawBackground();
                                setClipRect(0, 0, 128, 128);
                                for (int row = 0; row < garageMenuItems.length; row++) {
                                    if (row == 0 && newCars) {
                                        drawMarker(halfWidth + 64, 20 + row * rowHeight);
                                    }
                                    if (row == 1 && newParts) {
                                        drawMarker(halfWidth + 64, 20 + row * rowHeight);
                                    }
                                }
                            }
                            if (changedFlags[activeMenu]) {
                                for (int row = 0; row < garageMenuItems.length; row++) {
                                    if (row == selectedIndex[activeMenu]) {
                                        int[] rect = Sprite.rect;
                                        int rowY = 20 + row * rowHeight;
                                        int width = layers[0].getFrameWidth(0);
                                        int height = layers[0].getFrameHeight(0);
                                        // Fills Sprite.rect with the box left of the selected
                                        // row's button before drawIcon is called.
                                        rect[0] = 44 - width - 2 - 4;
                                        rect[1] = rowY - (height >> 1);
                                        rect[2] = width + 4;
                                        rect[3] = height;
                                        button[0].palette = 3;
                                        drawIcon(28, 20 + row * rowHeight + 4);
                                    } else {
                                        int height = layers[1].getFrameHeight(3);
                                        int width = layers[0].getFrameWidth(0);
                                        layers[1].drawFrame(gfx, 13, 44 - width / 2 - 18,
                                                20 + row * rowHeight + 3 - height / 2, 0);
                                        button[0].palette = 1;
                                        drawStringById(garageMenuItems[row], 64, 20 + row * rowHeight, 3);
                                    }
                                    drawStringById(garageMenuItems[row], 64, 20 + row * rowHeight, 3);
                                }
                            }
                            setClipRect(0, 0, 128, 128);
                            changedFlags[activeMenu] = false;
                            // Keys 3 and 9 move among the garage rows; confirm runs the row's
                            // action.
                            if (handleMenuKeys(activeMenu, garageMenuItems.length, 3, 9, true)) {
                                selectMenuItem(selectedIndex[activeMenu]);
                            }
                            // Soft key 14 leaves straight to the main menu.
                            if (keyState[14] < 0) {
                                setScene(16);
                            }
                            break;
                        }
                    // Statistics page, drawn once on entry: rank title, three state counts, one
                    // more count and a completion percentage.
                    case 26:
                        if (sceneEntered) {
                            if (actionPressed) {
                                layoutX = 4;
                            }
                            drawBackground();
                            drawHud(false);
                            drawMenuSoftkeys(true, false);
                            // When a name is set, it is drawn between two small boxed marks at the
                            // height of the header frame plus 10.
                            if (playerName != null) {
                                int nameY = layers[1].getFrameHeight(0);
                                nameY += 10;
                                int boxY = nameY - 3;
                                gfx.setColor(0);
                                gfx.fillRoundRect(10, boxY, 15, 6, 6, 6);
                                gfx.fillRoundRect(103, boxY, 15, 6, 6, 6);
                                gfx.setColor(16777215);
                                gfx.drawRoundRect(10, boxY, 15, 6, 6, 6);
                                gfx.drawRoundRect(103, boxY, 15, 6, 6, 6);
                                drawText(playerName, 64, nameY, 3);
                            }
                            // Line pitch is the text height plus 3.
                            int lineHeight = button[0].fontMetrics[2] + 3;
                            // Five rank titles share the levels evenly. For example, with 20
                            // levels, level 9 gives 9/4 = 2 and text 56.
                            int rank = playerLevel / (levelXpTable.length / 5);
                            drawStringById(53, 64, 34, 17);
                            int rankY = lineHeight + 34;
                            button[0].setPalette(1);
                            drawStringById(rank + 54, 64, rankY, 17);
                            int y = rankY + lineHeight;
                            button[0].setPalette(0);
                            int[] states;
                            // countCellStates fills three counts that are printed in order beside
                            // texts 38 to 40.
                            countCellStates(states = new int[3]);
                            for (int k = 0; k < 3; k++) {
                                drawStringById(k + 38, 64, y, 24);
                                drawNumberAt(states[k], -1, 0, 69, y, 20);
                                y += lineHeight;
                            }
                            drawStringById(60, 64, y, 24);
                            drawNumberAt(countFlags(), -1, 0, 69, y, 20);
                            int percentY = y + lineHeight;
                            drawStringById(21, 64, percentY, 24);
                            int medals = 0;
                            // Counts tracks and events with any medal, looking the medal up by
                            // track and event mode.
                            for (int track = 0; track < cellIndex.length; track++) {
                                for (int event = 0; event < cellIndex[track].length; event++) {
                                    int slot = track * 6 + cellIndex[track][event][0];
                                    if (bestTiers[slot] != 0) {
                                        medals++;
                                    }
                                }
                            }
                            // Four points per medal plus (countFlags()-1) times 18/(cars-1), which
                            // is 6 with four cars. For example, 5 medals and countFlags() 2 give
                            // 26 before parts are added.
                            int percent = (medals << 2) + (countFlags() - 1) * (18 / (carInfo.length - 1));
                            int partsUnlocked = 0;
                            // One point per part that the current rank has unlocked, ignoring
                            // parts with no rank requirement.
                            for (int category = 0; category < itemPositions.length; category++) {
                                for (int part = 0; part < itemPositions[category].length; part++) {
                                    if (itemPositions[category][part] != 0 && itemPositions[category][part] <= animStep) {
                                        partsUnlocked++;
                                    }
                                }
                            }
                            int total = percent + partsUnlocked;
                            if (playerLevel == 20) {
                                total++;
                            }
                            // The total is clamped to 0..100 before drawing.
                            drawNumberAt(Math.min(Math.max(total, 0), 100), 68, 0, 69, percentY, 20);
                            sceneEntered = false;
                        }
                        if (keyState[14] < 0) {
                            menuBack();
                        }
                        break;
                    // Track select. It shows the preview image, name and lock state of the
                    // highlighted track. Confirming stores the track, resets the event to 0 and
                    // runs action 0.
                    case 27:
                        {
                            if (sceneEntered) {
                                // Previews are reloaded here if the unloader freed them.
                                if (numberImages == null) {
                                    Assets.open("/4");
                                    numberImages = new Image[3];
                                    for (int track = 0; track < trackInfo.length; track++) {
                                        if (track == 0) {
                                            numberImages[track] = Assets.loadImage(track + 1);
                                        } else if (track == 1) {
                                            numberImages[track] = Assets.loadImage(track - 1);
                                        } else {
                                            numberImages[track] = Assets.loadImage(track);
                                        }
                                    }
                                    Assets.close();
                                }
                                if (actionPressed) {
                                    // Arriving from anywhere but the garage first enters the
                                    // garage menu state and runs its action 2; the cursor then
                                    // starts on the current track.
                                    if (previousScene != 24) {
                                        openMenu(13);
                                        selectedIndex[activeMenu] = 2;
                                        selectMenuItem(2);
                                    }
                                    selectedIndex[activeMenu] = flags[1];
                                    layoutX = 35;
                                }
                                drawBackground();
                                drawHud(false);
                                // Opening track select ends quick-race mode.
                                hardMode = false;
                                changedFlags[activeMenu] = true;
                                sceneEntered = false;
                            }
                            // When nothing changed, drawing is clipped to the header area.
                            if (!changedFlags[activeMenu]) {
                                int[] rect;
                                getListArea(rect = Sprite.rect);
                                setClipRect(rect[0], rect[1], rect[2], rect[3]);
                            }
                            redrawBackground(20, 0);
                            if (!changedFlags[activeMenu]) {
                                setClipRect(0, 0, 128, 128);
                            }
                            if (changedFlags[activeMenu]) {
                                // Draws the preview top-centred at y 41 with white lines along its
                                // top and bottom edges.
                                gfx.drawImage(numberImages[selectedIndex[activeMenu]], 64, 41, 17);
                                gfx.setColor(16777215);
                                gfx.drawLine(0, 41, 128, 41);
                                int bottom = numberImages[selectedIndex[activeMenu]].getHeight() - 1;
                                gfx.drawLine(0, bottom + 41, 128, bottom + 41);
                            }
                            if (changedFlags[activeMenu]) {
                                // A track is unlocked when the player level reaches its first
                                // event's requirement.
                                int requiredLevel = cellIndex[selectedIndex[activeMenu]][0][2];
                                boolean unlocked;
                                if (playerLevel >= requiredLevel) {
                                    unlocked = true;
                                    setClipRect(0, 89, 128, 19);
                                    drawBackground();
                                    hasFocus = true;
                                } else {
                                    unlocked = false;
                                    layers[1].drawFrame(gfx, 5, 64, 64, 0);
                                    // Locked tracks show text 52 followed by the required level.
                                    drawText(new StringBuffer().append(new String(Assets.getText(52)))
                                            .append(cellIndex[selectedIndex[activeMenu]][0][2]).toString(), 64, 97, 3);
                                    hasFocus = false;
                                }
                                setClipRect(0, 118, 128, 10);
                                drawBackground();
                                setClipRect(0, 0, 128, 128);
                                drawMenuSoftkeys(true, unlocked);
                                changedFlags[activeMenu] = false;
                                choiceCount = 0;
                            }
                            drawSelector(trackInfo[selectedIndex[activeMenu]][1], 64, 10);
                            // Keys 5 and 7 move between tracks.
                            if (handleMenuKeys(activeMenu, trackCount, 5, 7, true)) {
                                flags[1] = (byte) selectedIndex[activeMenu];
                                flags[2] = 0;
                                selectMenuItem(0);
                                break;
                            }
                            if (keyState[14] < 0) {
                                menuBack();
                            }
                            break;
                        }
                    // Event select for the chosen track. Events that have become available since
                    // the last visit are marked with an animated icon, and the best result and
                    // medal of the highlighted event are shown. Confirming a mode 5 event opens
                    // the bet screen.
                    case 28:
                        {
                            if (sceneEntered) {
                                drawBackground();
                                if (actionPressed) {
                                    layoutX = 36;
                                    selectedIndex[activeMenu] = flags[2];
                                    // Marks each newly available, not yet seen event as new and
                                    // records it in seenEventMask, so it shows as new only on this
                                    // visit.
                                    for (int event = 0; event < cellIndex[flags[1]].length; event++) {
                                        if ((seenEventMask[flags[1]] >> event & 1) != 1
                                                && playerLevel >= cellIndex[flags[1]][event][2]) {
                                            choiceFlags[event] = (byte) event;
                                            seenEventMask[flags[1]] |= 1 << event;
                                        } else {
                                            choiceFlags[event] = -1;
                                        }
                                    }
                                    button[0].palette = 0;
                                }
                                drawHud(false);
                                sceneEntered = false;
                                changedFlags[activeMenu] = true;
                            }
                            if (changedFlags[activeMenu]) {
                                // Clears the list area between the header and the bottom frame
                                // before the rows are drawn again.
                                boolean redraw = changedFlags[activeMenu];
                                int top = 0;
                                int bottom = 0;
                                if (redraw) {
                                    top = layers[1].getFrameHeight(0) + 81;
                                    int[] rect = Sprite.rect;
                                    layers[1].getFrameBounds(rect, 1, 0, 128, 0);
                                    bottom = rect[1];
                                    bottom -= 10;
                                }
                                if (redraw) {
                                    setClipRect(0, top - 1, 128, bottom - top);
                                }
                                drawBackground();
                                if (redraw) {
                                    setClipRect(0, 0, 128, 128);
                                }
                                setClipRect(100, 85, 20, 20);
                                drawBackground();
                            }
                            boolean available = false;
                            boolean unlocked = false;
                            if (cellIndex[flags[1]][selectedIndex[activeMenu]] != null) {
                                if (playerLevel >= cellIndex[flags[1]][selectedIndex[activeMenu]][2]) {
                                    available = true;
                                    unlocked = true;
                                    button[0].palette = 1;
                                    // bestScores is indexed by event position.
                                    int slot = flags[1] * 6 + selectedIndex[activeMenu];
                                    if (bestScores[slot] != 0) {
                                        int mode = cellIndex[flags[1]][selectedIndex[activeMenu]][0];
                                        button[0].palette = 1;
                                        // Modes 2 and 3 show their best as a time; other modes
                                        // show a number.
                                        if (mode != 2 && mode != 3) {
                                            int shift;
                                            // Shifts the label and value left by 3 more pixels for
                                            // values of 100000 and up, so the longer number stays
                                            // in view.
                                            if (bestScores[slot] < 100000) {
                                                shift = 7;
                                            } else {
                                                shift = 10;
                                            }
                                            drawStringById(47, 59 - shift, 97, 10);
                                            drawNumberAt(bestScores[slot], 65, 0, 69 - shift, 97, 6);
                                        } else {
                                            drawStringById(47, 47, 97, 10);
                                            drawTimer(bestScores[slot], 0, 57, 97, 6, false, 0);
                                        }
                                    } else {
                                        drawStringById(47, 62, 97, 10);
                                        drawText("--", 72, 97, 6);
                                    }
                                    hasFocus = true;
                                } else {
                                    available = true;
                                    unlocked = false;
                                    button[0].palette = 1;
                                    drawText(new StringBuffer().append(new String(Assets.getText(52)))
                                            .append(cellIndex[flags[1]][selectedIndex[activeMenu]][2]).toString(), 64, 97, 3);
                                    hasFocus = false;
                                }
                            }
                            if (changedFlags[activeMenu]) {
                                setClipRect(0, 118, 128, 10);
                                drawBackground();
                                setClipRect(0, 0, 128, 128);
                                drawMenuSoftkeys(available, unlocked);
                            }
                            // Six rows, matching the six event slots per track.
                            choiceCount = 6;
                            // Row pitch is two text metrics plus 3 pixels.
                            int rowHeight = button[0].fontMetrics[2] + button[0].fontMetrics[1] + 3;
                            int rowY = layers[1].getFrameHeight(0) + 5 + rowHeight / 2;
                            for (int event = 0; event < cellIndex[flags[1]].length; event++) {
                                if (cellIndex[flags[1]][event] != null) {
                                    if (changedFlags[activeMenu]) {
                                        if (event == selectedIndex[activeMenu]) {
                                            drawIcon(28, rowY + 3);
                                            button[0].palette = 3;
                                        } else {
                                            layers[1].drawFrame(gfx, 13, 22, rowY - 4, 0);
                                            button[0].palette = 1;
                                        }
                                        // Event names come from text 41 plus the event's mode.
                                        drawStringById(41 + cellIndex[flags[1]][event][0], 64, rowY, 3);
                                        if (playerLevel < cellIndex[flags[1]][event][2]) {
                                            layers[1].drawFrame(gfx, 5, 118, rowY, 0);
                                        }
                                    }
                                    // The new-event icon animates on frameCounter.
                                    if (choiceFlags[event] >= 0) {
                                        setClipRect(112, rowY - 3, 14, 8);
                                        drawBackground();
                                        setClipRect(0, 0, 128, 128);
                                        int frames = layers[1].getAnimFrameCount(1);
                                        layers[1].drawAnimation(gfx, 1, frameCounter % frames, 118, rowY, 0);
                                    }
                                }
                                rowY += rowHeight;
                            }
                            // The medal is looked up by the event's mode rather than its position.
                            int medalSlot = flags[1] * 6 + cellIndex[flags[1]][selectedIndex[activeMenu]][0];
                            if (bestTiers[medalSlot] != 0) {
                                // The medal layer's palette is the tier minus one, so first place
                                // uses palette 0.
                                Sprite medal;
                                (medal = layers[8]).setPalette(bestTiers[medalSlot] - 1);
                                int frames = medal.getAnimFrameCount(0);
                                medal.drawAnimation(gfx, 0, frameCounter % frames, 114, 103, 0);
                            }
                            changedFlags[activeMenu] = false;
                            // Keys 3 and 9 move through the events.
                            if (handleMenuKeys(activeMenu, cellIndex[flags[1]].length, 3, 9, true)) {
                                flags[2] = (byte) selectedIndex[activeMenu];
                                if (cellIndex[flags[1]][flags[2]][0] == 5) {
                                    setScene(35);
                                } else {
                                    selectMenuItem(0);
                                }
                            }
                            if (keyState[14] < 0) {
                                menuBack();
                            }
                            if (betScreenRequested) {
                                betScreenRequested = false;
                                setScene(35);
                            }
                            break;
                        }
                    // Car select and purchase. Step 0 browses cars and colours, step 66 asks to
                    // confirm a purchase, and step 6 shows the not-enough-money note for a short
                    // time.
                    case 29:
                        {
                            // The yes/no prompt uses the menu level above the car list, so the car
                            // cursor is kept.
                            int confirmMenu = activeMenu + 1;
                            // After an interruption during a prompt, the prompt's answer resets to
                            // row 0.
                            if (interrupted && sceneStep > 0) {
                                selectedIndex[confirmMenu] = 0;
                            }
                            if (sceneEntered) {
                                // Remembers the colour held when the screen opened, once per
                                // garage visit, so backing out can restore it.
                                if (!colorSaved) {
                                    savedColor = equipLevels[flags[0]][0];
                                    colorSaved = true;
                                }
                                setClipRect(0, 0, 128, 128);
                                drawBackground();
                                if (actionPressed) {
                                    selectedIndex[activeMenu] = flags[0];
                                    // A car not yet in bossPhase is marked new.
                                    for (int car = 0; car < carCount; car++) {
                                        if ((bossPhase >> car & 1) == 1) {
                                            choiceFlags[car] = 0;
                                        } else {
                                            choiceFlags[car] = 1;
                                        }
                                    }
                                    sceneStep = 0;
                                }
                                changedFlags[activeMenu] = true;
                                menuDirection = 0;
                                layoutX = 32;
                                drawHud(false);
                            }
                            // Shows the highlighted car's stored colour.
                            colorIndex = equipLevels[selectedIndex[activeMenu]][0];
                            // A car is shown as available when its bit in unlockedCars is set.
                            boolean unlocked = (unlockedCars >> selectedIndex[activeMenu] & 1) == 1;
                            if (sceneEntered || changedFlags[activeMenu] && sceneStep == 0) {
                                if (!changedFlags[activeMenu]) {
                                    layers[0].getFrameWidth(0);
                                    int height = layers[0].getFrameHeight(0);
                                    setClipRect(0, layers[1].getFrameHeight(0) + 47 + layers[0].getFrameHeight(0) / 2
                                            - height / 2, 128, height);
                                }
                                redrawBackground(47, 0);
                            }
                            if (sceneEntered || sceneStep == 0) {
                                if (!changedFlags[activeMenu]) {
                                    int[] rect;
                                    getListArea(rect = Sprite.rect);
                                    setClipRect(rect[0], rect[1] - 3, rect[2], rect[3]);
                                    drawBackground();
                                } else {
                                    int top = 47 + layers[1].getFrameHeight(0) + 1;
                                    setClipRect(0, top - 1, 128, 128 - top + 1);
                                    drawBackground();
                                    setClipRect(0, 0, 128, 128);
                                }
                                drawSelector(carInfo[selectedIndex[activeMenu]][1], 64, 47);
                                setClipRect(0, 0, 128, 128);
                                drawCarInfo();
                            }
                            // Uses the highlighted car's sprite layer.
                            Sprite car = layers[unitIcons[selectedIndex[activeMenu]]];
                            if (changedFlags[activeMenu]) {
                                if (!unlocked) {
                                    // Locked cars use the sprite's last palette.
                                    car.setPalette(car.paletteCount - 1);
                                } else {
                                    car.setPalette(colorIndex);
                                    // Colour swatches run down the right edge 8 pixels apart from
                                    // y 74; the current colour gets a white frame, the others
                                    // grey.
                                    int swatchY = 74;
                                    for (int color = 0; color < colorArrays[selectedIndex[activeMenu]].length; color++) {
                                        gfx.setColor(colorArrays[selectedIndex[activeMenu]][color]);
                                        fillClippedRect(115, swatchY, 4, 4);
                                        gfx.setColor(0);
                                        gfx.drawRect(115, swatchY, 4, 4);
                                        if (color == colorIndex) {
                                            gfx.setColor(16777215);
                                        } else {
                                            gfx.setColor(8947848);
                                        }
                                        gfx.drawRect(114, swatchY - 1, 6, 6);
                                        swatchY += 8;
                                    }
                                }
                                layers[unitIcons[selectedIndex[activeMenu]]].drawFrame(gfx, 0, 64, 102, 0);
                                // An available car that is not owned shows its price.
                                if (unlocked && (ownedCars >> selectedIndex[activeMenu] & 1) != 1) {
                                    drawStringById(27, 64, 80, 3);
                                    drawNumberAt(hpValues[selectedIndex[activeMenu]], 65, 0, 64, 98, 3);
                                }
                                // Draws the car badge from layers[3].
                                layers[3].drawFrame(gfx, carInfo[selectedIndex[activeMenu]][2], 16, 25, 0);
                                boolean canConfirm;
                                if (unlocked) {
                                    canConfirm = true;
                                    int carIndex = selectedIndex[activeMenu];
                                    button[0].palette = 0;
                                    drawStringById(142, 73, 14, 24);
                                    drawStringById(143, 73, 23, 24);
                                    if (!gameOver) {
                                        drawStringById(138, 73, 32, 24);
                                    } else {
                                        drawStringById(139, 73, 32, 24);
                                    }
                                    drawStringById(137, 73, 41, 24);
                                    // Four stat rows, using stats 4, 2 (times 10), 1 and 0.
                                    drawNumberAt(bossTiles[carIndex][4], 66, 0, 77, 14, 20);
                                    drawNumberAt(bossTiles[carIndex][2] * 10, 67, 0, 77, 23, 20);
                                    drawNumberAt(bossTiles[carIndex][1], 64, 1, 77, 32, 20);
                                    if (gameOver) {
                                        drawNumberAt(bossTiles[carIndex][0], 62, 0, 77, 41, 20);
                                    } else {
                                        // When gameOver is false, stat 0 is shown times 1000/1609.
                                        // For example, 200 shows as 124.
                                        drawNumberAt(bossTiles[carIndex][0] * 1000 / 1609, 63, 0, 77, 41, 20);
                                    }
                                } else {
                                    canConfirm = false;
                                    layers[1].drawFrame(gfx, 5, 104, 97, 0);
                                    drawTextOutlined(Assets.getText(24), 73, 14, 17);
                                    int lineHeight = button[0].fontMetrics[2] + button[0].fontMetrics[1];
                                    // Locked car n shows the name of track n-1, which matches the
                                    // scene 36 rule that a mode 5 win on that track unlocks the
                                    // car. That is text 158 for car 1, 157 for car 2 and 159 for
                                    // car 3.
                                    if (selectedIndex[activeMenu] - 1 == 0) {
                                        drawStringById(157 + selectedIndex[activeMenu] - 1 + 1, 73, lineHeight + 14, 17);
                                    } else if (selectedIndex[activeMenu] - 1 == 1) {
                                        drawStringById(157 + selectedIndex[activeMenu] - 1 - 1, 73, lineHeight + 14, 17);
                                    } else {
                                        drawStringById(157 + selectedIndex[activeMenu] - 1, 73, lineHeight + 14, 17);
                                    }
                                }
                                drawMenuSoftkeys(true, canConfirm);
                                hasFocus = unlocked;
                                changedFlags[activeMenu] = false;
                                sceneEntered = false;
                            }
                            if (sceneStep > 0) {
                                gfx.setColor(0);
                                fillClippedRect(16, 38, 96, 52);
                                gfx.setColor(16777215);
                                gfx.drawRect(16, 38, 96, 52);
                                // Step 66 shows the price and the current yes/no answer; step 6
                                // shows the note and disables confirm.
                                if (sceneStep == 66) {
                                    drawConfirmDialog(16, 38, 96, 52, hpValues[selectedIndex[activeMenu]],
                                            selectedIndex[confirmMenu]);
                                } else if (sceneStep == 6) {
                                    drawMessageBox(16, 38, 96, 52);
                                    drawMenuSoftkeys(true, false);
                                }
                            }
                            if (sceneStep == 0) {
                                // Keys 3 and 9 cycle colours, wrapping at both ends, and store the
                                // choice at once.
                                if (unlocked && keyState[3] < 0) {
                                    if (--colorIndex < 0) {
                                        colorIndex = colorArrays[selectedIndex[activeMenu]].length - 1;
                                    }
                                    equipLevels[selectedIndex[activeMenu]][0] = (byte) colorIndex;
                                    changedFlags[activeMenu] = true;
                                } else if (unlocked && keyState[9] < 0) {
                                    if (++colorIndex >= colorArrays[selectedIndex[activeMenu]].length) {
                                        colorIndex = 0;
                                    }
                                    equipLevels[selectedIndex[activeMenu]][0] = (byte) colorIndex;
                                    changedFlags[activeMenu] = true;
                                }
                                // Keys 5 and 7 move between cars. Confirming picks an owned car,
                                // opens the purchase prompt if money covers the price, or starts
                                // the note.
                                if (handleMenuKeys(activeMenu, carCount, 5, 7, true)) {
                                    if ((ownedCars >> selectedIndex[activeMenu] & 1) == 1) {
                                        flags[0] = (byte) selectedIndex[activeMenu];
                                        menuBack();
                                    } else if (money >= hpValues[selectedIndex[activeMenu]]) {
                                        sceneStep = 66;
                                        selectedIndex[confirmMenu] = 1;
                                    } else {
                                        sceneStep = 6;
                                        // 6000 units lasts 1500 ms.
                                        timerMs = 6000;
                                    }
                                }
                                if (keyState[14] < 0) {
                                    // Leaving with soft key 14 restores the colour saved on entry.
                                    restoreColor = true;
                                    menuBack();
                                }
                                break;
                            }
                            if (sceneStep == 66) {
                                if (handleMenuKeys(confirmMenu, 2, 5, 7, true)) {
                                    if (selectedIndex[confirmMenu] == 0) {
                                        sceneEntered = true;
                                        sceneStep = 0;
                                    } else if (selectedIndex[confirmMenu] == 1) {
                                        // Buying sets the owned bit and deducts the price;
                                        // confirming a second time is then needed to pick the car.
                                        ownedCars |= 1 << selectedIndex[activeMenu];
                                        money -= hpValues[selectedIndex[activeMenu]];
                                        sceneEntered = true;
                                        sceneStep = 0;
                                    }
                                }
                                if (keyState[14] < 0) {
                                    sceneEntered = true;
                                    sceneStep = 0;
                                }
                                break;
                            }
                            // The note closes when its timer runs out or on key 6, soft key 13 or
                            // soft key 14.
                            if (sceneStep == 6 && ((timerMs -= scaledDelta) <= 0 || keyState[6] < 0 || keyState[13] < 0
                                    || keyState[14] < 0)) {
                                sceneEntered = true;
                                sceneStep = 0;
                            }
                            break;
                        }
                    // Tuning categories. It shows the car with its stats, counts new parts per
                    // category and lets keys 5 and 7 pick one of the eight categories for scene
                    // 31.
                    case 30:
                        if (sceneEntered) {
                            drawBackground();
                            // Working selections are loaded from storage only on a fresh arrival,
                            // not when coming back from the part list.
                            if (previousScene != 31 && actionPressed) {
                                selectedIndex[activeMenu] = 0;
                                loadRow(flags[0]);
                            }
                            changedFlags[activeMenu] = true;
                            sceneEntered = false;
                            // Same new-part rule as the garage hub.
                            for (int category = 0; category < 8; category++) {
                                choiceFlags[category] = 0;
                                for (int part = 0; part < mapData[category]; part++) {
                                    if (animStep >= itemPositions[category][part]
                                            && (pathNodes[flags[0]][category] >> part & 1) == 1
                                            && (disabledMask[category] >> part & 1) != 1 && category != 0) {
                                        choiceFlags[category]++;
                                    }
                                }
                            }
                            layoutX = 34;
                            drawHud(false);
                            redrawBackground(68, 0);
                            Sprite car;
                            (car = layers[unitIcons[flags[0]]]).setPalette(equipLevels[flags[0]][0]);
                            car.drawFrame(gfx, 0, 85, 103, 0);
                            layers[3].drawFrame(gfx, carInfo[flags[0]][2], 30, 90, 0);
                            drawStats();
                            drawMenuSoftkeys(true, true);
                        }
                        // The header strip is redrawn every frame under the category bar.
                        setClipRect(0, 11, 128, 30);
                        drawBackground();
                        setClipRect(0, 0, 128, 128);
                        // Advances by 40 per frame for each unit of menuDirection.
                        scrollOffset += menuDirection * 40;
                        redrawBackground(68, 1);
                        if (changedFlags[activeMenu]) {
                            setClipRect(0, 0, 128, 128);
                            changedFlags[activeMenu] = false;
                        }
                        drawCarousel(activeMenu);
                        drawArrow(2, 18, true, 1, false);
                        drawArrow(126, 18, true, 0, false);
                        drawArrow(25, 27, false, 0, false);
                        // The category name comes from unitCosts.
                        drawStringById(unitCosts[selectedIndex[activeMenu]], 35, 30, 20);
                        if (handleMenuKeys(activeMenu, 8, 5, 7, true)) {
                            selectMenuItem(0);
                        }
                        if (keyState[14] < 0) {
                            menuBack();
                        }
                        break;
                    // Parts of one category. It lists the parts that fit the car and are unlocked,
                    // previews the highlighted one, and buys or equips it on confirm. Soft key 14
                    // reverts the preview.
                    case 31:
                        {
                            // The category list is one menu level below and the yes/no prompt one
                            // level above.
                            int categoryMenu = activeMenu - 1;
                            int confirmMenu = activeMenu + 1;
                            if (sceneEntered) {
                                sceneEntered = false;
                                drawBackground();
                                changedFlags[activeMenu] = true;
                                // After an interruption during the purchase prompt, the answer
                                // resets to row 0.
                                if (interrupted && sceneStep == 66) {
                                    selectedIndex[confirmMenu] = 0;
                                }
                                if (actionPressed) {
                                    selectedIndex[activeMenu] = 0;
                                    sceneStep = 0;
                                    loadRow(flags[0]);
                                }
                                choiceCount = 0;
                                // Fitting parts are sorted into rank-locked (bgBytes 1) and listed
                                // (activeFlags); on a fresh arrival the cursor starts on the
                                // equipped part.
                                for (int part = 0; part < mapData[selectedIndex[categoryMenu]]; part++) {
                                    if ((pathNodes[flags[0]][selectedIndex[categoryMenu]] >> part & 1) == 1) {
                                        if (itemPositions[selectedIndex[categoryMenu]][part] > animStep) {
                                            bgBytes[part] = 1;
                                        } else {
                                            bgBytes[part] = 0;
                                            activeFlags[choiceCount] = (byte) part;
                                            if (actionPressed && part == equipLevels[flags[0]][selectedIndex[categoryMenu]]) {
                                                selectedIndex[activeMenu] = choiceCount;
                                            }
                                            choiceCount++;
                                        }
                                    }
                                }
                                // With sceneStep 1, the list is clamped to the number of car
                                // colours.
                                if (sceneStep == 1 && choiceCount > colorArrays[flags[0]].length) {
                                    choiceCount = (byte) colorArrays[flags[0]].length;
                                }
                                if (actionPressed) {
                                    // On a fresh arrival, every listed part not yet seen is marked
                                    // seen and flagged new for this visit.
                                    for (int k = 0; k < choiceFlags.length; k++) {
                                        if (k < choiceCount) {
                                            if ((disabledMask[selectedIndex[categoryMenu]] >> activeFlags[k] & 1) != 1) {
                                                disabledMask[selectedIndex[categoryMenu]] |= 1 << activeFlags[k];
                                                choiceFlags[k] = 1;
                                            } else {
                                                choiceFlags[k] = 0;
                                            }
                                        } else {
                                            choiceFlags[k] = 0;
                                        }
                                    }
                                }
                                drawHud(false);
                                drawStringById(unitCosts[selectedIndex[categoryMenu]], 35, 30, 20);
                                redrawBackground(68, 1);
                                drawMenuSoftkeys(true, true);
                            }
                            if (changedFlags[activeMenu]) {
                                redrawBackground(68, 0);
                                Sprite car = layers[unitIcons[flags[0]]];
                                // The colour category previews the working colour; other
                                // categories draw the stored colour.
                                if (selectedIndex[categoryMenu] == 0) {
                                    car.setPalette(equipSlots[0]);
                                } else {
                                    car.setPalette(equipLevels[flags[0]][0]);
                                }
                                car.drawFrame(gfx, 0, 85, 103, 0);
                                layers[3].drawFrame(gfx, carInfo[flags[0]][2], 30, 90, 0);
                                drawStats();
                                redrawBackground(68, 1);
                                drawCarousel(categoryMenu);
                                changedFlags[activeMenu] = false;
                            }
                            setClipRect(0, 0, 128, 128);
                            // Popup spans from below the header frame down to 10 pixels above the
                            // bottom frame.
                            int boxTop = layers[1].getFrameHeight(0);
                            boxTop += 69;
                            int[] rect = Sprite.rect;
                            layers[1].getFrameBounds(rect, 1, 0, 128, 0);
                            int boxBottom = rect[1];
                            boxBottom -= 10;
                            popupY = boxTop;
                            popupHeight = (popupHeight = boxBottom - boxTop) + 10;
                            if (sceneStep == 66) {
                                popupY = boxBottom - 49;
                                popupHeight = 49;
                            }
                            // Every step draws the popup top 5 pixels above the header frame's
                            // height.
                            popupY = layers[1].getFrameHeight(0) - 5;
                            gfx.setColor(0);
                            fillClippedRect(42, popupY, 84, popupHeight);
                            gfx.setColor(16777215);
                            gfx.drawRect(42, popupY, 84, popupHeight);
                            // A tall popup shows the whole list; a short one shows only the
                            // current part with up and down arrows.
                            boolean showList = popupHeight > 4 * (button[0].fontMetrics[2] + button[0].fontMetrics[1]);
                            if (sceneStep == 0) {
                                if (showList) {
                                    drawShopList();
                                } else {
                                    int category = activeMenu - 1;
                                    boolean colorCategory = selectedIndex[category] == 0;
                                    int part = selectedIndex[activeMenu];
                                    int centerY = ((popupY << 1) + popupHeight) / 2;
                                    // For colours, a swatch bar shows the highlighted colour.
                                    if (colorCategory) {
                                        cursorX = 44;
                                        int barY = ((popupY << 1) + popupHeight + 3) / 2 - 4 + 1;
                                        gfx.setColor(colorArrays[flags[0]][part]);
                                        fillClippedRect(48, barY, 72, 4);
                                        gfx.setColor(0);
                                        gfx.drawRect(48, barY, 72, 4);
                                        gfx.setColor(16777215);
                                        gfx.drawRect(47, barY - 1, 74, 6);
                                    } else {
                                        // Parts flagged new on this visit get an animated marker
                                        // left of the name.
                                        if (choiceFlags[part] == 1) {
                                            int frame = frameCounter % layers[1].getAnimFrameCount(0);
                                            int width = layers[1].getFrameWidth(6);
                                            layers[1].drawAnimation(gfx, 0, frame, 64 - (width >> 1) - 10, centerY, 0);
                                        }
                                        boolean owned;
                                        // Unbought parts show their price at the right edge and a
                                        // colon after the name.
                                        if (!(owned = (gridValues[flags[0]][selectedIndex[category]] >> part & 1) == 1)) {
                                            drawNumberAt(bulletList[selectedIndex[category]][part], 65, 0, 125, centerY, 10);
                                        }
                                        if (part != 0 && !owned) {
                                            drawText(new StringBuffer()
                                                    .append(Assets.getText(enemyPositions[selectedIndex[category]][selectedIndex[activeMenu]]))
                                                    .append(" : ").toString(), 79, centerY, 3);
                                        } else {
                                            drawStringById(enemyPositions[selectedIndex[category]][selectedIndex[activeMenu]],
                                                    84, centerY, 3);
                                        }
                                    }
                                    // An arrow appears on a side only when the neighbouring part
                                    // is not rank-locked.
                                    if (part != 0 && bgBytes[part - 1] != 1) {
                                        cursorX = 84;
                                        cursorY = popupY;
                                        drawArrow(cursorX, cursorY, false, 0, false);
                                    }
                                    if (part < choiceCount - 1 && bgBytes[part + 1] != 1) {
                                        cursorX = 84;
                                        cursorY = popupY + popupHeight;
                                        drawArrow(cursorX, cursorY, false, 2, false);
                                    }
                                }
                            } else if (sceneStep == 66) {
                                // The purchase box is 52 pixels tall and shifted to fit the popup.
                                int boxY = popupY - (52 - popupHeight) + 3;
                                gfx.setColor(0);
                                fillClippedRect(42, boxY, 84, 52);
                                gfx.setColor(16777215);
                                gfx.drawRect(42, boxY, 84, 52);
                                drawConfirmDialog(42, boxY, 84, 52, bulletList[selectedIndex[categoryMenu]][selectedIndex[activeMenu]],
                                        selectedIndex[confirmMenu]);
                            } else if (sceneStep == 6) {
                                drawMessageBox(42, popupY, 84, popupHeight);
                                drawMenuSoftkeys(true, false);
                            }
                            if (sceneStep == 0) {
                                // Keys 3 and 9 move; the last argument follows whether the full
                                // list is shown.
                                if (handleMenuKeys(activeMenu, choiceCount, 3, 9, showList)) {
                                    // Colours and already-bought parts are equipped straight away;
                                    // others go to the purchase prompt or the money note.
                                    if (selectedIndex[categoryMenu] != 0
                                            && (gridValues[flags[0]][selectedIndex[categoryMenu]] >> selectedIndex[activeMenu] & 1) != 1) {
                                        if (money >= bulletList[selectedIndex[categoryMenu]][selectedIndex[activeMenu]]) {
                                            sceneStep = 66;
                                            selectedIndex[confirmMenu] = 1;
                                        } else {
                                            sceneStep = 6;
                                            timerMs = 6000;
                                        }
                                    } else {
                                        // Equipping stores progress, then commits the working
                                        // selections through saveRow.
                                        syncRecordStore(true);
                                        saveRow(flags[0]);
                                        menuBack();
                                    }
                                } else {
                                    // Moving the cursor previews the part by writing its list
                                    // position into the working selections.
                                    equipSlots[selectedIndex[categoryMenu]] = (byte) selectedIndex[activeMenu];
                                }
                                if (keyState[14] < 0) {
                                    // Backing out reloads the stored selections, dropping the
                                    // preview.
                                    loadRow(flags[0]);
                                    menuBack();
                                }
                                break;
                            }
                            if (sceneStep == 66) {
                                if (handleMenuKeys(confirmMenu, 2, 5, 7, true)) {
                                    if (selectedIndex[confirmMenu] == 0) {
                                        sceneStep = 0;
                                    } else if (selectedIndex[confirmMenu] == 1) {
                                        // The selection is committed before payment, then the
                                        // owned bit is set and progress stored.
                                        saveRow(flags[0]);
                                        money -= bulletList[selectedIndex[categoryMenu]][selectedIndex[activeMenu]];
                                        gridValues[flags[0]][selectedIndex[categoryMenu]] |= 1 << selectedIndex[activeMenu];
                                        syncRecordStore(true);
                                        menuBack();
                                    }
                                    changedFlags[activeMenu] = true;
                                }
                                if (keyState[14] < 0) {
                                    sceneStep = 0;
                                    changedFlags[activeMenu] = true;
                                }
                                break;
                            }
                            if (sceneStep == 6 && ((timerMs -= scaledDelta) <= 0 || keyState[6] < 0 || keyState[13] < 0
                                    || keyState[14] < 0)) {
                                sceneStep = 0;
                            }
                            break;
                        }
                    // Store-and-continue pause. Entry sets step 0, a frame passes, step 1 stores
                    // progress, and step 2 moves on to the main menu in hardMode or track select
                    // otherwise.
                    case 34:
                        if (sceneEntered) {
                            sceneEntered = false;
                            sceneStep = 0;
                        }
                        if (sceneStep == 1) {
                            syncRecordStore(true);
                            sceneStep++;
                            break;
                        }
                        if (sceneStep == 2) {
                            setScene(hardMode ? 16 : 27);
                            break;
                        }
                        sceneStep++;
                        break;
                    // Bet selection drawn over the event screen. It lists the stakes; confirming
                    // stores the choice in flags[3] and runs action 0, and soft key 14 returns to
                    // event select.
                    case 35:
                        if (sceneEntered) {
                            if (actionPressed) {
                                selectedIndex[1] = 0;
                            }
                            setCursor(46, 85 + 10 * selectedIndex[0]);
                            sceneEntered = false;
                            changedFlags[1] = true;
                            gfx.setColor(0);
                            fillClippedRect(16, 70, 96, 46);
                            gfx.setColor(14840883);
                            gfx.drawRect(16, 70, 95, 45);
                            button[0].palette = 0;
                            drawStringById(88, 64, 74, 17);
                            button[0].palette = 1;
                            // Stakes are listed 10 pixels apart from y 85.
                            for (int k = 0; k < betAmounts.length; k++) {
                                drawNumberAt(betAmounts[k], 65, 0, 46, 85 + k * 10, 20);
                            }
                        }
                        setCursor(43, 88 + selectedIndex[1] * 10);
                        updateSprites();
                        gfx.setColor(0);
                        // Blanks the arrow column left of the stakes before the arrow is drawn
                        // again.
                        fillClippedRect(cursorX - 10, 84, 10, betAmounts.length * 10);
                        drawArrow(cursorX, cursorY, true, 0, false);
                        changedFlags[1] = false;
                        if (handleMenuKeys(1, betAmounts.length, 3, 9, true)) {
                            flags[3] = (byte) selectedIndex[1];
                            selectMenuItem(0);
                        }
                        if (keyState[14] < 0) {
                            setScene(28);
                        }
                        break;
                    // Race results. Rows are revealed every 400 ms, experience is then counted
                    // into levels one point per frame, and a list of unlock notices follows. Any
                    // key then returns to track select.
                    case 36:
                        {
                            if (sceneEntered) {
                                setClipRect(0, 0, 128, 128);
                                if (actionPressed) {
                                    // Step 0 reveals the rows; choiceCount -1 means no row has
                                    // been drawn yet.
                                    changedFlags[0] = true;
                                    choiceCount = -1;
                                    sceneStep = 0;
                                    counters2[18] = 0;
                                    counters2[17] = 0;
                                    counters2[19] = 0;
                                    // Count the parts unlocked by the ranks gained in this race
                                    int rank;
                                    // Finds the rank held before this race's bonus, then counts
                                    // the parts unlocked by each rank after it, up to the current
                                    // rank.
                                    for (rank = 0; rank < rankThresholds.length - 1
                                            && totalScore - counters2[15] > rankThresholds[rank + 1] * 10000; rank++) {}
                                    rank++;
                                    for (; rank <= animStep; rank++) {
                                        for (int category = 0; category < 8; category++) {
                                            for (int part = 0; part < mapData[category]; part++) {
                                                if (itemPositions[category][part] == rank) {
                                                    counters2[19]++;
                                                }
                                            }
                                        }
                                    }
                                    // Winning mode 5 on track n unlocks car n+1 if it exists and
                                    // is locked.
                                    if (difficulty == 5 && flags[1] + 1 < carCount && (unlockedCars >> flags[1] + 1 & 1) != 1) {
                                        unlockedCars |= 1 << flags[1] + 1;
                                        counters2[18]++;
                                    }
                                    choiceCount = -1;
                                    sceneEntered = false;
                                    // applyPoints runs with level and experience saved around
                                    // it, so they are restored and shown rising below.
                                    byte savedLevel = playerLevel;
                                    int savedXp = xp;
                                    int savedPending = xpPending;
                                    applyPoints();
                                    playerLevel = savedLevel;
                                    xp = savedXp;
                                    xpPending = savedPending;
                                    // Results always lead on to track select.
                                    returnState = 27;
                                    layoutX = 101;
                                }
                            }
                            if (changedFlags[0]) {
                                beginBuffer();
                                setClipRect(0, 0, 128, 128);
                                drawBackground();
                                gfx.setColor(0);
                                drawHud(false);
                                if (sceneStep == 1) {
                                    if (choiceCount > 0) {
                                        button[0].palette = 0;
                                        drawStringById(118, 4, 36, 20);
                                    } else {
                                        button[0].palette = 0;
                                        drawStringById(119, 64, 36, 17);
                                    }
                                }
                                endBuffer();
                                // Each redraw restarts the row clock.
                                timerMs = 0;
                                changedFlags[0] = false;
                            }
                            // timerMs counts scaledDelta, so each row takes 1600 units, 400 ms.
                            // All ten rows are shown after 4000 ms.
                            int row = (timerMs += scaledDelta) / 1600;
                            if (sceneStep == 0) {
                                // Each row is drawn into the off-screen image once, when the clock
                                // first reaches it.
                                if (row < resultRows.length && choiceCount != row) {
                                    beginBuffer();
                                    choiceCount = (byte) row;
                                    button[0].palette = 0;
                                    if (row == 0) {
                                        // Row 0 shows the place: from bonusMeter in mode 1,
                                        // otherwise position plus one.
                                        int place = 3;
                                        if (difficulty == 1) {
                                            if (bonusMeter >= 10) {
                                                place = 1;
                                            } else if (bonusMeter >= 8) {
                                                place = 2;
                                            } else if (bonusMeter >= 6) {
                                                place = 3;
                                            }
                                        } else {
                                            place = driveLevel + 1;
                                        }
                                        drawText(new StringBuffer().append(new String(Assets.getText(resultRows[row][0])))
                                                .append("  ").append(place).toString(), 10, 15 + row * 9, 20);
                                    } else {
                                        drawStringById(resultRows[row][0], 10, 15 + row * 9, 20);
                                    }
                                    drawNumberAt(counters2[resultRows[row][2]], 65, 0, 118, 15 + row * 9, 24);
                                    endBuffer();
                                }
                                drawBuffer();
                                // Once the rows are done, one pending experience point moves per
                                // frame. Each time the level's requirement is met it is
                                // subtracted, the level rises and events unlocked at the new level
                                // are counted.
                                if (row >= resultRows.length + 1 && xpPending > 0 && playerLevel < levelXpTable.length) {
                                    if (--xpPending >= 0) {
                                        xp++;
                                    } else {
                                        xp += 1 + xpPending;
                                    }
                                    byte needed = levelXpTable[playerLevel];
                                    if (xp >= needed) {
                                        if (playerLevel < levelXpTable.length) {
                                            xp -= needed;
                                            playerLevel++;
                                            for (int track = 0; track < cellIndex.length; track++) {
                                                for (int event = 0; event < cellIndex[track].length; event++) {
                                                    if (cellIndex[track][event][2] == playerLevel) {
                                                        counters2[17]++;
                                                    }
                                                }
                                            }
                                        } else {
                                            xp = levelXpTable[levelXpTable.length - 1];
                                            xpPending = 0;
                                        }
                                    }
                                }
                                // At the top level, pending experience is discarded.
                                if (playerLevel >= levelXpTable.length) {
                                    xpPending = 0;
                                }
                                // The continue prompt appears once counting is finished.
                                if (row >= resultRows.length + 1 && xpPending <= 0) {
                                    drawSoftkey(124, true);
                                }
                                drawHud(playerLevel < levelXpTable.length);
                                // Waits for key 6 or soft key 13 after the rows and counting end.
                                if (keyState[6] >= 0 && keyState[13] >= 0 || row < resultRows.length + 1 || xpPending > 0) {
                                    break;
                                }
                                // The notices list in order: cars unlocked (18), events unlocked
                                // (17) and parts unlocked (19), skipping empty counts.
                                choiceCount = 0;
                                if (counters2[18] > 0) {
                                    activeFlags[choiceCount] = 18;
                                    choiceCount++;
                                }
                                if (counters2[17] > 0) {
                                    activeFlags[choiceCount] = 17;
                                    choiceCount++;
                                }
                                if (counters2[19] > 0) {
                                    activeFlags[choiceCount] = 19;
                                    choiceCount++;
                                }
                                sceneStep = 1;
                                changedFlags[0] = true;
                                break;
                            }
                            // Each notice is drawn once, with its count and text 116 plus index
                            // minus 17, then marked -1.
                            if (row < choiceCount && activeFlags[row] != -1) {
                                beginBuffer();
                                button[0].palette = 0;
                                drawNumberAt(counters2[activeFlags[row]], -1, 0, 30, 45 + row * 12, 20);
                                drawStringById(116 + activeFlags[row] - 17, 30 + Sprite.lastTextWidth + 4, 45 + row * 12, 20);
                                activeFlags[row] = -1;
                                endBuffer();
                            }
                            drawBuffer();
                            setClipRect(0, 0, 128, 128);
                            for (int k = 0; k < choiceCount; k++) {
                                if (activeFlags[k] == -1) {
                                    drawMarker(10, 48 + k * 12);
                                }
                            }
                            // After the last notice, text 0 blinks on bit 4 of frameCounter.
                            if (row >= choiceCount && (frameCounter >> 4 & 1) == 0) {
                                drawStringById(0, 64, 92, 17);
                            }
                            // A held key leaves, dropping the off-screen image.
                            if (anyKeyHeld() && sceneStep > 0 && row >= choiceCount) {
                                offscreenImage = null;
                                offscreenGfx = null;
                                setScene(returnState);
                            }
                            break;
                        }
                    // Quick race. It picks the last track whose first event's requirement is
                    // within the current rank and a random event up to the last one the player
                    // level allows. It requires track 0 to qualify, or flags[1] would become -1.
                    case 37:
                        {
                            hardMode = true;
                            int track;
                            // Example: requirements 0, 3 and 7 with animStep 4 stop the loop at 2,
                            // giving track 1.
                            for (track = 0; track < trackCount && cellIndex[track][0][2] <= animStep; track++) {}
                            flags[1] = (byte) (track - 1);
                            int event;
                            for (event = 0; event < cellIndex[flags[1]].length
                                    && playerLevel >= cellIndex[flags[1]][event][2]; event++) {}
                            // The event is drawn by Assets.random over 0 up to the number of
                            // events the player level reaches.
                            flags[2] = (byte) Assets.random(0, event);
                            setScene(38);
                            break;
                        }
                    // Sets the race mode from the chosen event, switches to music 4 when music is
                    // allowed, and unloads through scene 13 with scene 39 to follow.
                    case 38:
                        drawSoftkey(10, true);
                        drawSoftkey(10, false);
                        if (difficulty2 != 0) {
                            Assets.stopMusic();
                            Assets.playMusic(4);
                        }
                        difficulty = cellIndex[flags[1]][flags[2]][0];
                        startScene(13, 39);
                        break;
                    // Race loading. It shows the loading text, runs 26 runLoadStep steps, one per
                    // frame, then blinks text 1 until a key starts the countdown.
                    case 39:
                        if (sceneEntered) {
                            sceneStep = 0;
                            setClipRect(0, 0, 128, 128);
                            gfx.setColor(0);
                            fillClippedRect(0, 0, 128, 128);
                            button[0].palette = 0;
                            // dataFileName was chosen by scene 13.
                            drawTextOutlined(wrapText(dataFileName, 0, 96), 124, 74, 10);
                        }
                        // Step 0 first clears what a previous race left.
                        if (sceneStep == 0) {
                            releaseResources();
                            backgroundImage = null;
                        }
                        drawLoading(123, sceneStep, sceneEntered);
                        sceneEntered = false;
                        if (sceneStep < 26) {
                            runLoadStep(sceneStep++);
                            break;
                        }
                        setClipRect(0, 108, 128, 20);
                        drawBackground();
                        if ((elapsedTime & 0x1ffL) <= 255L) {
                            drawStringById(1, 64, 123, 33);
                        }
                        if (anyKeyHeld()) {
                            setScene(50);
                            // Every statistic restarts at 0 for the new race.
                            for (int k = 0; k < counters2.length; k++) {
                                counters2[k] = 0;
                            }
                            // Mode 4 starts counter 13 at 10000.
                            if (difficulty == 4) {
                                counters2[13] += 10000;
                            }
                        }
                        break;
                    // After a race: a win goes through the loader to results, a quit to the main
                    // menu, any other finish to track select. Music restarts on the next menu.
                    case 40:
                        releaseResources();
                        if (raceWon) {
                            startScene(12, 36);
                        } else if (!hasLeader) {
                            startScene(12, 16);
                        } else {
                            startScene(12, 27);
                        }
                        audioReady = true;
                        sceneEntered = true;
                        break;
                    // Resume from pause. It reopens the pause menu if interrupted again, restarts
                    // race music unless the race is over, adds the paused time and returns to the
                    // saved race scene.
                    case 41:
                        if (interrupted) {
                            setScene(42);
                            resetKeys();
                            break;
                        }
                        if (!hasLeader) {
                            Assets.playMusic(2);
                        }
                        if (pauseImage == null) {
                            Assets.open("/4");
                            pauseImage = Assets.loadImage(trackParams[0]);
                            Assets.close();
                        }
                        // Adds the time since timerStop to timerStart, then clears timerStop.
                        timerStart += System.currentTimeMillis() - timerStop;
                        timerStop = 0L;
                        setScene(savedState);
                        resetKeys();
                        break;
                    // Pause menu with four rows: resume (41), restart (44), options (43) and quit
                    // (44). The race scenes may have freed layers 0 and 1, so they are reloaded
                    // from pack /11 first.
                    case 42:
                        if (layers[1] == null || layers[0] == null) {
                            Assets.open("/11");
                            if (layers[1] == null) {
                                cacheLayer(1, true);
                            }
                            if (layers[0] == null) {
                                cacheLayer(0, true);
                            }
                            Assets.close();
                        }
                        if (sceneEntered) {
                            setClipRect(0, 0, 128, 128);
                            gfx.setColor(0);
                            fillClippedRect(0, 0, 128, 128);
                            // A fresh arrival resets the cursor to the first row.
                            if (actionLatched || actionPressed) {
                                selectedIndex[0] = 0;
                            }
                            changedFlags[0] = true;
                            sceneEntered = false;
                            Assets.stopSounds();
                            drawSoftkey(18, true);
                            drawSoftkey(17, false);
                        }
                        if (changedFlags[0]) {
                            setClipRect(0, 0, 128, 128);
                            drawBackdrop(4, 17, 18);
                            for (int row = 0; row < 4; row++) {
                                if (row == selectedIndex[0]) {
                                    button[0].palette = 3;
                                    layers[1].drawFrame(gfx, 3, 22, 26 + row * 15 + 5, 0);
                                } else {
                                    layers[1].drawFrame(gfx, 13, 22, 26 + row * 15 + 3, 0);
                                    button[0].palette = 1;
                                }
                                drawStringById(pauseMenuItems[row], 64, 26 + row * 15 + 7, 3);
                            }
                            changedFlags[0] = false;
                        }
                        // Restart and quit share the confirm scene; it reads selectedIndex[0] to
                        // tell them apart.
                        if (handleMenuKeys(0, pauseMenuItems.length, 3, 9, true)) {
                            switch (selectedIndex[0]) {
                                case 0:
                                    setScene(41);
                                    break;
                                case 1:
                                    setScene(44);
                                    break;
                                case 2:
                                    setScene(43);
                                    break;
                                case 3:
                                    setScene(44);
                                    break;
                                default:
                                    break;
                            }
                        }
                        if (keyState[14] < 0) {
                            setScene(41);
                        }
                        break;
                    // Pause options. Rows 0 and 1 toggle their settings through toggleOption, and row
                    // 2 opens the information pages.
                    case 43:
                        if (sceneEntered) {
                            setClipRect(0, 0, 128, 128);
                            gfx.setColor(0);
                            fillClippedRect(0, 0, 128, 128);
                            if (actionLatched || actionPressed) {
                                selectedIndex[0] = 0;
                            }
                            changedFlags[0] = true;
                            sceneEntered = false;
                            Assets.stopSounds();
                            drawSoftkey(18, true);
                            drawSoftkey(17, false);
                        }
                        if (changedFlags[0]) {
                            setClipRect(0, 0, 128, 128);
                            drawBackdrop(4, 17, 18);
                            for (int row = 0; row < 3; row++) {
                                if (row == selectedIndex[0]) {
                                    button[0].palette = 3;
                                    layers[1].drawFrame(gfx, 3, 22, 26 + row * 15 + 5, 0);
                                } else {
                                    layers[1].drawFrame(gfx, 13, 22, 26 + row * 15 + 3, 0);
                                    button[0].palette = 1;
                                }
                                // Suffix texts here are 11 or 12 for music and 61 or 62 for the
                                // gameOver setting.
                                int suffixId = -1;
                                if (row == 0) {
                                    suffixId = difficulty2 == 0 ? 11 : 12;
                                } else if (row == 1) {
                                    suffixId = gameOver ? 61 : 62;
                                }
                                if (suffixId == -1) {
                                    drawStringById(pauseOptionsItems[row], 64, 26 + row * 15 + 7, 3);
                                } else {
                                    drawText(new StringBuffer().append(Assets.getText(pauseOptionsItems[row]))
                                            .append(Assets.getText(suffixId)).toString(), 64, 26 + row * 15 + 7, 3);
                                }
                            }
                            changedFlags[0] = false;
                        }
                        if (selectedIndex[0] == 0) {
                            changedFlags[0] = toggleOption(0);
                        }
                        // Row 1 always requests a redraw.
                        if (selectedIndex[0] == 1) {
                            changedFlags[0] = toggleOption(1);
                            changedFlags[0] = true;
                        }
                        if (handleMenuKeys(0, pauseOptionsItems.length, 3, 9, true)) {
                            switch (selectedIndex[0]) {
                                case 2:
                                    setScene(46);
                                    break;
                                default:
                                    break;
                            }
                        }
                        if (keyState[14] < 0) {
                            setScene(42);
                        }
                        break;
                    // Confirms restart or quit over a striped picture of the race. No returns to
                    // the pause menu. Yes ends the race: row 3 (quit) resets the menu state and
                    // leaves through scene 40, and row 1 (restart) reloads the race through scene
                    // 39.
                    case 44:
                        if (sceneEntered) {
                            if (pauseImage == null) {
                                Assets.open("/4");
                                pauseImage = Assets.loadImage(trackParams[0]);
                                Assets.close();
                            }
                            // Draws the race frame and overlay once as a backdrop, then stripes
                            // it.
                            renderScene();
                            renderFrame();
                            fillStripes(7171437);
                            selectedIndex[1] = 0;
                            changedFlags[1] = true;
                            sceneEntered = false;
                        }
                        if (changedFlags[1]) {
                            setClipRect(0, 0, 128, 128);
                            int y = drawBackdrop(3, 17, 18);
                            y += 7;
                            drawStringById(13, 64, y + 1, 3);
                            y += 15;
                            for (int row = 0; row < 2; row++) {
                                if (row == selectedIndex[1]) {
                                    layers[1].drawFrame(gfx, 3, 22, y + 15 * row - 2, 0);
                                    button[0].palette = 3;
                                } else {
                                    layers[1].drawFrame(gfx, 13, 22, y + 15 * row - 2, 0);
                                    button[0].palette = 1;
                                }
                                drawStringById(row == 0 ? 14 : 15, 64, y + 15 * row, 3);
                            }
                            changedFlags[1] = false;
                        }
                        if (keyState[14] < 0) {
                            setScene(42);
                            break;
                        }
                        if (handleMenuKeys(1, 2, 3, 9, true)) {
                            if (selectedIndex[1] == 0) {
                                setScene(42);
                                break;
                            }
                            // Clearing hasLeader makes scene 40 go to the main menu.
                            raceWon = false;
                            hasLeader = false;
                            if (selectedIndex[0] == 3) {
                                openMenu(0);
                                setScene(40);
                                break;
                            }
                            if (selectedIndex[0] == 1) {
                                setScene(39);
                            }
                        }
                        break;
                    // Race-lost dialog with title 43, starting on row 1. Row 0 leaves through
                    // scene 40; row 1 reloads the race through scene 39.
                    case 45:
                        if (sceneEntered) {
                            if (layers[1] == null || layers[0] == null) {
                                Assets.open("/11");
                                if (layers[1] == null) {
                                    cacheLayer(1, true);
                                }
                                if (layers[0] == null) {
                                    cacheLayer(0, true);
                                }
                                Assets.close();
                            }
                            Assets.stopMusic();
                            renderScene();
                            renderFrame();
                            fillStripes(7171437);
                            selectedIndex[1] = 1;
                            changedFlags[1] = true;
                            sceneEntered = false;
                        }
                        if (changedFlags[1]) {
                            setClipRect(0, 0, 128, 128);
                            int y = drawBackdrop(3, -1, 18);
                            y += 7;
                            drawStringById(43, 64, y, 3);
                            y += 15;
                            for (int row = 0; row < 2; row++) {
                                if (row == selectedIndex[1]) {
                                    layers[1].drawFrame(gfx, 3, 22, y + 15 * row - 2, 0);
                                    button[0].palette = 3;
                                } else {
                                    layers[1].drawFrame(gfx, 13, 22, y + 15 * row - 2, 0);
                                    button[0].palette = 1;
                                }
                                drawStringById(row == 0 ? 14 : 15, 64, y + 15 * row, 3);
                            }
                            changedFlags[1] = false;
                        }
                        if (handleMenuKeys(1, 2, 3, 9, true)) {
                            if (selectedIndex[1] == 0) {
                                setScene(40);
                                break;
                            }
                            setScene(39);
                        }
                        break;
                    // Information pages from the pause menu: page 0 is text 19 and page 1 is the
                    // loading text. Keys 7 and 5 turn pages and soft key 14 returns to the scene
                    // that opened it.
                    case 46:
                        if (sceneEntered) {
                            if (actionPressed) {
                                selectedIndex[1] = 0;
                            }
                            changedFlags[1] = true;
                            sceneEntered = false;
                        }
                        if (changedFlags[1]) {
                            String text;
                            if (selectedIndex[1] == 0) {
                                text = wrapText(Assets.getText(19), 0, 117);
                            } else {
                                text = wrapText(dataFileName, 0, 117);
                            }
                            // Counts the wrapped lines so the backdrop fits the text.
                            int lines = 1;
                            for (int k = 0; k < text.length(); k++) {
                                if (text.charAt(k) == '\n') {
                                    lines++;
                                }
                            }
                            // sceneEntered is set just while renderFrame runs, so the overlay
                            // redraws in full, then cleared again.
                            renderScene();
                            sceneEntered = true;
                            renderFrame();
                            sceneEntered = false;
                            fillStripes(7171437);
                            setClipRect(0, 0, 128, 128);
                            drawBackdrop(lines, 17, -1);
                            drawTextOutlined(text, 64, 64, 3);
                            changedFlags[1] = false;
                        }
                        // Only the arrow toward the other page is drawn, after blanking the
                        // opposite corner.
                        if (selectedIndex[1] != 0) {
                            fillClippedRect(1, 5, 12, 12);
                            drawArrow(2, 10, true, 1, false);
                        } else {
                            fillClippedRect(116, 5, 12, 12);
                            drawArrow(126, 10, true, 0, false);
                        }
                        if (keyState[7] < 0 && selectedIndex[1] < 1) {
                            selectedIndex[1]++;
                            changedFlags[1] = true;
                        }
                        if (keyState[5] < 0 && selectedIndex[1] > 0) {
                            changedFlags[1] = true;
                            selectedIndex[1]--;
                        }
                        if (keyState[14] < 0) {
                            setScene(previousScene);
                        }
                        break;
                    // Race frame. It handles cheats, slow motion, the banner and message timers,
                    // and the camera blend, advances the race, and once the race is over shows the
                    // result and settles rewards.
                    case 47:
                        // The play area lies between the top and bottom overlay bars.
                        gfx.setClip(0, 20, 128, 97);
                        if (cheatsEnabled) {
                            // Key 10 under cheats finishes the race with a 20000 bonus and sets a
                            // winning state for the mode.
                            if (keyState[10] < 0) {
                                player.lap = lapCount + 1;
                                bonus = 20000;
                                if (difficulty != 0 && difficulty != 3) {
                                    if (difficulty != 5 && difficulty != 2) {
                                        if (difficulty == 1) {
                                            bonusMeter = 10;
                                        } else if (difficulty == 4) {
                                            RacerKart.healthBars[0][0] = 0;
                                        }
                                    } else {
                                        driveLevel = 0;
                                    }
                                } else {
                                    driveLevel = (byte) Assets.random(0, 3);
                                }
                            }
                            if (keyState[8] < 0) {
                                debugView = !debugView;
                            }
                        }
                        // The race is over when the player has passed lapCount laps, or in mode 4
                        // when the timer and score have both run out.
                        hasLeader = player.lap > lapCount || difficulty == 4 && coinCount <= 0 && RacerKart.healthBars[0][0] <= 0;
                        // While coinCount runs down, time passes at a third of the speed; when it
                        // expires, the normal overlay is redrawn in full.
                        if (coinCount > 0) {
                            if ((coinCount -= scaledDelta) <= 0) {
                                sceneEntered = true;
                                dying = false;
                            } else {
                                scaledDelta /= 3;
                                dying = true;
                            }
                        }
                        // The banner image is built over three frames: step 2 paints the box, step
                        // 1 writes the text and step 0 starts a 16000-unit timer.
                        if (bannerStep >= 0) {
                            switch (bannerStep) {
                                case 0:
                                    animIndex = 16000;
                                    break;
                                case 1:
                                    button[0].drawString(bannerGfx, Assets.getText(bannerTextId), 50, 9, 3);
                                    break;
                                case 2:
                                    bannerGfx.setColor(2263091);
                                    bannerGfx.fillRect(0, 0, 100, 18);
                                    bannerGfx.setColor(16777215);
                                    bannerGfx.drawRect(1, 1, 97, 15);
                                    break;
                                default:
                                    break;
                            }
                            bannerStep--;
                        }
                        // Raises 0x80 only on the frame the timer crosses 12000. For example,
                        // 12100 minus 200 gives 11900.
                        if (!dying && comboTimer > 0 && (comboTimer -= scaledDelta) + scaledDelta >= 12000
                                && comboTimer < 12000) {
                            dirtyFlags |= 0x80;
                        }
                        // Decays by 200*scaledDelta>>12 per frame, for example 9 when scaledDelta
                        // is 200, and stops at 0.
                        if (camOffset > 0 && (camOffset -= 200 * scaledDelta >> 12) < 0) {
                            camOffset = 0;
                        }
                        // Advances the race by this frame's scaled time, already divided by 3
                        // during slow motion.
                        updateRace(scaledDelta);
                        renderScene();
                        // Each value becomes target + (current - target)*attack/6000, closing in
                        // as attack falls. For example, distance 400 toward 280 at attack 3000
                        // gives 340.
                        if (attack > 0) {
                            if ((attack -= scaledDelta) < 0) {
                                attack = 0;
                            }
                            int targetDistance;
                            cameraDistance = (targetDistance = zoomDistances[player.mode])
                                    + (cameraDistance - targetDistance) * attack / 6000;
                            int targetHeight;
                            focalLength = (targetHeight = zoomSizes[player.mode])
                                    + (focalLength - targetHeight) * attack / 6000;
                            int targetPitch;
                            cameraAngle = (targetPitch = zoomOffsets[player.mode])
                                    + (cameraAngle - targetPitch) * attack / 6000;
                        }
                        // Race over: decides the win, shows the place medal and the result text
                        // over a striped band, and after the car stops waits a little before
                        // settling.
                        if (hasLeader) {
                            raceWon = false;
                            // Mode 5 needs first place, mode 1 needs bonusMeter 6, mode 4 needs
                            // the score at 0, and the other modes need a top-three place.
                            if (difficulty == 5) {
                                raceWon = driveLevel == 0;
                            } else if (difficulty == 1) {
                                raceWon = bonusMeter >= 6;
                            } else if (difficulty != 0 && difficulty != 3) {
                                if (difficulty == 4) {
                                    raceWon = RacerKart.healthBars[0][0] <= 0;
                                } else if (difficulty == 3) {
                                    raceWon = driveLevel <= 2;
                                } else if (difficulty == 2) {
                                    raceWon = driveLevel <= 2;
                                }
                            } else {
                                raceWon = driveLevel <= 2;
                            }
                            // Place 0 draws overlay frame 3, place 2 frame 1.
                            if (raceWon && difficulty != 4) {
                                int place = driveLevel;
                                if (difficulty == 1) {
                                    if (bonusMeter >= 10) {
                                        place = 0;
                                    } else if (bonusMeter >= 8) {
                                        place = 1;
                                    } else if (bonusMeter >= 6) {
                                        place = 2;
                                    }
                                }
                                RacerKart.lightSprites.drawFrame(gfx, 1 + (2 - place), 64, 44, 0);
                            }
                            gfx.setColor(0);
                            // Black stripes every other line from y 57 to 69 behind the result
                            // text.
                            for (int y = 57; y < 71; y += 2) {
                                fillClippedRect(0, y, 128, 1);
                            }
                            if (raceWon) {
                                drawText(Assets.getText(41), 64, 62, 3);
                            } else if (difficulty == 5) {
                                drawText(Assets.getText(46), 64, 62, 3);
                            } else {
                                drawText(Assets.getText(42), 64, 62, 3);
                            }
                            // Settling starts once the player's revs read zero.
                            if (player.rpm == 0) {
                                int music = raceWon ? 1 : -1;
                                // The result music plays once, on the first such frame.
                                if (deadlineTime == 0L) {
                                    Assets.playMusic(music);
                                }
                                // Rewards are settled once deadlineTime passes 20000 units, about
                                // 5 s.
                                if (deadlineTime > 20000L || deadlineTime > 40000L) {
                                    int place = 0;
                                    // Mode 5 adds the stake and track experience on a win; a loss
                                    // sets the bonus to the stake, which is then subtracted below.
                                    if (difficulty == 5) {
                                        if (raceWon) {
                                            bonus += betAmounts[flags[3]];
                                            counters2[13] = betAmounts[flags[3]];
                                            place = 0;
                                            xpPending = hitboxTable[5][flags[1]][0];
                                        } else {
                                            place = 3;
                                            bonus = betAmounts[flags[3]];
                                            counters2[13] = 0;
                                            counters2[0] = 0;
                                        }
                                    } else if (difficulty == 1) {
                                        counters2[13] = 0;
                                        counters2[0] = 0;
                                        place = 3;
                                        if (bonusMeter >= 10) {
                                            bonus += hitboxTable[1][0][1] * 1000;
                                            counters2[0] = hitboxTable[1][0][1] * 1000;
                                            xpPending = hitboxTable[1][0][0];
                                            place = 0;
                                        } else if (bonusMeter >= 8) {
                                            bonus += hitboxTable[1][1][1] * 1000;
                                            counters2[0] = hitboxTable[1][1][1] * 1000;
                                            xpPending = hitboxTable[1][1][0];
                                            place = 1;
                                        } else if (bonusMeter >= 6) {
                                            bonus += hitboxTable[1][2][1] * 1000;
                                            counters2[0] = hitboxTable[1][2][1] * 1000;
                                            xpPending = hitboxTable[1][2][0];
                                            place = 2;
                                        }
                                    } else if (difficulty == 0) {
                                        counters2[0] = 0;
                                        counters2[13] = 0;
                                        if (driveLevel < 3) {
                                            bonus += hitboxTable[0][driveLevel][1] * 1000;
                                            xpPending = hitboxTable[0][driveLevel][0];
                                            counters2[0] = placeRewards[driveLevel];
                                            counters2[13] = 0;
                                        }
                                        place = driveLevel;
                                    } else if (difficulty == 4) {
                                        counters2[0] = 0;
                                        if (raceWon) {
                                            bonus += hitboxTable[4][flags[1]][1] * 1000;
                                            xpPending = hitboxTable[4][flags[1]][0];
                                            counters2[13] += hitboxTable[4][flags[1]][1] * 1000;
                                            place = 0;
                                        } else if (RacerKart.healthBars[0][0] <= RacerKart.healthBars[0][1]) {
                                            place = 1;
                                        } else if (RacerKart.healthBars[0][0] < RacerKart.healthBars[0][1]) {
                                            place = 2;
                                        } else {
                                            place = 3;
                                        }
                                    } else if (difficulty == 3) {
                                        if (raceWon) {
                                            bonus += hitboxTable[3][driveLevel][1] * 1000;
                                            xpPending = hitboxTable[3][driveLevel][0];
                                            counters2[0] = placeRewards[driveLevel];
                                            place = driveLevel;
                                        }
                                    } else if (difficulty == 2 && raceWon) {
                                        bonus += hitboxTable[2][driveLevel][1] * 1000;
                                        xpPending = hitboxTable[2][driveLevel][0];
                                        counters2[0] = placeRewards[driveLevel];
                                        place = driveLevel;
                                    }
                                    // A win banks the bonus into score and money and updates the
                                    // event's best and the mode's medal, then leaves through scene
                                    // 40.
                                    if (raceWon) {
                                        totalScore += bonus;
                                        money += bonus;
                                        counters2[15] = bonus;
                                        if (difficulty != 1 && difficulty != 4 && difficulty != 5) {
                                            counters2[0] = hitboxTable[difficulty][driveLevel][1] * 1000;
                                        }
                                        if (totalScore > 9999999) {
                                            totalScore = 9999999;
                                        }
                                        if (money > 9999999) {
                                            money = 9999999;
                                        }
                                        // Best results are kept per track and event position.
                                        int slot = flags[1] * 6 + flags[2];
                                        if (difficulty == 2) {
                                            if (bestScores[slot] < bonusCount) {
                                                bestScores[slot] = bonusCount;
                                            }
                                        } else if (difficulty == 3) {
                                            // Mode 3 keeps the shortest time, treating 0 as no
                                            // record.
                                            if (bestScores[slot] == 0 || bestScores[slot] > counters2[21]) {
                                                bestScores[slot] = counters2[21];
                                            }
                                        } else if (bestScores[slot] < bonus) {
                                            bestScores[slot] = bonus;
                                        }
                                        // Only places 0 to 2 earn medals; a better tier replaces a
                                        // worse one.
                                        if (place <= 2) {
                                            int medalSlot = flags[1] * 6 + difficulty;
                                            if (bestTiers[medalSlot] == 0 || bestTiers[medalSlot] > place + 1) {
                                                bestTiers[medalSlot] = (byte) (place + 1);
                                            }
                                        }
                                        setScene(40);
                                        break;
                                    }
                                    // A lost mode 5 race subtracts the stake, flooring score and
                                    // money at 0.
                                    if (difficulty == 5) {
                                        totalScore -= bonus;
                                        money -= bonus;
                                        if (totalScore < 0) {
                                            totalScore = 0;
                                        }
                                        if (money < 0) {
                                            money = 0;
                                        }
                                    }
                                    setScene(45);
                                    break;
                                }
                                // Only grows while waiting, so settling runs once.
                                deadlineTime += (long) scaledDelta;
                            }
                        }
                        // Mode 3 keeps updating the race time until the race is over.
                        if (difficulty == 3 && !hasLeader) {
                            counters2[21] = getElapsed();
                        }
                        resetOrigin();
                        // In slow motion the banner and footer replace the normal overlay, and the
                        // rev bar is drawn.
                        if (dying) {
                            setClipRect(0, 0, 128, 128);
                            drawTitle(Assets.getText(cooldownUntil), 10);
                            drawFooter2();
                        } else {
                            renderFrame();
                        }
                        if (dying) {
                            drawRpmBar();
                        }
                        sceneEntered = false;
                        // Debug strip with segment and position, shown only with cheats and
                        // debugView on.
                        if (cheatsEnabled && debugView) {
                            setClipRect(0, 0, 128, 128);
                            gfx.setColor(0);
                            gfx.fillRect(0, 0, 128, 12);
                            gfx.setColor(16711680);
                            gfx.drawString(new StringBuffer().append("seg: ").append(player.segment).append(" x,y: ")
                                    .append(player.lateralPos).append(",").append(player.segProgress).toString(), 0, 0, 0);
                        }
                        break;
                    // Crash pause. After 14000 units, 3500 ms, it resets the race state, goes
                    // through the black respawn scene and resumes the race, moving the ghost back
                    // if it is too close.
                    case 48:
                        lineCount = 0;
                        resetOrigin();
                        introTime += scaledDelta;
                        renderScene();
                        if (introTime >= 14000) {
                            resetOrigin();
                            // Clears key 6 so a held key does not carry into the restart.
                            keyState[6] = 0;
                            speed = 0;
                            RacerKart.hideRival();
                            hasRecord = false;
                            respawnDelay = 400;
                            startScene(51, 47);
                            // A ghost still racing within 10000 of the player is moved to 10240
                            // away and stops steering.
                            if (ghost.active && !ghost.finished && ghost.phase != 3 && ghost.phase != 2) {
                                int distance = Math.abs(player.distanceTo(ghost));
                                if (distance < 10000) {
                                    ghost.followLeader(player, 10240);
                                    ghost.steer = 0;
                                }
                            }
                            // Mode 5 before lap 2 adds 30 to bonusScore and applies event 15.
                            if (difficulty == 5 && player.lap < 2) {
                                bonusScore += 30;
                                applyEvent(15);
                            }
                        }
                        if (hasRecord) {
                            resetOrigin();
                            drawTitle(Assets.getText(47), 13);
                            drawFooter2();
                        }
                        break;
                    // Start sequence. The camera swoops in, the countdown frames show, then the
                    // race begins. Meanwhile the player revs the engine, and the revs at the start
                    // decide the launch boost.
                    case 50:
                        {
                            gfx.setClip(0, 20, 128, 97);
                            // Stage limits fall at 6000, 8400, 10800, 13200 and 15600 units, from
                            // 1500 ms to 3900 ms.
                            cutsceneTime += scaledDelta;
                            RacerKart.advanceOverlay(scaledDelta);
                            int countdownFrame = -1;
                            if (cutsceneTime > 6000) {
                                sceneStep = 1;
                            }
                            if (cutsceneTime > 8400) {
                                sceneStep = 2;
                            }
                            if (cutsceneTime > 10800) {
                                sceneStep = 3;
                            }
                            if (cutsceneTime > 13200) {
                                sceneStep = 4;
                            }
                            if (cutsceneTime > 15600) {
                                sceneStep = 5;
                            }
                            switch (sceneStep) {
                                case 0:
                                    {
                                        // Camera swoops in from far away during the first six seconds
                                        cameraDistance = 280;
                                        // Distance is 280 + (remaining²>>12)*800>>12. For example,
                                        // it is 1080 at 0 and 480 at 3000, easing to 280 at 6000.
                                        int remaining = 4096 - (cutsceneTime << 12) / 6000;
                                        cameraDistance += (remaining * remaining >> 12) * 800 >> 12;
                                        player.mode = 0;
                                        if (cutsceneTime > 6000) {
                                            sceneStep++;
                                        }
                                        break;
                                    }
                                case 1:
                                    cameraDistance = 280;
                                    if (cutsceneTime > 8400) {
                                        sceneStep++;
                                    }
                                    break;
                                case 2:
                                    cameraDistance = 280;
                                    countdownFrame = 1;
                                    if (cutsceneTime > 10800) {
                                        sceneStep++;
                                    }
                                    break;
                                case 3:
                                    cameraDistance = 280;
                                    countdownFrame = 2;
                                    if (cutsceneTime > 13200) {
                                        sceneStep++;
                                    }
                                    break;
                                case 4:
                                    // The final count switches to camera mode 1.
                                    player.mode = 1;
                                    countdownFrame = 3;
                                    if (cutsceneTime > 15600) {
                                        sceneStep++;
                                    }
                                    break;
                                case 5:
                                    {
                                        initDone = false;
                                        countdownFrame = -1;
                                        player.rpm = 0;
                                        // A launch within the right rev window earns a start boost
                                        int launch;
                                        // launch is (startRpm-1024)*8, so 1280 to 1536 revs earn
                                        // the boost. For example, 1400 gives 3008.
                                        if ((launch = (startRpm - 1024 << 12) / 512) >= 2048 && launch <= 4096) {
                                            distance = progressMax / 4;
                                            dirtyFlags |= 0x80000;
                                        }
                                        // Mode 3 resets its run before the race starts.
                                        if (difficulty == 3) {
                                            resetTimer();
                                        }
                                        setScene(47);
                                        Assets.playMusic(2);
                                        resetKeys();
                                        dirtyFlags |= 0x40000;
                                        break;
                                    }
                                default:
                                    break;
                            }
                            // Draws the scene with revs at 0 before the rev update below.
                            renderScene();
                            player.rpm = 0;
                            renderFrame();
                            gfx.setClip(0, 0, 128, 128);
                            if (cutsceneTime >= 6000 && cutsceneTime < 8400) {
                                drawStringById(0, 64, 81, 17);
                            }
                            if (countdownFrame != -1) {
                                RacerKart.lightSprites.drawFrame(gfx, countdownFrame, 64, 64, 0);
                            }
                            int previousRpm = player.rpm;
                            int redline = player.engineSpecs[1];
                            // With neither key 6 nor key 3 held, revs fall toward 0; otherwise
                            // they rise toward 150% of redline. Each step covers
                            // min(3*scaledDelta, 4096)/4096 of the gap; for example, scaledDelta
                            // 200 from 0 with redline 2000 gives 439.
                            if (keyState[6] <= 0 && keyState[3] <= 0) {
                                player.rpm = player.rpm
                                        + (Math.min(Math.max(scaledDelta * 3, 0), 4096) * (0 - player.rpm) >> 12);
                            } else {
                                player.rev(scaledDelta);
                                player.rpm = player.rpm
                                        + (Math.min(Math.max(scaledDelta * 3, 0), 4096) * (redline * 150 / 100 - player.rpm) >> 12);
                            }
                            // Reaching redline this frame raises 0x20000; falling below it raises
                            // 0x40000.
                            if (previousRpm < redline && player.rpm >= redline) {
                                dirtyFlags |= 0x20000;
                                break;
                            }
                            if (previousRpm >= redline && player.rpm < redline) {
                                dirtyFlags |= 0x40000;
                            }
                            break;
                        }
                    // Black respawn screen. After respawnDelay runs out, the player is reset at
                    // the same lap, segment and height, crash state is cleared and the other
                    // racers respawn.
                    case 51:
                        gfx.setColor(0);
                        gfx.setClip(0, 0, 128, 128);
                        gfx.fillRect(0, 0, 128, 128);
                        if ((respawnDelay -= scaledDelta) < 0) {
                            player.placeAt(player.lap, player.segment, player.segProgress, 0);
                            // Keeps the player's new x position after the reset.
                            hudY = player.lateralPos;
                            player.crashed = false;
                            player.finished = false;
                            player.tumbleTimer = 0;
                            obstacleHits = 0;
                            targetSlot = -1;
                            RacerKart.spawnBonus();
                            setScene(returnState);
                        }
                        break;
                    default:
                        break;
                }
            } catch (Throwable error) {
                // The stack trace is printed, and the machine stops in scene -1.
                error.printStackTrace();
                currentScene = -1;
            }
            // Clearing here makes an interruption affect only the frame that follows it.
            interrupted = false;
            // The latch set during this frame becomes actionPressed for the next frame only, then
            // is cleared.
            actionPressed = actionLatched;
            actionLatched = false;
        }
    }

    /**
     * Called when the pause key opens the pause menu during a race. It freezes the stopwatch, so
     * the paused time does not count: scene 41 moves timerStart on by the time since timerStop
     * and clears timerStop. Only the first stop counts until then.
     */
    private static void pauseRace() {
        stopTimer();
    }

    /**
     * Redraws the header strip above the help page and the credits ring: the background there and
     * the title on it. Scene 21 has cleared the whole screen to black on entry.
     */
    private static void drawHeaderY() {
        setClipRect(0, 0, 128, layers[1].getFrameHeight(0));
        drawBackground();
        setClipRect(0, 0, 128, 128);
        drawHud(false);
    }

    /**
     * Marks the highlighted car as new in scene 29 while its choiceFlags entry is 1. The marker
     * blinks, so it is drawn every frame, right of the name like the garage markers, in the row
     * that scene 29 clears each frame.
     */
    private static void drawCarInfo() {
        if (choiceFlags[selectedIndex[activeMenu]] == 1) {
            drawMarker((layers[1].getFrameWidth(3) >> 1) + 64,
                    layers[1].getFrameHeight(0) + 47 + layers[0].getFrameHeight(0) / 2);
        }
    }

    /**
     * Keeps the event screen's animations running beside the bet box of scene 35, which covers
     * only part of it: the new-event icons right of the rows and the medal of the chosen event,
     * drawn as scene 28 draws them.
     */
    private static void updateSprites() {
        int rowHeight = button[0].fontMetrics[2] + button[0].fontMetrics[1] + 3;
        int rowY = layers[1].getFrameHeight(0) + 5 + rowHeight / 2;
        for (int event = 0; event < cellIndex[flags[1]].length; event++) {
            if (cellIndex[flags[1]][event] != null && choiceFlags[event] >= 0) {
                setClipRect(112, rowY - 3, 14, 8);
                drawBackground();
                setClipRect(0, 0, 128, 128);
                int frames = layers[1].getAnimFrameCount(1);
                layers[1].drawAnimation(gfx, 1, frameCounter % frames, 118, rowY, 0);
            }
            rowY += rowHeight;
        }
        int medalSlot = flags[1] * 6 + cellIndex[flags[1]][flags[2]][0];
        if (bestTiers[medalSlot] != 0) {
            Sprite medal;
            (medal = layers[8]).setPalette(bestTiers[medalSlot] - 1);
            int frames = medal.getAnimFrameCount(0);
            medal.drawAnimation(gfx, 0, frameCounter % frames, 114, 103, 0);
        }
    }

    /**
     * Footer under the banner of slow motion (scene 47) and the crash pause (scene 48). drawTitle
     * has just blanked the bottom rows; this puts back the red triangle of the bottom bar. Nothing
     * is filled, so the record line of scene 48 stays visible.
     */
    private static void drawFooter2() {
        drawWarningIcon();
    }

    /**
     * Called by hideNotify before isHidden is set. A race scene then opens the pause menu through
     * interrupted, without pauseRace, so the pause starts here. Other scenes have no race time to
     * stop.
     */
    private static void startTimer() {
        if (!isHidden && currentScene >= 47) {
            pauseRace();
        }
    }
}
