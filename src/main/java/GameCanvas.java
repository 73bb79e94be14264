/*
 * Runs the game's display and frame loop on a full-screen canvas. A static block fills option,
 * palette and threshold tables, the constructor allocates the key buffers and enters scene 1, and
 * run() repaints at a fixed pace for as long as currentScene stays non-negative. Almost all state
 * is static and shared, so the canvas behaves as a single instance, and its scene number controls
 * both what happens and how long the loop lives. hideNotify and showNotify keep isHidden in step
 * with visibility: they suspend assets and clear keys on hide, and move scene 35 to 28 on return.
 * When the loop ends, through stopLoop or an exception, the application is destroyed.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import com.nokia.mid.ui.DirectUtils;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Extends FullCanvas from the Nokia UI API to get a canvas that covers the whole screen, and
 * implements Runnable so a separate thread can drive the frame loop in run().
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
     * Indexed by racePlace 0 to 2 to fill results counter 0 in modes 0, 2 and 3. When the race is
     * won, modes other than 1, 4 and 5 overwrite that counter from rewardTable.
     */
    private static int[] placeRewards;
    /**
     * Stakes offered by scene 35, with raceChoices[3] holding the chosen index. A won mode 5 race adds
     * the stake to the bonus; a lost one subtracts it from money and totalScore.
     */
    private static int[] betAmounts;
    private static int[] modeTextIds;
    /**
     * Sizes every per-track array. bestScores and bestTiers reserve six slots per track, so a slot
     * is track*6 plus an event or mode number.
     */
    /**
     * Sets how many seenEventMask bytes are saved and how many slots bestScores and bestTiers
     * have (trackCount * 6 = 18); the fixed record offsets only line up while this is 3.
     */
    private static int trackCount = 3;
    /**
     * Per track, column 0 is the record index the loader seeks in pack /2 and column 1 is the
     * track-name text id drawn by scene 27.
     */
    private static int[][] trackInfo;
    /**
     * Four cars, so unlockedCars, ownedCars and seenCarMask use bits 0 to 3, and the cheat value
     * 15 sets all four.
     */
    /**
     * Number of equipLevels and ownedPartMasks rows saved, 8 bytes each; the record layout assumes 4
     * (53 + 4 * 8 = 85, 85 + 32 = 117).
     */
    private static int carCount = 4;
    /**
     * Per car, column 0 is the record index in pack /12, column 1 is the name text id, and column
     * 2 is the frame of layers[3] drawn as the car badge.
     */
    private static int[][] carInfo;
    /**
     * One row per results line in scene 36. Column 0 is the label text id and column 2 is the
     * raceStats index whose value is printed beside it.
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
     * Allocated with 15 entries in the constructor, the same size as keyCounters.
     */
    /**
     * Per-frame snapshot of keyCounters. 0 means up, a positive value counts frames held, and a
     * negative value is a one-frame press event that scenes test with < 0.
     */
    /**
     * Holds one entry per slot returned by mapKey, slots 0 to 14; anyKeyHeld checks slots 1 to 14
     * of it for negative values.
     */
	/**
	 * Key state shared with other classes.
	 */
	/**
	 * Key array: a negative entry counts as pressed. Indexes 6 and 13 act as confirm throughout,
	 * and 14 is cleared when a confirm key opens a menu.
	 */
    static byte[] keyState;
    /**
     * Live key counters written outside paint. paint ages them each frame and stops them at 126,
     * so they stay within the byte range.
     */
    /**
     * Holds the press count for each key slot: positive and capped at 126 while the key is down,
     * and negated when it is released.
     */
    private static byte[] keyCounters;
    /**
     * Maps a key index to the key code passed to UiHelper.processKey. It is built in scenes 4 and
     * 7 and dropped when that UI reports it is finished.
     */
    private static byte[] uiHelperKeyCodes;
    /**
     * Set from actionLatched at the end of each frame, so it is true for exactly the frame after
     * the latch. Scenes test it on entry to run first-arrival setup, such as resetting the cursor.
     */
    private static boolean actionPressed;
    private static boolean actionLatched;
    /**
     * Set only by hideNotify and cleared only by showNotify. While it is true, run() skips repaint
     * and hideNotify returns at once.
     */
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
    static int frameDelta = 0;
    /**
     * Written by showNotify with the wall-clock time of the most recent show.
     */
    private static long lastShowTime = 0L;
    /**
     * Running sum of frame deltas. Its low nine bits drive the prompt blink: text shows for 256 ms
     * of every 512 ms.
     */
    private static long elapsedTime = 0L;
    /**
     * The frame loop continues while this is zero or more. Setting it to -1, through stopLoop or
     * the exception handler in run(), stops the loop and leads to destroyApp.
     */
    /**
     * Selects the case paint runs. -1 matches no case, so paint stops doing scene work. Scenes 47
     * and above are the race scenes that the pause key can interrupt.
     */
	/**
	 * Cena atual do jogo.
	 */
    /**
     * When equal to 50, the start banner's checks are drawn 15 pixels lower; no other value
     * changes the drawing here.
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
    /**
     * Load step counter. runLoadStep changes it only in step 12, where it is lowered by one on
     * every call except the one that visits the last sprite slot.
     */
    private static byte sceneStep;
    /**
     * True on the first frame of a scene. Scenes do their full redraw while it is set, then clear
     * it.
     */
    /**
     * Makes renderScene draw the background even when bandClipWidth[8] is not positive.
     */
    static boolean sceneEntered;
    /**
     * Cleared at the end of every paint. If it is set while a race scene runs, the pause menu
     * opens without calling stopTimer.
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
    private static Graphics savedGraphics = null;
    /**
     * Set to 0 in scene 1 and passed to the text loader as the block index.
     */
    private static int language;
    /**
     * Time at which the splash was drawn; scene 2 leaves only when nowMillis is more than 3000 ms
     * past it.
     */
    private static long splashTime;
    private static Image splashImage;
    private static Image backgroundImage;
    private static String footerText;
    /**
     * Set in scene 1 and cleared when scenes 4 and 7 hand over to UiHelper. Scene 16 draws the
     * extra-item effect only while it is true.
     */
    static boolean extraItemNew;
    /**
     * Screen point beside main menu item 8, recorded on the frame the menu is redrawn and used by
     * drawMarker.
     */
    private static int extraItemMarkerX;
    private static int extraItemMarkerY;
    /**
     * Cursor position for each menu level, indexed by activeMenu. Yes/no prompts use the next
     * level up, so the list underneath keeps its own selection.
     */
	/**
	 * One selected index per menu level. openMenu resets the first ten, so this array and
	 * changedFlags need at least ten entries.
	 */
    private static int[] selectedIndex;
    private static int menuDirection;
    private static boolean confirmEnabled;
    /**
     * Redraw request for each menu level. Scenes repaint their static parts only while it is true
     * and clear it afterwards.
     */
    private static boolean[] changedFlags;
    private static int[] menuStack;
    private static int activeMenu;
    private static int currentMenu;
    /**
     * Current choices: [0] car, [1] track, [2] event within that track, [3] bet index.
     */
    /**
     * Index 0 picks the car record in carInfo and its colour row in equipLevels, index 1 picks
     * the record in trackInfo, and index 2 picks the track inside that record; step 1 also uses
     * all three as bit positions in the played masks.
     */
    static byte[] raceChoices;
    /**
     * Mode of the selected event, taken from trackEvents column 0 by scene 38. Race rules and
     * rewards branch on its values 0 to 5.
     */
	/**
	 * Game mode that picks which HUD layout and ranking rule apply. Values 0 to 5 are tested.
	 */
    static int gameMode;
    /**
     * Fixed at three entries when the class loads.
     */
    /**
     * Race targets copied from trackEvents columns 6 to 8 by scene 13, multiplied by 1000 in modes 2
     * and 3.
     */
    /**
     * Only the length of this array, three, is read here: it becomes racePlace in game mode 2.
     */
	/**
	 * Three ascending limits that updateRace uses to turn a time into racePlace, and that
	 * drawRaceHud draws next to the timer.
	 */
    private static int[] raceTargets = new int[3];
    /**
     * Copied from trackEvents column 9 by scene 13.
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
    static boolean raceOver;
    /**
     * Per-race statistics and reward values: 0 and 13 are reward amounts, 15 is the bonus just
     * banked, 17 to 19 are unlock counts and 21 is the mode 3 time. All are zeroed when a race
     * starts.
     */
    /**
     * Zeroed at every race reset before the mode adjustments run, so in mode 4 entry 13 starts the
     * race at exactly 10000.
     */
    static int[] raceStats;
    /**
     * Current credits string. textOffset marks how far into it the scroller has laid out lines,
     * and textId is the text id it came from.
     */
    private static String creditsText;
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
    private static boolean quickRace;
    /**
     * Per tuning category, the text id of the category name.
     */
    private static int[] categoryNameIds;
    private static int[] categoryFrames;
    /**
     * Number of parts in each of the eight tuning categories. It sizes all the per-part arrays.
     */
    private static byte[] partCounts;
    /**
     * Per category and part, the text id of the part name.
     */
    private static int[][] partNameIds;
    /**
     * Per category and part, the rank (playerRank) needed to unlock it. A value of 0 counts as
     * available from the start and is left out of the completion percentage.
     */
    private static int[][] partUnlockRanks;
    private static byte[][][] partStatPercents;
    private static short[] partHeader;
    /**
     * Per category and part, the purchase price compared with money.
     */
    private static int[][] partPrices;
    private static int[] equippedPartWeights;
    private static int[] upgradeStats;
    /**
     * Per car, the chosen entry in each category. Slot 0 is the paint colour index and is also
     * used as the car sprite palette.
     */
    /**
     * Entry [car][0] is the colour chosen for that car. Step 15 picks a different colour, and step
     * 16 puts this one back on the player sprite.
     */
    private static byte[][] equipLevels;
    /**
     * Working copy of the selections while tuning; slot 0 previews the paint colour.
     */
    private static byte[] equipSlots;
    /**
     * Per car and category, bit n is set once part n has been bought.
     */
    private static byte[][] ownedPartMasks;
    /**
     * Per car and category, bit n is set when part n fits that car. The loader forces bit 0 on,
     * and for category 0 it sets one bit per paint colour.
     */
    private static int[][] partFitMasks;
    /**
     * Per car, opaque ARGB paint colours read from pack /12.
     */
    private static int[][] colorArrays;
    /**
     * Six stats per car read from pack /12; the car screen prints entries 0, 1, 2 and 4.
     */
    private static short[][] carStats;
    /**
     * Per car, the price compared with money and deducted on purchase.
     */
    private static int[] carPrices;
    /**
     * Scratch list. In scene 31 it holds the part indexes shown; in scene 36 it holds the
     * raceStats indexes of unlock notices, with -1 marking notices already drawn.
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
    private static byte[] partRankLocked;
    /**
     * Number of rows in the current list. Scene 36 also uses it as the index of the last results
     * row drawn, starting at -1.
     */
    private static byte choiceCount;
	/**
	 * Pixel shift of the carousel, eased back toward zero each frame by drawCarousel.
	 */
    private static int scrollOffset;
    private static int cursorX;
    private static int cursorY;
    private static byte[][][] levelStages;
    /**
     * Per track and event, ten ints read by loader step 18: [0] mode, [2] required player level,
     * [5] track setting, [6..8] race targets and [9] time limit.
     */
    private static int[][][] trackEvents;
    /**
     * Countdown in scaledDelta units for timed notes, and the row clock on the results screen.
     */
    private static int timerMs;
    /**
     * Per car, the index into layers of its sprite.
     */
    private static int[] carLayerIndexes;
    private static int blinkTimer = 0;
    /**
     * Starts at -1 rather than 0 when the class loads.
     */
    private static int blinkPhase = -1;
    /**
     * Option toggled from the options menus. It chooses the text suffixes there and the label and
     * formula of one car stat.
     */
    private static boolean metricUnits;
    /**
     * Setting chosen on the first menu screen. Music is started only while it is nonzero.
     */
    static int musicSetting;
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
     * it reaches their partUnlockRanks value.
     */
    private static int playerRank;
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
    private static byte availableEventCount;
    /**
     * Bit per car the player has already viewed; a clear bit marks the car as new in scene 29.
     */
    private static int seenCarMask;
    /**
     * Per track, bit per event already shown as new in scene 28.
     */
    private static byte[] seenEventMask;
    /**
     * Per category, bit per part already shown to the player. A clear bit on an unlocked, fitting
     * part counts as new.
     */
    private static short[] seenPartMasks;
    static int speed;
    static int bonus;
    private static int dialogIndex;
    static int boostCharge;
    /**
     * A launch in the right rev window adds a quarter of this to boostCharge.
     */
	/**
	 * Divisor for the bottom meter; it must be nonzero whenever drawRpmBar runs.
	 */
    static int progressMax;
    /**
     * Counts down while a message shows. Crossing 12000 raises bit 0x80 in dirtyFlags.
     */
    /**
     * Counts down elsewhere; applyEvent reloads it to 16000, and values above 12000 mark the
     * window in which only a higher event id can retrigger the combo.
     */
    private static int comboTimer;
    /**
     * Holds eventId + 20 of the last event that started a combo, compared against later event ids
     * in applyEvent.
     */
    private static int messageTextId;
    /**
     * Accumulates scaledDelta once the finished car has stopped. The race is settled after 20000
     * units, about five seconds.
     */
    private static long settleTime;
    /**
     * Bits raised here for other code: 0x80 on the message timer, 0x20000 when revs reach redline,
     * 0x40000 when they drop back and at the start, 0x80000 for the start boost.
     */
    /**
     * Bit set that awardPoints, applyEvent and reactToSprite OR into; drawRaceHud clears each bit
     * once it has redrawn that part, and the race reset clears them all.
     */
	/** Bits das partes do HUD a redesenhar. */
    static int dirtyFlags;
	/** Usado para verificar se "racePlace" mudou ou não no frame*/
    private static int prevPosition;
    /**
     * Revs sampled at GO. Revs between 1280 and 1536 earn the start boost.
     */
    private static int startRpm;
    private static boolean fresh;
    private static int currentLevelIndex;
    /**
     * Sprite slots 0 to 11, filled by step 12 only where spritesNeeded is set; step 14 and step 15
     * then read slots 0, 1, 7, 10, 11 and the player's slot directly.
     */
	/** Sprites gerais */
    static Sprite[] sprites;
    /**
     * Sprite cache indexed by layer id and filled by cacheLayer. Layer 1 holds menu frames, 3 car
     * badges, 8 medals, and the car sprites sit at their carLayerIndexes indexes.
     */
    private static Sprite[] layers;
    /**
     * Holds, per slot, two bytes per scale level: the x and y draw offsets of that level, filled
     * by createScaledSprite.
     */
    private static byte[][] frameOffsets;
    private static Image[][] scaledImages;
    /**
     * Banner timer and text id. The banner image is built over three frames from bannerStep 2 down
     * to 0.
     */
    private static int bannerTimer;
    private static int bannerTextId;
	/** Buffer de imagem desenhado sobre o HUD enquanto bannerTimer for positivo. */
    private static Image hudBuffer;
	/** Contexto de desenho do buffer auxiliar. */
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
    static Sprite[] fontSprite;
    private static Sprite hudSprite;
    /**
     * Mode 1 progress. 10 or more is first place, 8 second, 6 third.
     */
    private static byte bonusMeter;
    /**
     * Race timer in scaledDelta units. While it is positive, the race runs at a third of the speed
     * and the banner view replaces the normal overlay.
     */
    private static int slowMotionTime;
    static boolean slowMotion;
    private static short[][] glyphTable;
    private static short[][] fontMetricsTable;
    /**
     * Text shown on the race loading screen and on page 1 of the pause information screen.
     */
    private static String loadingText;
    /**
     * Numerator of every projection scale: scale = (focalLength << 12) / depth, so a screen offset
     * is the world offset times focalLength over depth.
     */
    static int focalLength;
    private static int cameraDistance;
    /**
     * Added to 640 in the roadside sprite scale (640 + camOffset << 12) / dist, which is
     * then capped at 4096.
     */
    static int camOffset;
    /**
     * Heading of the first band; each later band adds its segment's entry of curveDelta to it.
     */
    static int cameraHeading;
    /**
     * Subtracted from every segmentPitch entry, so slopes are measured relative to it.
     */
    private static int pitchBase;
    /**
     * Segment under the first band; the walk ahead wraps back to 0 after segmentCount - 1.
     */
    private static int currentSegment;
	/**
	 * Camera row and column within the track, and eased side offset, refreshed by updateRace.
	 */
    private static int cameraProgress;
    private static int camX;
    private static int lateralVel;
    /**
     * Extra camera height, subtracted from the first boundary's ground height together with the
     * climb term.
     */
    private static int cameraHeight;
    static int headingTotal;
    static int climbTotal;
    /**
     * Camera blend timer, decaying with scaledDelta from up to 6000. The camera moves toward the
     * player.mode tables in proportion to it.
     */
    static int cameraBlendTimer;
    /**
     * Screen row of height zero; a point lands at horizonY minus height times scale >> 12, so
     * greater heights go up the screen.
     */
    static int horizonY;
    private static int[] trackParams;
    private static Image trackBackdrop;
    /**
     * Horizontal position of the background image; a second copy is drawn 128 pixels to its left.
     */
    private static int backgroundX;
    private static int backgroundBaseY;
    private static int backgroundY;
	/**
	 * Divisor in the camera projection of updateRace; it must be nonzero.
	 */
    private static int backgroundScrollDivisor;
    private static int cameraAngle;
    private static int colorTop;
    private static int groundColor;
    private static int horizonColor;
    private static int fogColor;
    /**
     * Depth where roadside fog starts; the fog weight rises linearly from 0 there to 256 at depth
     * 8192.
     */
    private static int fogStart;
    private static int grassColorEven;
    private static int grassColorOdd;
    /**
     * Half the road width in world units; a boundary's road spans its x minus to plus this value.
     */
    static int roadHalfWidth;
    static int edgeWidth;
    private static int baseColor;
    /**
     * Read from bits 4 to 6 of one track byte, so it ranges from 0 to 7, and it must not be zero
     * because it divides the road width.
     */
    /**
     * Number of lanes; projected widths are divided by it for closed lanes and markings, so it
     * must not be zero.
     */
    static byte laneCount;
    static int laneWidth;
    static int firstLaneOffset;
    static int markedLanes;
    /**
     * Low four bits of the same byte; bit i set means lane i is counted in markedLanes.
     */
    static int laneMask;
    static int segmentCount;
    /**
     * curveDelta, segmentPitch and segmentLaneFlags have one entry per segment of the chosen layout
     * and always share the length segmentCount.
     */
	/**
	 * Per-segment curvature, indexed by player.segment.
	 */
    /**
     * Heading change per segment, added to the angle when the band walk enters that segment.
     */
    static int[] curveDelta;
    static int[] segmentPitch;
    /**
     * Bits 2-3 hold the number of lanes closed on the left and bits 4-5 those closed on the right,
     * each 0 to 3.
     */
    static byte[] segmentLaneFlags;
    static int opponentCount;
    private static int shapeCount;
    private static byte[] shapePartCounts;
    /**
     * Indexed by shape then part; part[0] selects the kind: 0 sets a colour, 1 draws a rectangle,
     * 2 a triangle, 3 a line.
     */
    private static short[][][] shapeParts;
    static short[][] shapeOutlines;
    private static int edgeTypeCount;
    /**
     * Edge width in world units per edge type, turned into pixels with a boundary's scale.
     */
    private static int[] edgeTypeWidths;
    /**
     * Two colours per edge type, chosen by segment parity so neighbouring segments alternate.
     */
    private static int[][] edgeTypeColors;
    /**
     * Per edge type, bit 0 puts an edge on the left of the road and bit 1 one on the right.
     */
    private static byte[] edgeTypeSides;
    static short[][] objectSprites;
    static short[][] objectEffects;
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
    /**
     * Object code per segment: the top four bits pick the kind (0x1000 sprite, 0x2000 building,
     * 0x3000 shape), bit 0x800 mirrors it and the low 11 bits index its table; 0 means none.
     */
    static short[] segmentObjects;
    /**
     * The top two bits set to 01 enable a roadside edge, bit 0x20 breaks edge continuity after the
     * segment, and the low four bits give the edge type.
     */
    static byte[] segmentEdgeFlags;
    /**
     * The strip arrays are sized in step 2: eight entries for most of them and nine for bandX,
     * bandDepth, bandGroundY, bandScale, bandClipLeft, bandClipWidth, bandLeft, bandY and
     * bandWidth, so any loop over them must respect that one-entry difference.
     */
    /**
     * Band arrays are indexed by boundary 0 to 8, where 8 is the far end of band 7, so each needs
     * at least nine entries.
     */
    static int[] bandSegment;
    static int[] bandX;
    static int[] bandDepth;
    static int[] bandGroundY;
    static int[] bandDirX;
    static int[] bandDirDepth;
    static int[] bandDirY;
    static int[] bandAngle;
    /**
     * (focalLength << 12) / depth for each boundary, or 0 when its band lies wholly before the
     * near plane at depth 500; triangle and line parts skip zero scales.
     */
    private static int[] bandScale;
    /**
     * Per-band clip top, left and width; the road pass sets left 0 and width 128 for every band it
     * draws.
     */
    private static int[] bandClipTop;
    private static int[] bandClipLeft;
    private static int[] bandClipWidth;
    /**
     * Reset to zero at the start of every renderScene call; the last pass draws this many entries
     * of bandSprites for each band.
     */
	/**
	 * Per-layer count of sprites stored in the matching row of bandSprites. Used as the insertion
	 * end of that row.
	 */
    private static short[] bandSpriteCounts;
    /**
     * Up to ten entries per strip; bandSpriteCounts and bandRacerCounts hold how many of the ten
     * slots are in use.
     */
    private static RacerKart[][] bandSprites;
	/**
	 * Per-layer count of entries in the matching row of bandRacers.
	 */
    private static short[] bandRacerCounts;
    private static RacerKart[][] bandRacers;
    /**
     * Highest screen row reached so far by painted road, starting at 117, the bottom of the play
     * area; a farther band's strips start above it.
     */
    private static int roadTopY;
    /**
     * Projected screen left edge, even row and width of each boundary; width 0 marks a boundary
     * that was not projected.
     */
    private static int[] bandLeft;
    private static int[] bandY;
    private static int[] bandWidth;
    /**
     * Gap in world units between the road edge and a building's near face.
     */
    private static int buildingGap;
    /**
     * Shade amounts passed to blendColor: the front and left side are blended towards black, the
     * right side towards white.
     */
    private static int buildingFrontShade;
    private static int buildingLeftShade;
    private static int buildingRightShade;
    private static int buildingCount;
    /**
     * Base colour per building; two particular values select stripe patterns 1 and 2.
     */
    private static int[] buildingColors;
    private static short[] buildingWidths;
    private static short[] buildingHeights;
    private static int roadColor;
    private static int laneMarkColor;
    /**
     * Target camera distance, height and pitch indexed by player.mode.
     */
    private static int[] zoomDistances;
    private static int[] zoomFocalLengths;
    private static int[] zoomOffsets;
    private static int playerSpriteIndex;
    private static int spriteLoadIndex;
    /**
     * Drawn last among the racers so it stays on top; its segment and progress also set the climb
     * term of the camera height.
     */
    static RacerKart player;
    static RacerKart rivalKart;
    static int auxIndexA;
    static RacerKart ghost;
    static RacerKart[] aiRacers;
    /**
     * The player's race position with 0 as first; positions 0 to 2 earn rewards.
     */
	/**
	 * Rank or tier for the current mode. The position sprite shows it, and a change to it sets
	 * dirtyFlags bit 0x10.
	 */
    static int racePlace;
    /**
     * Time since the start sequence began, in scaledDelta units. It drives the camera swoop and
     * the countdown frames.
     */
    private static int cutsceneTime;
    static boolean crashPaused;
    private static int crashPauseTime;
    static int bonusScore;
    static int lapCount;
    /**
     * Number of cheatSequence keys entered correctly so far.
     */
    static int cheatProgress;
    private static boolean cheatsEnabled;
    static int bonusCount;
    private static int colorIndex;
    /**
     * Track preview images indexed by track number.
     */
    private static Image[] trackPreviews;
    private static int pauseLine;
    private static boolean ghostPlaced;
    /**
     * Colour restore state for the car screen: savedColor keeps the colour held when that screen
     * first opened, so backing out can undo a colour browsed but not confirmed.
     */
    private static boolean restoreColor;
    private static boolean colorSaved;
    private static boolean ghostMovedBack;
    private static int savedColor;
    private static int[] charCodes;
    /**
     * Its length limits the text that drawTimer and formatNumber can build, because both write
     * backwards from its last element.
     */
    private static char[] charBuffer;
    /**
     * Sixteen ascending values from 5 to 50000. Being final only fixes the array reference; its
     * contents can still be changed.
     */
    /**
     * Points per score index; awardPoints adds or subtracts valueSteps[scoreIndex] from bonus and
     * the chosen counter.
     */
    static final int[] valueSteps;
	/**
	 * Previous frame's speed, and the elapsed-time accumulator for the bonus and scene-47 timers.
	 */
    private static int prevSpeed;
    private static int topSpeedTime;
    /**
     * One flag per sprite slot. It is created in step 1, set by steps 9 to 11, read by step 12 and
     * cleared to null by step 24, so those steps cannot run again without step 1 first.
     */
    private static boolean[] spritesNeeded;
    private static boolean firstLoad;
	/** Mensagem pendente e sua prioridade, usadas por setMessage. */
    private static int pendingMessage;
    private static int pendingPriority;
	/**
	 * Bottom meter colours: entry 0 is the remaining span and entry 1 is the boost span.
	 */
    private static int[][] gaugeColors;
    /**
     * Set by each screen before it calls drawHud and drawMenuSoftkeys.
     */
    private static int titleTextId;
    private static int barColor;
    private static int popupY;
    private static int popupHeight;
    /**
     * Reward table indexed [mode][place or track]. Entry [0] is experience and entry [1] is money
     * in thousands.
     */
    private static byte[][][] rewardTable;
    /**
     * Experience needed to leave each player level.
     */
	/**
	 * Points needed to leave each rank level. A playerLevel equal to its length means the top rank.
	 */
    private static byte[] levelXpTable;
    /**
     * Stopwatch start. Each resume moves it on by the time since timerStop, so time spent paused
     * does not count.
     */
    private static long timerStart;
	/**
	 * Zero means the stopwatch is still running. Any other value freezes the result of getElapsed.
	 */
    private static long timerStop;
    /**
     * Per pattern, entry 0 is the stripe count and entry 1 the colour of the odd stripes.
     */
    private static int[][] stripePatterns;
    /**
     * Column 5 of the chosen event, copied by scene 13. The racer code scales rival health by it.
     */
    static int opponentStrength;
    /**
     * Set to -1, no target, when the player respawns.
     */
    static int targetSlot;
    /**
     * Set back to 0 when the player respawns.
     */
    static int obstacleHits;



    /**
     * Hazard kart of the racer class (kind 6); nothing creates one here, so it stays null.
     */
    static RacerKart bossActor;
    /**
     * Traffic kart the opponents steer around (kind 2); nothing creates one here, so it stays null.
     */
    static RacerKart otherKart;
    /**
     * Time between traffic spawns, set by 0x9000 track cells (value * 1000) and at race start.
     */
    static int spawnInterval;
    /**
     * Counts down to the next traffic spawn; refilled from spawnInterval.
     */
    static int trafficTimer;
    /**
     * True while traffic may spawn; the rival stops it and hideRival restores trafficScheduled.
     */
    static boolean trafficEnabled;
    /**
     * Traffic setting of the last 0x9000 track cell: true unless the cell value is 0xfff.
     */
    static boolean trafficScheduled;
    /**
     * Running time of the rival, reset when it spawns and advanced by each of its steps.
     */
    static int rivalTime;
    /**
     * Obstacles driven through in mode 3.
     */
    static int pointTotal;
    /**
     * A pending boost request when positive; the player's step clears it when it boosts.
     */
    static int boostRequest;
    /**
     * Screen shake from startShake: time left, 4096 a second.
     */
    static int shakeTime;
    /**
     * Screen shake direction across, -1 to 1.
     */
    static int shakeX;
    /**
     * Screen shake direction down, -1 to 1.
     */
    static int shakeY;
    /**
     * Screen shake size in pixels.
     */
    static int shakeSize;

    static {
        // All four options start switched off when the class loads.
        ghostPlaced = false;
        restoreColor = false;
        colorSaved = false;
        ghostMovedBack = false;
        // A table of int character codes. Some entries are above 255, so it cannot be held in a
        // byte array.
        charCodes = new int[]{48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 40, 41, 37, 45, 43, 61, 47, 95, 46, 58, 44, 59, 63, 33,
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
        // Starts null, so it has no entries until some code assigns an array to it.
        spritesNeeded = null;
        // Starts true on every class load; the loader's last step clears it.
        firstLoad = true;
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
        rewardTable = new byte[][][]{{{30, 30}, {20, 20}, {10, 10}}, {{80, 80}, {60, 60}, {40, 40}},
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
        keyCounters = new byte[15];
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
        // pauseRaceTimer runs before isHidden is set, so it still sees the canvas as
        // visible.
        pauseRaceTimer();
        isHidden = true;
        sceneEntered = true;
        // Clearing keys here stops a key that was held when the canvas was hidden from staying
        // pressed.
        resetKeys();
        try {
            // Any exception from Assets.stopMusic is caught and ignored, so hiding always
            // finishes. Both the normal path and the catch path simply return.
            Assets.stopMusic();

            return;
        } catch (Exception e) {
            return;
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
    static void stopLoop() {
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
    /**
    * All state is static, so every instance shares it and it survives scene changes. paint reads and
    * writes these fields directly, and every coordinate in it assumes a fixed 128 by 128 pixel
    * screen.
    */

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
            elapsedTime += frameDelta;
            // Scenes 42 and 46 freeze frameCounter, so sprite animations keyed to it stop on those
            // screens.
            if (currentScene != 42 && currentScene != 46) {
                frameCounter++;
            }
            // Key presses age each frame; the two soft keys are reported as a negative one-shot value
            for (int key = 0; key < 15; key++) {
                // keyState takes the value keyCounters had before this frame's update. For example, a
                // soft key written as 1 shows 1 now, becomes -2 in keyCounters, shows -2 next frame
                // and is then cleared.
                keyState[key] = keyCounters[key];
                if (keyCounters[key] != 0) {
                    // Negative values are events that are reported once and then cleared.
                    if (keyCounters[key] < 0) {
                        keyCounters[key] = 0;
                    } else if (keyCounters[key] < 126) {
                        keyCounters[key]++;
                        if (key >= 13) {
                            keyCounters[key] = (byte) -keyCounters[key];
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
                        // When interrupted is already set, stopTimer is not called again.
                        stopTimer();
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
                            Assets.stopMusic();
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
                            // 30000 (entry 3) but not 50000 (entry 5), giving playerRank 2.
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
                            // Column 2 points into raceStats. For example, row 1 prints
                            // raceStats[1] under text 104.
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
                            slowMotionTime = 0;
                            slowMotion = false;
                            raceWon = false;
                            raceOver = true;
                            // Twelve race sprites, nine cached layers and the one text sprite;
                            // scenes 12 and 13 fill and empty these slots.
                            sprites = new Sprite[12];
                            layers = new Sprite[9];
                            fontSprite = new Sprite[1];
                            // A shared 4096-entry short work buffer for the Sprite class.
                            Sprite.sharedBuffer = new short[4096];
                            seenCarMask = 0;
                            // One byte per track, so at most eight events per track can be marked
                            // as seen.
                            seenEventMask = new byte[trackCount];
                            seenPartMasks = new short[8];
                            totalScore = 0;
                            raceChoices = new byte[4];
                            metricUnits = false;
                            musicSetting = 1;
                            unlockedCars = 1;
                            // Eight selection slots and eight ownership bitmasks per car, one for
                            // each tuning category.
                            equipLevels = new byte[carCount][8];
                            ownedPartMasks = new byte[carCount][8];
                            // Six slots per track, enough for every event number and every mode
                            // number 0 to 5.
                            bestScores = new int[trackCount * 6];
                            bestTiers = new byte[trackCount * 6];
                            for (int slot = 0; slot < bestTiers.length; slot++) {
                                bestTiers[slot] = 0;
                            }
                            raceStats = new int[22];
                            selectedIndex = new int[10];
                            changedFlags = new boolean[10];
                            menuStack = new int[10];
                            confirmEnabled = true;
                            // Runs only after every progress array above exists.
                            resetProgress();
                            equippedPartWeights = new int[4];
                            language = 0;
                            cheatProgress = 0;
                            cheatsEnabled = false;
                            extraItemNew = true;
                            // The loader must be initialised before the first Assets.open.
                            Assets.close();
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
                                // Reads one record from pack /1: four shorts into fontMetricsTable[0],
                                // then an inverse table from node value to node position.
                                Assets.open("/1");
                                glyphTable = new short[1][560];
                                fontMetricsTable = new short[1][4];
                                int map = 0;
                                try {
                                    for (; map < 1; map++) {
                                        Assets.seek(map);
                                        // The four bytes skipped come before the size shorts in
                                        // the record layout.
                                        Assets.skip(4);
                                        for (int k = 0; k < 4; k++) {
                                            fontMetricsTable[map][k] = (short) Assets.readShort();
                                        }
                                        int length = charCodes.length;
                                        // Zeroes the table first, so values missing from
                                        // charCodes map to position 0.
                                        for (int k = 0; k < glyphTable[map].length; k++) {
                                            glyphTable[map][k] = 0;
                                        }
                                        for (int k = 0; k < length; k++) {
                                            // Stored through a byte cast, so positions above 127
                                            // wrap to negative numbers.
                                            glyphTable[map][charCodes[k]] = (byte) k;
                                        }
                                    }
                                } catch (Exception ignored) {}
                                Assets.close();
                                sceneStep++;
                                break;
                            }
                            // Loads the text index and block 1 for the current language, and keeps
                            // text 0+language as the footer.
                            if (sceneStep == 2) {
                                Assets.open("/6");
                                Assets.loadTextIndex(0);
                                footerText = Assets.getText(0 + language);
                                Assets.loadText(1, language);
                                Assets.close();
                                sceneStep++;
                                break;
                            }
                            // Loads the side layers from pack /9, then prepares the text sprite
                            // used by every later screen.
                            if (sceneStep == 3) {
                                Assets.open("/9");
                                initFont();
                                Assets.close();
                                fontSprite[0].preparePalette(0, 0, -1, -1);
                                fontSprite[0].finish();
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
                            if (sceneStep == 5 && nowMillis - splashTime > 3000L) {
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
                        splashTime = nowMillis;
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
                            // With extraItemNew false, scene 16 stops drawing the extra-item effect.
                            extraItemNew = false;
                            syncRecordStore(true);
                            // Indexes 6 and 13 both map to code 25, and index 14 maps to 26.
                            // Indexes not set stay 0.
                            uiHelperKeyCodes = new byte[15];
                            uiHelperKeyCodes[0] = 0;
                            uiHelperKeyCodes[3] = 21;
                            uiHelperKeyCodes[5] = 23;
                            uiHelperKeyCodes[6] = 25;
                            uiHelperKeyCodes[7] = 24;
                            uiHelperKeyCodes[9] = 32;
                            uiHelperKeyCodes[11] = 0;
                            uiHelperKeyCodes[13] = 25;
                            uiHelperKeyCodes[14] = 26;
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
                            for (int k = 0; k != uiHelperKeyCodes.length; k++) {
                                if (keyState[k] < 0) {
                                    key = uiHelperKeyCodes[k];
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
                                uiHelperKeyCodes = null;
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
                                        // In quickRace, the loader does not store progress on
                                        // entry.
                                        if (!quickRace) {
                                            syncRecordStore(true);
                                        }
                                        // Per-car tables are rebuilt on every load; the garbage
                                        // collector is asked to run before the next pack is
                                        // opened.
                                        partFitMasks = new int[carCount][8];
                                        colorArrays = new int[carCount][];
                                        carStats = new short[carCount][6];
                                        carPrices = new int[carCount];
                                        equipSlots = new byte[8];
                                        upgradeStats = new int[4];
                                        carLayerIndexes = new int[carCount];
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
                                        carLayerIndexes[car] = Assets.readByte();
                                        Assets.skip(14);
                                        // Skips two bytes per counted entry plus nine more; the
                                        // following skip covers twelve bytes per counted entry.
                                        Assets.skip((Assets.readByte() << 1) + 9);
                                        Assets.skip(Assets.readByte() * 6 << 1);
                                        carPrices[car] = Assets.readInt();
                                        int colorCount = Assets.readByte();
                                        colorArrays[car] = new int[colorCount];
                                        for (int k = 0; k < colorCount; k++) {
                                            // The red byte is not masked, but its sign bits only
                                            // land in the alpha byte already forced to 0xff. For
                                            // example, red 200 read as -56 still gives 0xFFC80000.
                                            colorArrays[car][k] = 0xff000000 | Assets.readByte() << 16
                                                    | (Assets.readByte() & 0xff) << 8 | Assets.readByte() & 0xff;
                                        }
                                        carStats[car][0] = (short) Assets.readShort();
                                        carStats[car][1] = (short) Assets.readByte();
                                        carStats[car][2] = (short) Assets.readByte();
                                        // The third stat byte is stored times 10.
                                        carStats[car][3] = (short) (Assets.readByte() * 10);
                                        carStats[car][4] = (short) Assets.readShort();
                                        carStats[car][5] = (short) Assets.readShort();
                                        // Only listed slots get a mask; unlisted categories stay 0
                                        // until bit 0 is forced below.
                                        int entries = Assets.readByte();
                                        for (int k = 0; k < entries; k++) {
                                            int slot = Assets.readByte();
                                            partFitMasks[car][slot] = Assets.readShort();
                                        }
                                        for (int k = 0; k < 8; k++) {
                                            // Bit 0 is forced on, so part 0 of every category
                                            // always fits.
                                            partFitMasks[car][k] |= 1;
                                        }
                                        // Category 0 holds one bit per colour. For example, three
                                        // colours give 0b111.
                                        partFitMasks[car][0] = (1 << colorCount) - 1;
                                    }
                                    Assets.close();
                                    break;
                                case 3:
                                    // Reloads the text block unless firstLoad is set.
                                    if (!firstLoad) {
                                        Assets.open("/6");
                                        Assets.loadText(1, language);
                                        Assets.close();
                                    }
                                    break;
                                case 4:
                                    {
                                        // Track previews use a swapped image order: track 0 takes
                                        // image 1, track 1 takes image 0 and track 2 takes image
                                        // 2.
                                        Assets.open("/4");
                                        trackPreviews = new Image[trackCount];
                                        for (int track = 0; track < trackInfo.length; track++) {
                                            if (track == 0) {
                                                trackPreviews[track] = Assets.loadImage(track + 1);
                                            } else if (track == 1) {
                                                trackPreviews[track] = Assets.loadImage(track - 1);
                                            } else {
                                                trackPreviews[track] = Assets.loadImage(track);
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
                                    for (int car = 0; car < carLayerIndexes.length; car++) {
                                        if (layers[carLayerIndexes[car]] == null) {
                                            cacheLayer(carLayerIndexes[car], false);
                                        }
                                    }
                                    break;
                                case 11:
                                    // Loads the medal layer and closes pack /11.
                                    cacheLayer(8, true);
                                    Assets.close();
                                    break;
                                case 12:
                                    // When firstLoad is set, the text sprite is dropped and the
                                    // side layers are reloaded.
                                    if (firstLoad) {
                                        fontSprite[0] = null;
                                        Assets.open("/9");
                                        initFont();
                                        Assets.close();
                                    }
                                    break;
                                case 15:
                                    {
                                        // Reads the tuning tables from pack /1. When firstLoad is
                                        // set, two entries are skipped first.
                                        Assets.open("/1");
                                        if (firstLoad) {
                                            Assets.skipEntries(2);
                                        }
                                        Assets.seek(1);
                                        partHeader = new short[4];
                                        for (int k = 0; k < 4; k++) {
                                            partHeader[k] = (short) Assets.readByte();
                                        }
                                        categoryNameIds = new int[8];
                                        categoryFrames = new int[8];
                                        partCounts = new byte[8];
                                        partNameIds = new int[8][];
                                        partUnlockRanks = new int[8][];
                                        partStatPercents = new byte[8][][];
                                        partPrices = new int[8][];
                                        // Per category: name id, a short stored in categoryFrames,
                                        // part count, then per part a name id, unlock rank, four
                                        // bytes and a price.
                                        for (int category = 0; category < 8; category++) {
                                            categoryNameIds[category] = Assets.readShort();
                                            categoryFrames[category] = Assets.readShort();
                                            partCounts[category] = (byte) Assets.readByte();
                                            // Part counts are read as bytes; every per-part array
                                            // of a category is sized by that count.
                                            partNameIds[category] = new int[partCounts[category]];
                                            partStatPercents[category] = new byte[partCounts[category]][4];
                                            partUnlockRanks[category] = new int[partCounts[category]];
                                            partPrices[category] = new int[partCounts[category]];
                                            for (int part = 0; part < partCounts[category]; part++) {
                                                partNameIds[category][part] = Assets.readShort();
                                                partUnlockRanks[category][part] = Assets.readShort();
                                                for (int k = 0; k < 4; k++) {
                                                    partStatPercents[category][part][k] = (byte) Assets.readByte();
                                                }
                                                partPrices[category][part] = Assets.readShort();
                                            }
                                        }
                                        byte maxParts = 0;
                                        for (int category = 0; category < 8; category++) {
                                            if (maxParts < partCounts[category]) {
                                                maxParts = partCounts[category];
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
                                        partRankLocked = new byte[max];
                                        Assets.close();
                                        break;
                                    }
                                case 18:
                                    {
                                        // Reads event data per track from pack /2 and counts the
                                        // events already within the player's level.
                                        levelStages = new byte[trackCount][][];
                                        trackEvents = new int[trackCount][][];
                                        availableEventCount = 0;
                                        Assets.open("/2");
                                        for (int track = 0; track < trackCount; track++) {
                                            // trackInfo column 0 gives each track's record.
                                            Assets.seek(trackInfo[track][0]);
                                            int eventCount = Assets.readByte();
                                            levelStages[track] = new byte[eventCount][1];
                                            trackEvents[track] = new int[eventCount][10];
                                            for (int event = 0; event < eventCount; event++) {
                                                trackEvents[track][event][0] = Assets.readByte();
                                                trackEvents[track][event][6] = Assets.readShort();
                                                trackEvents[track][event][7] = Assets.readShort();
                                                trackEvents[track][event][8] = Assets.readShort();
                                                trackEvents[track][event][1] = Assets.readByte();
                                                trackEvents[track][event][2] = Assets.readByte();
                                                if (trackEvents[track][event][2] <= playerLevel) {
                                                    availableEventCount++;
                                                }
                                                trackEvents[track][event][3] = Assets.readShort();
                                                trackEvents[track][event][4] = Assets.readByte();
                                                trackEvents[track][event][5] = Assets.readByte();
                                                trackEvents[track][event][9] = Assets.readByte();
                                                // Scales the time byte by 4096*10/36. For example,
                                                // 36 becomes 40960.
                                                trackEvents[track][event][9] = (trackEvents[track][event][9] << 12) * 10 / 36;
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
                                        // Sound 4 is loaded only when firstLoad is set.
                                        Assets.open("/10");
                                        Assets.loadSound(0);
                                        if (firstLoad) {
                                            Assets.loadSound(4);
                                        }
                                        Assets.close();
                                        break;
                                    }
                                case 25:
                                    // Recomputes the rank from totalScore, with the same rule as
                                    // the rankThresholds example: it stops at the first threshold
                                    // not exceeded.
                                    playerRank = 0;
                                    while (playerRank < rankThresholds.length - 1
                                            && totalScore > rankThresholds[playerRank + 1] * 10000) {
                                        playerRank++;
                                    }
                                    // Marks all colours and every part 0 as already seen, so only
                                    // other parts can show as new.
                                    for (int category = 0; category < 8; category++) {
                                        if (category == 0) {
                                            seenPartMasks[category] = -1;
                                        } else {
                                            seenPartMasks[category] |= 1;
                                        }
                                    }
                                    break;
                                case 26:
                                    // Last step: firstLoad is cleared, the main menu state is
                                    // entered and control goes to returnState with a fresh entry.
                                    firstLoad = false;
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
                    // chosen event's settings into race fields. It needs trackEvents and raceChoices from
                    // the menus and nulls trackEvents, so scene 12 must run again before any menu
                    // reads it.
                    case 13:
                        {
                            offscreenImage = null;
                            offscreenGfx = null;
                            trackPreviews = null;
                            for (int k = 0; k < 12; k++) {
                                sprites[k] = null;
                            }
                            for (int k = 0; k < 9; k++) {
                                layers[k] = null;
                            }
                            Assets.stopMusic();
                            Assets.freeSound(0);
                            // equippedPartWeights keeps the weights of the raced car's fitted parts for load step 21.
                            computeWeights(equippedPartWeights, equipLevels[raceChoices[0]]);
                            partHeader = null;
                            categoryNameIds = null;
                            categoryFrames = null;
                            partCounts = null;
                            partNameIds = null;
                            partUnlockRanks = null;
                            partStatPercents = null;
                            upgradeStats = null;
                            partFitMasks = null;
                            equipSlots = null;
                            activeFlags = null;
                            choiceFlags = null;
                            partRankLocked = null;
                            // raceChoices[1] and raceChoices[2] select the track and event.
                            opponentStrength = trackEvents[raceChoices[1]][raceChoices[2]][5];
                            int multiplier = 1;
                            // Modes 2 and 3 store their targets in thousands.
                            if (gameMode == 3 || gameMode == 2) {
                                multiplier = 1000;
                            }
                            raceTargets[0] = trackEvents[raceChoices[1]][raceChoices[2]][6] * multiplier;
                            raceTargets[1] = trackEvents[raceChoices[1]][raceChoices[2]][7] * multiplier;
                            raceTargets[2] = trackEvents[raceChoices[1]][raceChoices[2]][8] * multiplier;
                            timeLimit = trackEvents[raceChoices[1]][raceChoices[2]][9];
                            levelStages = null;
                            trackEvents = null;
                            carLayerIndexes = null;
                            // Quick races show a random text from 89 on; normal races show text 95
                            // plus the mode.
                            if (quickRace) {
                                loadingText = Assets.getText(89 + Assets.random(0, 5));
                            } else {
                                loadingText = Assets.getText(95 + gameMode);
                            }
                            Assets.cleanup();
                            // Continues to the follow-up scene given to startScene.
                            setScene(returnState);
                            break;
                        }
                    // First menu: two choices, texts 120 and 121, under title 123. The chosen row
                    // becomes musicSetting, then the loader runs with the title screen to follow.
                    case 14:
                        if (sceneEntered) {
                            drawBackground();
                            selectedIndex[0] = 0;
                            // Places the cursor on the first row, 64 + 0*15.
                            setCursor(24, 64 + selectedIndex[0] * 15);
                            drawSoftkey(124, true);
                            drawSoftkey(10, false);
                            fontSprite[0].palette = 0;
                            drawStringById(123, 64, 44, 3);
                        }
                        setClipRect(0, 0, 128, 128);
                        // Rows are 15 pixels apart from y 64. The selected row gets frame 3 and
                        // palette 3, one pixel lower than the plain frame 13.
                        for (int row = 0; row < 2; row++) {
                            int rowY = 64 + row * 15;
                            if (row == selectedIndex[0]) {
                                fontSprite[0].setPalette(3);
                                layers[1].drawFrame(gfx, 3, 22, rowY - 3 + 1, 0);
                            } else {
                                fontSprite[0].setPalette(1);
                                layers[1].drawFrame(gfx, 13, 22, rowY - 3, 0);
                            }
                            drawStringById(row + 120, 64, rowY, 3);
                        }
                        sceneEntered = false;
                        changedFlags[0] = false;
                        // Keys 3 and 9 move the cursor; a true result confirms the row.
                        if (handleMenuKeys(0, 2, 3, 9, true)) {
                            musicSetting = selectedIndex[0];
                            startScene(12, 15);
                        }
                        break;
                    // Title screen. It blinks text 0 until a key is held. The next frame jumps to
                    // the main menu.
                    case 15:
                        if (sceneStep == 0) {
                            // Starts menu music once, only when music is allowed.
                            if (musicSetting != 0 && audioReady) {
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
                                playerRank = rankThresholds.length - 1;
                                // One past the last levelXpTable index is the top level.
                                playerLevel = (byte) levelXpTable.length;
                                unlockedCars = 15;
                                sceneEntered = true;
                            }
                            // On arrival the menu is redrawn into the off-screen image; later
                            // frames only blit it and overlay the highlight.
                            if (actionPressed) {
                                if (musicSetting != 0 && audioReady) {
                                    Assets.playMusic(0);
                                    audioReady = false;
                                }
                                // Arriving from the garage (24) or the loader (12) resets the menu
                                // state; from the garage the cursor starts on row 1.
                                if (previousScene == 24 || previousScene == 12) {
                                    openMenu(0);
                                    if (previousScene == 24) {
                                        selectedIndex[0] = 1;
                                    }
                                }
                                changedFlags[0] = true;
                                beginBuffer();
                            }
                            fontSprite[0].palette = 0;
                            if (actionPressed) {
                                drawBackground();
                                // Rows are laid out from the bottom: the last item sits at y 103,
                                // and each earlier item is 14 pixels higher.
                                int item = mainMenuItems.length - 1;
                                int row = 0;
                                while (item >= 0) {
                                    if (mainMenuItems[item] != 8 && mainMenuItems[item] != 9) {
                                        fontSprite[0].palette = 1;
                                    } else {
                                        fontSprite[0].palette = 2;
                                    }
                                    layers[1].drawFrame(gfx, 13, 22, 103 - row * 14 - 3 - 1, 0);
                                    drawStringById(mainMenuItems[item], 64, 103 - row * 14, 3);
                                    if (changedFlags[0] && mainMenuItems[item] == 8) {
                                        // Records the point just right of item 8's button on the
                                        // redraw frame; the effect is drawn there while the extra
                                        // item is loaded.
                                        extraItemMarkerX = 64 + (layers[1].getFrameWidth(3) >> 1);
                                        extraItemMarkerY = 103 - row * 14;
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
                                    fontSprite[0].palette = 3;
                                    layers[1].drawFrame(gfx, 3, 22, 103 - row * 14 - 3, 0);
                                    drawStringById(mainMenuItems[item], 64, 103 - row * 14, 3);
                                    // Example: with five items and row 0 selected, the cursor
                                    // origin is y 103 - 4*14 = 47.
                                    setCursor(34, 103 - (mainMenuItems.length - 1 - selectedIndex[0]) * 14);
                                }
                                item--;
                                row++;
                            }
                            if (UiHelper.hasExtraMenuItem() && extraItemNew) {
                                drawMarker(extraItemMarkerX, extraItemMarkerY);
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
                                fontSprite[0].palette = 0;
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
                                    fontSprite[0].palette = 3;
                                    layers[1].drawFrame(gfx, 3, 22, rowY - 3 + 1, 0);
                                } else {
                                    fontSprite[0].palette = 1;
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
                    // Options menu. Row 0 shows the music setting and row 1 the metricUnits setting
                    // as suffixes. Rows 2 and 3 are actions, and the whole list redraws off-screen
                    // whenever a value changes.
                    case 19:
                        if (sceneEntered || changedFlags[activeMenu]) {
                            // A fresh arrival from the main menu starts on row 0.
                            if (actionPressed) {
                                if (previousScene == 16) {
                                    selectedIndex[activeMenu] = 0;
                                }
                                titleTextId = 5;
                            }
                            // The row count is stored for handleMenuKeys below.
                            choiceCount = (byte) optionsMenuItems.length;
                            beginBuffer();
                            setClipRect(0, 0, 128, 128);
                            drawBackground();
                            drawHud(false);
                            fontSprite[0].palette = 0;
                            for (int row = 0; row < choiceCount; row++) {
                                if (row == selectedIndex[activeMenu]) {
                                    fontSprite[0].palette = 3;
                                    layers[1].drawFrame(gfx, 3, 22, 35 + row * 14 - 3 + 1, 0);
                                } else {
                                    fontSprite[0].palette = 1;
                                    layers[1].drawFrame(gfx, 13, 22, 35 + row * 14 - 3, 0);
                                }
                                int suffixId = -1;
                                // Suffix texts: 16 or 17 for the music setting, 62 or 63 for the
                                // metricUnits setting.
                                if (row == 0) {
                                    suffixId = musicSetting == 0 ? 16 : 17;
                                } else if (row == 1) {
                                    suffixId = metricUnits ? 62 : 63;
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
                                    titleTextId = 6;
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
                                fontSprite[0].palette = 0;
                                drawMenuSoftkeys(true, true);
                                // helpPageIds maps the page index to its text id.
                                drawTextLines(wrapText(Assets.getText(helpPageIds[selectedIndex[activeMenu]]), 0, 88),
                                        64, 64, 3);
                                endBuffer();
                                changedFlags[activeMenu] = false;
                            }
                            drawBuffer();
                            drawHeader();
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
                                titleTextId = 7;
                                drawMenuSoftkeys(true, true);
                                // A fresh arrival restarts from text 167 with a cleared buffer.
                                // textCursor -1 makes the first scroll value 0.
                                if (actionPressed) {
                                    pauseLine = -1;
                                    textId = 167;
                                    textOffset = 0;
                                    creditsText = Assets.getText(textId);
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
                                if (textOffset >= creditsText.length() && pauseLine <= 0 && ++textId <= 208) {
                                    creditsText = null;
                                    String text = Assets.getText(textId);
                                    // Text 168 gets the MIDlet-Version attribute appended, or
                                    // "0.0.0" when it is missing or empty.
                                    if (textId == 168) {
                                        String version;
                                        if ((version = GloftNSR2.midlet.getAppProperty("MIDlet-Version"))
                                                == null || version.length() == 0) {
                                            version = "0.0.0";
                                        }
                                        text = new StringBuffer().append(text).append(version).toString();
                                    }
                                    creditsText = text;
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
                                        for (start = textOffset; start < creditsText.length() && creditsText.charAt(start) == ' '; start++) {}
                                        // Finds where the text must break to fit 108 pixels; text
                                        // up to that point is drawn and the rest waits for the
                                        // next line.
                                        textOffset = findLineBreak(creditsText, 0, start, 108);
                                        fontSprite[0].setPalette(0);
                                        drawText(creditsText.substring(start, textOffset), 64, lineY, 17);
                                    }
                                }
                                endBuffer();
                            }
                            drawHeader();
                            textCursor = scroll;
                            // Two clipped blits show the ring in order: rows after the current
                            // line at the top, rows up to it at the bottom.
                            if (scroll < 100) {
                                setClipRect(0, 17, 128, 100 - scroll);
                                gfx.drawImage(offscreenImage, 0, 17 - scroll - 10, 0);
                            }
                            int lowerHeight = Math.min(scroll, 100);
                            setClipRect(0, 117 - lowerHeight, 128, lowerHeight);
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
                                    equipLevels[raceChoices[0]][0] = (byte) savedColor;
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
                                titleTextId = 31;
                                drawHud(false);
                                drawMenuSoftkeys(true, true);
                                redrawBackground(34, 0);
                                // Draws the current car with its paint colour as the palette.
                                Sprite car;
                                (car = layers[carLayerIndexes[raceChoices[0]]]).setPalette(equipLevels[raceChoices[0]][0]);
                                car.drawFrame(gfx, 0, 60, 100, 0);
                                int nameId;
                                // Car name 132 is shown with text 136 appended.
                                if ((nameId = carInfo[raceChoices[0]][1]) == 132) {
                                    drawText(new StringBuffer().append(new String(Assets.getText(nameId))).append(" ")
                                            .append(new String(Assets.getText(136))).toString(), 5, 60, 20);
                                } else {
                                    drawStringById(nameId, 10, 60, 20);
                                }
                                // A part counts as new when the rank unlocks it, it fits the car
                                // and it has not been shown. Colours, category 0, never count.
                                for (int category = 0; category < 8; category++) {
                                    choiceFlags[category] = 0;
                                    for (int part = 0; part < partCounts[category]; part++) {
                                        if (playerRank >= partUnlockRanks[category][part]
                                                && (partFitMasks[raceChoices[0]][category] >> part & 1) == 1
                                                && (seenPartMasks[category] >> part & 1) != 1 && category != 0) {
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
                            // Row pitch is the sum of two fontMetricsTable entries plus 3 pixels.
                            int rowHeight = fontMetricsTable[0][1] + fontMetricsTable[0][2];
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
                                        fontSprite[0].palette = 3;
                                        drawIcon(28, 20 + row * rowHeight + 4);
                                    } else {
                                        int height = layers[1].getFrameHeight(3);
                                        int width = layers[0].getFrameWidth(0);
                                        layers[1].drawFrame(gfx, 13, 44 - width / 2 - 18,
                                                20 + row * rowHeight + 3 - height / 2, 0);
                                        fontSprite[0].palette = 1;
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
                                titleTextId = 4;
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
                            int lineHeight = fontSprite[0].fontMetrics[2] + 3;
                            // Five rank titles share levels 0 to 19 evenly, and the top level 20
                            // has a sixth, text 59. For example, level 9 gives 9/4 = 2 and text 56.
                            int rank = playerLevel / (levelXpTable.length / 5);
                            drawStringById(53, 64, 34, 17);
                            int rankY = lineHeight + 34;
                            fontSprite[0].setPalette(1);
                            drawStringById(rank + 54, 64, rankY, 17);
                            int y = rankY + lineHeight;
                            fontSprite[0].setPalette(0);
                            int[] states;
                            // countMedals fills three counts that are printed in order beside
                            // texts 38 to 40.
                            countMedals(states = new int[3]);
                            for (int k = 0; k < 3; k++) {
                                drawStringById(k + 38, 64, y, 24);
                                drawNumberAt(states[k], -1, 0, 69, y, 20);
                                y += lineHeight;
                            }
                            drawStringById(60, 64, y, 24);
                            drawNumberAt(countUnlockedCars(), -1, 0, 69, y, 20);
                            int percentY = y + lineHeight;
                            drawStringById(21, 64, percentY, 24);
                            int medals = 0;
                            // Counts tracks and events with any medal, looking the medal up by
                            // track and event mode.
                            for (int track = 0; track < trackEvents.length; track++) {
                                for (int event = 0; event < trackEvents[track].length; event++) {
                                    int slot = track * 6 + trackEvents[track][event][0];
                                    if (bestTiers[slot] != 0) {
                                        medals++;
                                    }
                                }
                            }
                            // Four points per medal plus (countUnlockedCars()-1) times 18/(cars-1), which
                            // is 6 with four cars. For example, 5 medals and countUnlockedCars() 2 give
                            // 26 before parts are added.
                            int percent = (medals << 2) + (countUnlockedCars() - 1) * (18 / (carInfo.length - 1));
                            int partsUnlocked = 0;
                            // One point per part that the current rank has unlocked, ignoring
                            // parts with no rank requirement.
                            for (int category = 0; category < partUnlockRanks.length; category++) {
                                for (int part = 0; part < partUnlockRanks[category].length; part++) {
                                    if (partUnlockRanks[category][part] != 0 && partUnlockRanks[category][part] <= playerRank) {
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
                                if (trackPreviews == null) {
                                    Assets.open("/4");
                                    trackPreviews = new Image[trackCount];
                                    for (int track = 0; track < trackInfo.length; track++) {
                                        if (track == 0) {
                                            trackPreviews[track] = Assets.loadImage(track + 1);
                                        } else if (track == 1) {
                                            trackPreviews[track] = Assets.loadImage(track - 1);
                                        } else {
                                            trackPreviews[track] = Assets.loadImage(track);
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
                                    selectedIndex[activeMenu] = raceChoices[1];
                                    titleTextId = 35;
                                }
                                drawBackground();
                                drawHud(false);
                                // Opening track select ends quick-race mode.
                                quickRace = false;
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
                                gfx.drawImage(trackPreviews[selectedIndex[activeMenu]], 64, 41, 17);
                                gfx.setColor(16777215);
                                gfx.drawLine(0, 41, 128, 41);
                                int bottom = trackPreviews[selectedIndex[activeMenu]].getHeight() - 1;
                                gfx.drawLine(0, bottom + 41, 128, bottom + 41);
                            }
                            if (changedFlags[activeMenu]) {
                                // A track is unlocked when the player level reaches its first
                                // event's requirement.
                                int requiredLevel = trackEvents[selectedIndex[activeMenu]][0][2];
                                boolean unlocked;
                                if (playerLevel >= requiredLevel) {
                                    unlocked = true;
                                    setClipRect(0, 89, 128, 19);
                                    drawBackground();
                                    confirmEnabled = true;
                                } else {
                                    unlocked = false;
                                    layers[1].drawFrame(gfx, 5, 64, 64, 0);
                                    // Locked tracks show text 52 followed by the required level.
                                    drawText(new StringBuffer().append(new String(Assets.getText(52)))
                                            .append(trackEvents[selectedIndex[activeMenu]][0][2]).toString(), 64, 97, 3);
                                    confirmEnabled = false;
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
                                raceChoices[1] = (byte) selectedIndex[activeMenu];
                                raceChoices[2] = 0;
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
                                    titleTextId = 36;
                                    selectedIndex[activeMenu] = raceChoices[2];
                                    // Marks each newly available, not yet seen event as new and
                                    // records it in seenEventMask, so it shows as new only on this
                                    // visit.
                                    for (int event = 0; event < trackEvents[raceChoices[1]].length; event++) {
                                        if ((seenEventMask[raceChoices[1]] >> event & 1) != 1
                                                && playerLevel >= trackEvents[raceChoices[1]][event][2]) {
                                            choiceFlags[event] = (byte) event;
                                            seenEventMask[raceChoices[1]] |= 1 << event;
                                        } else {
                                            choiceFlags[event] = -1;
                                        }
                                    }
                                    fontSprite[0].palette = 0;
                                }
                                drawHud(false);
                                sceneEntered = false;
                                changedFlags[activeMenu] = true;
                            }
                            if (changedFlags[activeMenu]) {
                                // Clears the list area between the header and the bottom frame
                                // before the rows are drawn again.
                                int top = layers[1].getFrameHeight(0) + 81;
                                int[] rect = Sprite.rect;
                                layers[1].getFrameBounds(rect, 1, 0, 128, 0);
                                int bottom = rect[1];
                                bottom -= 10;
                                setClipRect(0, top - 1, 128, bottom - top);
                                drawBackground();
                                setClipRect(0, 0, 128, 128);
                                setClipRect(100, 85, 20, 20);
                                drawBackground();
                            }
                            boolean available = false;
                            boolean unlocked = false;
                            if (trackEvents[raceChoices[1]][selectedIndex[activeMenu]] != null) {
                                if (playerLevel >= trackEvents[raceChoices[1]][selectedIndex[activeMenu]][2]) {
                                    available = true;
                                    unlocked = true;
                                    fontSprite[0].palette = 1;
                                    // bestScores is indexed by event position.
                                    int slot = raceChoices[1] * 6 + selectedIndex[activeMenu];
                                    if (bestScores[slot] != 0) {
                                        int mode = trackEvents[raceChoices[1]][selectedIndex[activeMenu]][0];
                                        fontSprite[0].palette = 1;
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
                                    confirmEnabled = true;
                                } else {
                                    available = true;
                                    unlocked = false;
                                    fontSprite[0].palette = 1;
                                    drawText(new StringBuffer().append(new String(Assets.getText(52)))
                                            .append(trackEvents[raceChoices[1]][selectedIndex[activeMenu]][2]).toString(), 64, 97, 3);
                                    confirmEnabled = false;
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
                            int rowHeight = fontSprite[0].fontMetrics[2] + fontSprite[0].fontMetrics[1] + 3;
                            int rowY = layers[1].getFrameHeight(0) + 5 + rowHeight / 2;
                            for (int event = 0; event < trackEvents[raceChoices[1]].length; event++) {
                                if (trackEvents[raceChoices[1]][event] != null) {
                                    if (changedFlags[activeMenu]) {
                                        if (event == selectedIndex[activeMenu]) {
                                            drawIcon(28, rowY + 3);
                                            fontSprite[0].palette = 3;
                                        } else {
                                            layers[1].drawFrame(gfx, 13, 22, rowY - 4, 0);
                                            fontSprite[0].palette = 1;
                                        }
                                        // Event names come from text 41 plus the event's mode.
                                        drawStringById(41 + trackEvents[raceChoices[1]][event][0], 64, rowY, 3);
                                        if (playerLevel < trackEvents[raceChoices[1]][event][2]) {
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
                            int medalSlot = raceChoices[1] * 6 + trackEvents[raceChoices[1]][selectedIndex[activeMenu]][0];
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
                            if (handleMenuKeys(activeMenu, trackEvents[raceChoices[1]].length, 3, 9, true)) {
                                raceChoices[2] = (byte) selectedIndex[activeMenu];
                                if (trackEvents[raceChoices[1]][raceChoices[2]][0] == 5) {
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
                                    savedColor = equipLevels[raceChoices[0]][0];
                                    colorSaved = true;
                                }
                                setClipRect(0, 0, 128, 128);
                                drawBackground();
                                if (actionPressed) {
                                    selectedIndex[activeMenu] = raceChoices[0];
                                    // A car not yet in seenCarMask is marked new.
                                    for (int car = 0; car < carCount; car++) {
                                        if ((seenCarMask >> car & 1) == 1) {
                                            choiceFlags[car] = 0;
                                        } else {
                                            choiceFlags[car] = 1;
                                        }
                                    }
                                    sceneStep = 0;
                                }
                                changedFlags[activeMenu] = true;
                                menuDirection = 0;
                                titleTextId = 32;
                                drawHud(false);
                            }
                            // Shows the highlighted car's stored colour.
                            colorIndex = equipLevels[selectedIndex[activeMenu]][0];
                            // A car is shown as available when its bit in unlockedCars is set.
                            boolean unlocked = (unlockedCars >> selectedIndex[activeMenu] & 1) == 1;
                            if (sceneEntered || changedFlags[activeMenu] && sceneStep == 0) {
                                if (!changedFlags[activeMenu]) {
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
                                drawNewCarMarker();
                            }
                            // Uses the highlighted car's sprite layer.
                            Sprite car = layers[carLayerIndexes[selectedIndex[activeMenu]]];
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
                                layers[carLayerIndexes[selectedIndex[activeMenu]]].drawFrame(gfx, 0, 64, 102, 0);
                                // An available car that is not owned shows its price.
                                if (unlocked && (ownedCars >> selectedIndex[activeMenu] & 1) != 1) {
                                    drawStringById(27, 64, 80, 3);
                                    drawNumberAt(carPrices[selectedIndex[activeMenu]], 65, 0, 64, 98, 3);
                                }
                                // Draws the car badge from layers[3].
                                layers[3].drawFrame(gfx, carInfo[selectedIndex[activeMenu]][2], 16, 25, 0);
                                boolean canConfirm;
                                if (unlocked) {
                                    canConfirm = true;
                                    int carIndex = selectedIndex[activeMenu];
                                    fontSprite[0].palette = 0;
                                    drawStringById(142, 73, 14, 24);
                                    drawStringById(143, 73, 23, 24);
                                    if (!metricUnits) {
                                        drawStringById(138, 73, 32, 24);
                                    } else {
                                        drawStringById(139, 73, 32, 24);
                                    }
                                    drawStringById(137, 73, 41, 24);
                                    // Four stat rows, using stats 4, 2 (times 10), 1 and 0.
                                    drawNumberAt(carStats[carIndex][4], 66, 0, 77, 14, 20);
                                    drawNumberAt(carStats[carIndex][2] * 10, 67, 0, 77, 23, 20);
                                    drawNumberAt(carStats[carIndex][1], 64, 1, 77, 32, 20);
                                    if (metricUnits) {
                                        drawNumberAt(carStats[carIndex][0], 62, 0, 77, 41, 20);
                                    } else {
                                        // When metricUnits is false, stat 0 is shown times 1000/1609.
                                        // For example, 200 shows as 124.
                                        drawNumberAt(carStats[carIndex][0] * 1000 / 1609, 63, 0, 77, 41, 20);
                                    }
                                } else {
                                    canConfirm = false;
                                    layers[1].drawFrame(gfx, 5, 104, 97, 0);
                                    drawTextLines(Assets.getText(24), 73, 14, 17);
                                    int lineHeight = fontSprite[0].fontMetrics[2] + fontSprite[0].fontMetrics[1];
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
                                confirmEnabled = unlocked;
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
                                    drawConfirmDialog(16, 38, 96, 52, carPrices[selectedIndex[activeMenu]],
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
                                        raceChoices[0] = (byte) selectedIndex[activeMenu];
                                        menuBack();
                                    } else if (money >= carPrices[selectedIndex[activeMenu]]) {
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
                                        money -= carPrices[selectedIndex[activeMenu]];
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
                                loadRow(raceChoices[0]);
                            }
                            changedFlags[activeMenu] = true;
                            sceneEntered = false;
                            // Same new-part rule as the garage hub.
                            for (int category = 0; category < 8; category++) {
                                choiceFlags[category] = 0;
                                for (int part = 0; part < partCounts[category]; part++) {
                                    if (playerRank >= partUnlockRanks[category][part]
                                            && (partFitMasks[raceChoices[0]][category] >> part & 1) == 1
                                            && (seenPartMasks[category] >> part & 1) != 1 && category != 0) {
                                        choiceFlags[category]++;
                                    }
                                }
                            }
                            titleTextId = 34;
                            drawHud(false);
                            redrawBackground(68, 0);
                            Sprite car;
                            (car = layers[carLayerIndexes[raceChoices[0]]]).setPalette(equipLevels[raceChoices[0]][0]);
                            car.drawFrame(gfx, 0, 85, 103, 0);
                            layers[3].drawFrame(gfx, carInfo[raceChoices[0]][2], 30, 90, 0);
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
                        // The category name comes from categoryNameIds.
                        drawStringById(categoryNameIds[selectedIndex[activeMenu]], 35, 30, 20);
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
                                    loadRow(raceChoices[0]);
                                }
                                choiceCount = 0;
                                // Fitting parts are sorted into rank-locked (partRankLocked 1) and listed
                                // (activeFlags); on a fresh arrival the cursor starts on the
                                // equipped part.
                                for (int part = 0; part < partCounts[selectedIndex[categoryMenu]]; part++) {
                                    if ((partFitMasks[raceChoices[0]][selectedIndex[categoryMenu]] >> part & 1) == 1) {
                                        if (partUnlockRanks[selectedIndex[categoryMenu]][part] > playerRank) {
                                            partRankLocked[part] = 1;
                                        } else {
                                            partRankLocked[part] = 0;
                                            activeFlags[choiceCount] = (byte) part;
                                            if (actionPressed && part == equipLevels[raceChoices[0]][selectedIndex[categoryMenu]]) {
                                                selectedIndex[activeMenu] = choiceCount;
                                            }
                                            choiceCount++;
                                        }
                                    }
                                }
                                // With sceneStep 1, the list is clamped to the number of car
                                // colours.
                                if (sceneStep == 1 && choiceCount > colorArrays[raceChoices[0]].length) {
                                    choiceCount = (byte) colorArrays[raceChoices[0]].length;
                                }
                                if (actionPressed) {
                                    // On a fresh arrival, every listed part not yet seen is marked
                                    // seen and flagged new for this visit.
                                    for (int k = 0; k < choiceFlags.length; k++) {
                                        if (k < choiceCount) {
                                            if ((seenPartMasks[selectedIndex[categoryMenu]] >> activeFlags[k] & 1) != 1) {
                                                seenPartMasks[selectedIndex[categoryMenu]] |= 1 << activeFlags[k];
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
                                drawStringById(categoryNameIds[selectedIndex[categoryMenu]], 35, 30, 20);
                                redrawBackground(68, 1);
                                drawMenuSoftkeys(true, true);
                            }
                            if (changedFlags[activeMenu]) {
                                redrawBackground(68, 0);
                                Sprite car = layers[carLayerIndexes[raceChoices[0]]];
                                // The colour category previews the working colour; other
                                // categories draw the stored colour.
                                if (selectedIndex[categoryMenu] == 0) {
                                    car.setPalette(equipSlots[0]);
                                } else {
                                    car.setPalette(equipLevels[raceChoices[0]][0]);
                                }
                                car.drawFrame(gfx, 0, 85, 103, 0);
                                layers[3].drawFrame(gfx, carInfo[raceChoices[0]][2], 30, 90, 0);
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
                            popupHeight = boxBottom - boxTop + 10;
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
                            boolean showList = popupHeight > 4 * (fontSprite[0].fontMetrics[2] + fontSprite[0].fontMetrics[1]);
                            if (sceneStep == 0) {
                                if (showList) {
                                    drawShopList();
                                } else {
                                    boolean colorCategory = selectedIndex[categoryMenu] == 0;
                                    int part = selectedIndex[activeMenu];
                                    int centerY = ((popupY << 1) + popupHeight) / 2;
                                    // For colours, a swatch bar shows the highlighted colour.
                                    if (colorCategory) {
                                        cursorX = 44;
                                        int barY = ((popupY << 1) + popupHeight + 3) / 2 - 4 + 1;
                                        gfx.setColor(colorArrays[raceChoices[0]][part]);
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
                                        if (!(owned = (ownedPartMasks[raceChoices[0]][selectedIndex[categoryMenu]] >> part & 1) == 1)) {
                                            drawNumberAt(partPrices[selectedIndex[categoryMenu]][part], 65, 0, 125, centerY, 10);
                                        }
                                        if (part != 0 && !owned) {
                                            drawText(new StringBuffer()
                                                    .append(Assets.getText(partNameIds[selectedIndex[categoryMenu]][selectedIndex[activeMenu]]))
                                                    .append(" : ").toString(), 79, centerY, 3);
                                        } else {
                                            drawStringById(partNameIds[selectedIndex[categoryMenu]][selectedIndex[activeMenu]],
                                                    84, centerY, 3);
                                        }
                                    }
                                    // An arrow appears on a side only when the neighbouring part
                                    // is not rank-locked.
                                    if (part != 0 && partRankLocked[part - 1] != 1) {
                                        cursorX = 84;
                                        cursorY = popupY;
                                        drawArrow(cursorX, cursorY, false, 0, false);
                                    }
                                    if (part < choiceCount - 1 && partRankLocked[part + 1] != 1) {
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
                                drawConfirmDialog(42, boxY, 84, 52, partPrices[selectedIndex[categoryMenu]][activeFlags[selectedIndex[activeMenu]]],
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
                                            && (ownedPartMasks[raceChoices[0]][selectedIndex[categoryMenu]] >> activeFlags[selectedIndex[activeMenu]] & 1) != 1) {
                                        if (money >= partPrices[selectedIndex[categoryMenu]][activeFlags[selectedIndex[activeMenu]]]) {
                                            sceneStep = 66;
                                            selectedIndex[confirmMenu] = 1;
                                        } else {
                                            sceneStep = 6;
                                            timerMs = 6000;
                                        }
                                    } else {
                                        // Equipping commits the working selections through
                                        // saveRow, then stores progress.
                                        saveRow(raceChoices[0]);
                                        syncRecordStore(true);
                                        menuBack();
                                    }
                                } else {
                                    // Moving the cursor previews the part by writing the part at
                                    // its list position into the working selections.
                                    equipSlots[selectedIndex[categoryMenu]] = activeFlags[selectedIndex[activeMenu]];
                                }
                                if (keyState[14] < 0) {
                                    // Backing out reloads the stored selections, dropping the
                                    // preview.
                                    loadRow(raceChoices[0]);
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
                                        saveRow(raceChoices[0]);
                                        money -= partPrices[selectedIndex[categoryMenu]][activeFlags[selectedIndex[activeMenu]]];
                                        ownedPartMasks[raceChoices[0]][selectedIndex[categoryMenu]] |= 1 << activeFlags[selectedIndex[activeMenu]];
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
                    // progress, and step 2 moves on to the main menu in quickRace or track select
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
                            setScene(quickRace ? 16 : 27);
                            break;
                        }
                        sceneStep++;
                        break;
                    // Bet selection drawn over the event screen. It lists the stakes; confirming
                    // stores the choice in raceChoices[3] and runs action 0, and soft key 14 returns to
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
                            fontSprite[0].palette = 0;
                            drawStringById(88, 64, 74, 17);
                            fontSprite[0].palette = 1;
                            // Stakes are listed 10 pixels apart from y 85.
                            for (int k = 0; k < betAmounts.length; k++) {
                                drawNumberAt(betAmounts[k], 65, 0, 46, 85 + k * 10, 20);
                            }
                        }
                        setCursor(43, 88 + selectedIndex[1] * 10);
                        drawEventIcons();
                        gfx.setColor(0);
                        // Blanks the arrow column left of the stakes before the arrow is drawn
                        // again.
                        fillClippedRect(cursorX - 10, 84, 10, betAmounts.length * 10);
                        drawArrow(cursorX, cursorY, true, 0, false);
                        changedFlags[1] = false;
                        if (handleMenuKeys(1, betAmounts.length, 3, 9, true)) {
                            raceChoices[3] = (byte) selectedIndex[1];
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
                                    raceStats[18] = 0;
                                    raceStats[17] = 0;
                                    raceStats[19] = 0;
                                    // Count the parts unlocked by the ranks gained in this race
                                    int rank;
                                    // Finds the rank held before this race's bonus, then counts
                                    // the parts unlocked by each rank after it, up to the current
                                    // rank.
                                    for (rank = 0; rank < rankThresholds.length - 1
                                            && totalScore - raceStats[15] > rankThresholds[rank + 1] * 10000; rank++) {}
                                    rank++;
                                    for (; rank <= playerRank; rank++) {
                                        for (int category = 0; category < 8; category++) {
                                            for (int part = 0; part < partCounts[category]; part++) {
                                                if (partUnlockRanks[category][part] == rank) {
                                                    raceStats[19]++;
                                                }
                                            }
                                        }
                                    }
                                    // Winning mode 5 on track n unlocks car n+1 if it exists and
                                    // is locked.
                                    if (gameMode == 5 && raceChoices[1] + 1 < carCount && (unlockedCars >> raceChoices[1] + 1 & 1) != 1) {
                                        unlockedCars |= 1 << raceChoices[1] + 1;
                                        raceStats[18]++;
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
                                    titleTextId = 101;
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
                                        fontSprite[0].palette = 0;
                                        drawStringById(118, 4, 36, 20);
                                    } else {
                                        fontSprite[0].palette = 0;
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
                                    fontSprite[0].palette = 0;
                                    if (row == 0) {
                                        // Row 0 shows the place: from bonusMeter in mode 1,
                                        // otherwise position plus one.
                                        int place = 3;
                                        if (gameMode == 1) {
                                            if (bonusMeter >= 10) {
                                                place = 1;
                                            } else if (bonusMeter >= 8) {
                                                place = 2;
                                            } else if (bonusMeter >= 6) {
                                                place = 3;
                                            }
                                        } else {
                                            place = racePlace + 1;
                                        }
                                        drawText(new StringBuffer().append(new String(Assets.getText(resultRows[row][0])))
                                                .append("  ").append(place).toString(), 10, 15 + row * 9, 20);
                                    } else {
                                        drawStringById(resultRows[row][0], 10, 15 + row * 9, 20);
                                    }
                                    drawNumberAt(raceStats[resultRows[row][2]], 65, 0, 118, 15 + row * 9, 24);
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
                                            for (int track = 0; track < trackEvents.length; track++) {
                                                for (int event = 0; event < trackEvents[track].length; event++) {
                                                    if (trackEvents[track][event][2] == playerLevel) {
                                                        raceStats[17]++;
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
                                if (raceStats[18] > 0) {
                                    activeFlags[choiceCount] = 18;
                                    choiceCount++;
                                }
                                if (raceStats[17] > 0) {
                                    activeFlags[choiceCount] = 17;
                                    choiceCount++;
                                }
                                if (raceStats[19] > 0) {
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
                                fontSprite[0].palette = 0;
                                drawNumberAt(raceStats[activeFlags[row]], -1, 0, 30, 45 + row * 12, 20);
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
                    // within the player level and a random event up to the last one that level
                    // allows. It requires track 0 to qualify, or raceChoices[1] would become -1.
                    case 37:
                        {
                            quickRace = true;
                            int track;
                            // Example: requirements 0, 3 and 7 with player level 4 stop the loop at 2,
                            // giving track 1.
                            for (track = 0; track < trackCount && trackEvents[track][0][2] <= playerLevel; track++) {}
                            raceChoices[1] = (byte) (track - 1);
                            int event;
                            for (event = 0; event < trackEvents[raceChoices[1]].length
                                    && playerLevel >= trackEvents[raceChoices[1]][event][2]; event++) {}
                            // The event is drawn by Assets.random over 0 up to the number of
                            // events the player level reaches.
                            raceChoices[2] = (byte) Assets.random(0, event);
                            setScene(38);
                            break;
                        }
                    // Sets the race mode from the chosen event, switches to music 4 when music is
                    // allowed, and unloads through scene 13 with scene 39 to follow.
                    case 38:
                        drawSoftkey(10, true);
                        drawSoftkey(10, false);
                        if (musicSetting != 0) {
                            Assets.stopMusic();
                            Assets.playMusic(4);
                        }
                        gameMode = trackEvents[raceChoices[1]][raceChoices[2]][0];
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
                            fontSprite[0].palette = 0;
                            // loadingText was chosen by scene 13.
                            drawTextLines(wrapText(loadingText, 0, 96), 124, 74, 10);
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
                            for (int k = 0; k < raceStats.length; k++) {
                                raceStats[k] = 0;
                            }
                            // Mode 4 starts counter 13 at 10000.
                            if (gameMode == 4) {
                                raceStats[13] += 10000;
                            }
                        }
                        break;
                    // After a race: a win goes through the loader to results, a quit to the main
                    // menu, any other finish to track select. Music restarts on the next menu.
                    case 40:
                        releaseResources();
                        if (raceWon) {
                            startScene(12, 36);
                        } else if (!raceOver) {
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
                        if (!raceOver) {
                            Assets.playMusic(2);
                        }
                        if (trackBackdrop == null) {
                            Assets.open("/4");
                            trackBackdrop = Assets.loadImage(trackParams[0]);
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
                            Assets.stopMusic();
                            drawSoftkey(18, true);
                            drawSoftkey(17, false);
                        }
                        if (changedFlags[0]) {
                            setClipRect(0, 0, 128, 128);
                            drawBackdrop(4, 17, 18);
                            for (int row = 0; row < 4; row++) {
                                if (row == selectedIndex[0]) {
                                    fontSprite[0].palette = 3;
                                    layers[1].drawFrame(gfx, 3, 22, 26 + row * 15 + 5, 0);
                                } else {
                                    layers[1].drawFrame(gfx, 13, 22, 26 + row * 15 + 3, 0);
                                    fontSprite[0].palette = 1;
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
                            Assets.stopMusic();
                            drawSoftkey(18, true);
                            drawSoftkey(17, false);
                        }
                        if (changedFlags[0]) {
                            setClipRect(0, 0, 128, 128);
                            drawBackdrop(4, 17, 18);
                            for (int row = 0; row < 3; row++) {
                                if (row == selectedIndex[0]) {
                                    fontSprite[0].palette = 3;
                                    layers[1].drawFrame(gfx, 3, 22, 26 + row * 15 + 5, 0);
                                } else {
                                    layers[1].drawFrame(gfx, 13, 22, 26 + row * 15 + 3, 0);
                                    fontSprite[0].palette = 1;
                                }
                                // Suffix texts here are 11 or 12 for music and 61 or 62 for the
                                // metricUnits setting.
                                int suffixId = -1;
                                if (row == 0) {
                                    suffixId = musicSetting == 0 ? 11 : 12;
                                } else if (row == 1) {
                                    suffixId = metricUnits ? 61 : 62;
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
                            toggleOption(1);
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
                            if (trackBackdrop == null) {
                                Assets.open("/4");
                                trackBackdrop = Assets.loadImage(trackParams[0]);
                                Assets.close();
                            }
                            // Draws the race frame and overlay once as a backdrop, then stripes
                            // it.
                            renderScene();
                            drawRaceHud();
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
                                    fontSprite[0].palette = 3;
                                } else {
                                    layers[1].drawFrame(gfx, 13, 22, y + 15 * row - 2, 0);
                                    fontSprite[0].palette = 1;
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
                            // Clearing raceOver makes scene 40 go to the main menu.
                            raceWon = false;
                            raceOver = false;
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
                            drawRaceHud();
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
                                    fontSprite[0].palette = 3;
                                } else {
                                    layers[1].drawFrame(gfx, 13, 22, y + 15 * row - 2, 0);
                                    fontSprite[0].palette = 1;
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
                                text = wrapText(loadingText, 0, 117);
                            }
                            // Counts the wrapped lines so the backdrop fits the text.
                            int lines = 1;
                            for (int k = 0; k < text.length(); k++) {
                                if (text.charAt(k) == '\n') {
                                    lines++;
                                }
                            }
                            // sceneEntered is set just while drawRaceHud runs, so the overlay
                            // redraws in full, then cleared again.
                            renderScene();
                            sceneEntered = true;
                            drawRaceHud();
                            sceneEntered = false;
                            fillStripes(7171437);
                            setClipRect(0, 0, 128, 128);
                            drawBackdrop(lines, 17, -1);
                            drawTextLines(text, 64, 64, 3);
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
                                if (gameMode != 0 && gameMode != 3) {
                                    if (gameMode != 5 && gameMode != 2) {
                                        if (gameMode == 1) {
                                            bonusMeter = 10;
                                        } else if (gameMode == 4) {
                                            RacerKart.healthBars[0][0] = 0;
                                        }
                                    } else {
                                        racePlace = 0;
                                    }
                                } else {
                                    racePlace = (byte) Assets.random(0, 3);
                                }
                            }
                            if (keyState[8] < 0) {
                                debugView = !debugView;
                            }
                        }
                        // The race is over when the player has passed lapCount laps, or in mode 4
                        // when the timer and score have both run out.
                        raceOver = player.lap > lapCount || gameMode == 4 && slowMotionTime <= 0 && RacerKart.healthBars[0][0] <= 0;
                        // While slowMotionTime runs down, time passes at a third of the speed; when it
                        // expires, the normal overlay is redrawn in full.
                        if (slowMotionTime > 0) {
                            if ((slowMotionTime -= scaledDelta) <= 0) {
                                sceneEntered = true;
                                slowMotion = false;
                            } else {
                                scaledDelta /= 3;
                                slowMotion = true;
                            }
                        }
                        // The banner image is built over three frames: step 2 paints the box, step
                        // 1 writes the text and step 0 starts a 16000-unit timer.
                        if (bannerStep >= 0) {
                            switch (bannerStep) {
                                case 0:
                                    bannerTimer = 16000;
                                    break;
                                case 1:
                                    fontSprite[0].drawString(bannerGfx, Assets.getText(bannerTextId), 50, 9, 3);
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
                        if (!slowMotion && comboTimer > 0 && (comboTimer -= scaledDelta) + scaledDelta >= 12000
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
                        // A queued shake moves the road back and forth on alternate frames until
                        // its time runs out.
                        int shake = 0;
                        if (shakeTime > 0) {
                            shakeTime -= scaledDelta;
                            shake = (frameCounter & 1) == 0 ? shakeSize : -shakeSize;
                        }
                        gfx.translate(shakeX * shake, shakeY * shake);
                        renderScene();
                        gfx.translate(-shakeX * shake, -shakeY * shake);
                        // Each value becomes target + (current - target)*cameraBlendTimer/6000, closing in
                        // as cameraBlendTimer falls. For example, distance 400 toward 280 at cameraBlendTimer 3000
                        // gives 340.
                        if (cameraBlendTimer > 0) {
                            if ((cameraBlendTimer -= scaledDelta) < 0) {
                                cameraBlendTimer = 0;
                            }
                            int targetDistance;
                            cameraDistance = (targetDistance = zoomDistances[player.mode])
                                    + (cameraDistance - targetDistance) * cameraBlendTimer / 6000;
                            int targetFocal;
                            focalLength = (targetFocal = zoomFocalLengths[player.mode])
                                    + (focalLength - targetFocal) * cameraBlendTimer / 6000;
                            int targetPitch;
                            cameraAngle = (targetPitch = zoomOffsets[player.mode])
                                    + (cameraAngle - targetPitch) * cameraBlendTimer / 6000;
                        }
                        // Race over: decides the win, shows the place medal and the result text
                        // over a striped band, and after the car stops waits a little before
                        // settling.
                        if (raceOver) {
                            raceWon = false;
                            // Mode 5 needs first place, mode 1 needs bonusMeter 6, mode 4 needs
                            // the score at 0, and the other modes need a top-three place.
                            if (gameMode == 5) {
                                raceWon = racePlace == 0;
                            } else if (gameMode == 1) {
                                raceWon = bonusMeter >= 6;
                            } else if (gameMode != 0 && gameMode != 3) {
                                if (gameMode == 4) {
                                    raceWon = RacerKart.healthBars[0][0] <= 0;
                                } else if (gameMode == 2) {
                                    raceWon = racePlace <= 2;
                                }
                            } else {
                                raceWon = racePlace <= 2;
                            }
                            // Place 0 draws overlay frame 3, place 2 frame 1.
                            if (raceWon && gameMode != 4) {
                                int place = racePlace;
                                if (gameMode == 1) {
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
                            } else if (gameMode == 5) {
                                drawText(Assets.getText(46), 64, 62, 3);
                            } else {
                                drawText(Assets.getText(42), 64, 62, 3);
                            }
                            // Settling starts once the player's revs read zero.
                            if (player.rpm == 0) {
                                int music = raceWon ? 1 : -1;
                                // The result music plays once, on the first such frame.
                                if (settleTime == 0L) {
                                    Assets.playMusic(music);
                                }
                                // Rewards are settled once settleTime passes 20000 units, about
                                // 5 s.
                                if (settleTime > 20000L) {
                                    int place = 0;
                                    // Mode 5 adds the stake and track experience on a win; a loss
                                    // sets the bonus to the stake, which is then subtracted below.
                                    if (gameMode == 5) {
                                        if (raceWon) {
                                            bonus += betAmounts[raceChoices[3]];
                                            raceStats[13] = betAmounts[raceChoices[3]];
                                            place = 0;
                                            xpPending = rewardTable[5][raceChoices[1]][0];
                                        } else {
                                            place = 3;
                                            bonus = betAmounts[raceChoices[3]];
                                            raceStats[13] = 0;
                                            raceStats[0] = 0;
                                        }
                                    } else if (gameMode == 1) {
                                        raceStats[13] = 0;
                                        raceStats[0] = 0;
                                        place = 3;
                                        if (bonusMeter >= 10) {
                                            bonus += rewardTable[1][0][1] * 1000;
                                            raceStats[0] = rewardTable[1][0][1] * 1000;
                                            xpPending = rewardTable[1][0][0];
                                            place = 0;
                                        } else if (bonusMeter >= 8) {
                                            bonus += rewardTable[1][1][1] * 1000;
                                            raceStats[0] = rewardTable[1][1][1] * 1000;
                                            xpPending = rewardTable[1][1][0];
                                            place = 1;
                                        } else if (bonusMeter >= 6) {
                                            bonus += rewardTable[1][2][1] * 1000;
                                            raceStats[0] = rewardTable[1][2][1] * 1000;
                                            xpPending = rewardTable[1][2][0];
                                            place = 2;
                                        }
                                    } else if (gameMode == 0) {
                                        raceStats[0] = 0;
                                        raceStats[13] = 0;
                                        if (racePlace < 3) {
                                            bonus += rewardTable[0][racePlace][1] * 1000;
                                            xpPending = rewardTable[0][racePlace][0];
                                            raceStats[0] = placeRewards[racePlace];
                                            raceStats[13] = 0;
                                        }
                                        place = racePlace;
                                    } else if (gameMode == 4) {
                                        raceStats[0] = 0;
                                        if (raceWon) {
                                            bonus += rewardTable[4][raceChoices[1]][1] * 1000;
                                            xpPending = rewardTable[4][raceChoices[1]][0];
                                            raceStats[13] += rewardTable[4][raceChoices[1]][1] * 1000;
                                            place = 0;
                                        } else if (RacerKart.healthBars[0][0] <= RacerKart.healthBars[0][1]) {
                                            place = 1;
                                        } else if (RacerKart.healthBars[0][0] < RacerKart.healthBars[0][1]) {
                                            place = 2;
                                        } else {
                                            place = 3;
                                        }
                                    } else if (gameMode == 3) {
                                        if (raceWon) {
                                            bonus += rewardTable[3][racePlace][1] * 1000;
                                            xpPending = rewardTable[3][racePlace][0];
                                            raceStats[0] = placeRewards[racePlace];
                                            place = racePlace;
                                        }
                                    } else if (gameMode == 2 && raceWon) {
                                        bonus += rewardTable[2][racePlace][1] * 1000;
                                        xpPending = rewardTable[2][racePlace][0];
                                        raceStats[0] = placeRewards[racePlace];
                                        place = racePlace;
                                    }
                                    // A win banks the bonus into score and money and updates the
                                    // event's best and the mode's medal, then leaves through scene
                                    // 40.
                                    if (raceWon) {
                                        totalScore += bonus;
                                        money += bonus;
                                        raceStats[15] = bonus;
                                        if (gameMode != 1 && gameMode != 4 && gameMode != 5) {
                                            raceStats[0] = rewardTable[gameMode][racePlace][1] * 1000;
                                        }
                                        if (totalScore > 9999999) {
                                            totalScore = 9999999;
                                        }
                                        if (money > 9999999) {
                                            money = 9999999;
                                        }
                                        // Best results are kept per track and event position.
                                        int slot = raceChoices[1] * 6 + raceChoices[2];
                                        if (gameMode == 2) {
                                            if (bestScores[slot] < bonusCount) {
                                                bestScores[slot] = bonusCount;
                                            }
                                        } else if (gameMode == 3) {
                                            // Mode 3 keeps the shortest time, treating 0 as no
                                            // record.
                                            if (bestScores[slot] == 0 || bestScores[slot] > raceStats[21]) {
                                                bestScores[slot] = raceStats[21];
                                            }
                                        } else if (bestScores[slot] < bonus) {
                                            bestScores[slot] = bonus;
                                        }
                                        // Only places 0 to 2 earn medals; a better tier replaces a
                                        // worse one.
                                        if (place <= 2) {
                                            int medalSlot = raceChoices[1] * 6 + gameMode;
                                            if (bestTiers[medalSlot] == 0 || bestTiers[medalSlot] > place + 1) {
                                                bestTiers[medalSlot] = (byte) (place + 1);
                                            }
                                        }
                                        setScene(40);
                                        break;
                                    }
                                    // A lost mode 5 race subtracts the stake, flooring score and
                                    // money at 0.
                                    if (gameMode == 5) {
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
                                settleTime += scaledDelta;
                            }
                        }
                        // Mode 3 keeps updating the race time until the race is over.
                        if (gameMode == 3 && !raceOver) {
                            raceStats[21] = getElapsed();
                        }
                        resetOrigin();
                        // In slow motion the banner and footer replace the normal overlay, and the
                        // rev bar is drawn.
                        if (slowMotion) {
                            setClipRect(0, 0, 128, 128);
                            drawTitle(Assets.getText(messageTextId), 10);
                            drawWarningIcon();
                        } else {
                            drawRaceHud();
                        }
                        if (slowMotion) {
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
                        pendingMessage = 0;
                        resetOrigin();
                        crashPauseTime += scaledDelta;
                        renderScene();
                        if (crashPauseTime >= 14000) {
                            resetOrigin();
                            // Clears key 6 so a held key does not carry into the restart.
                            keyState[6] = 0;
                            speed = 0;
                            RacerKart.hideRival();
                            crashPaused = false;
                            respawnDelay = 400;
                            startScene(51, 47);
                            // A ghost still racing within 10000 of the player is moved to 10240
                            // away and stops steering.
                            if (ghost.active && !ghost.reacting && ghost.phase != 3 && ghost.phase != 2) {
                                int distance = Math.abs(player.distanceTo(ghost));
                                if (distance < 10000) {
                                    ghost.followLeader(player, 10240);
                                    ghost.steer = 0;
                                }
                            }
                            // Mode 5 before lap 2 adds 30 to bonusScore and applies event 15.
                            if (gameMode == 5 && player.lap < 2) {
                                bonusScore += 30;
                                applyEvent(15);
                            }
                        }
                        if (crashPaused) {
                            resetOrigin();
                            drawTitle(Assets.getText(47), 13);
                            drawWarningIcon();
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
                                        ghostPlaced = false;
                                        countdownFrame = -1;
                                        startRpm = player.rpm;
                                        player.rpm = 0;
                                        // A launch within the right rev window earns a start boost
                                        int launch;
                                        // launch is (startRpm-1024)*8, so 1280 to 1536 revs earn
                                        // the boost. For example, 1400 gives 3008.
                                        if ((launch = (startRpm - 1024 << 12) / 512) >= 2048 && launch <= 4096) {
                                            boostCharge = Math.min(boostCharge + progressMax / 4, progressMax);
                                            dirtyFlags |= 0x80000;
                                        }
                                        // Mode 3 resets its run before the race starts.
                                        if (gameMode == 3) {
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
                            renderScene();
                            drawRaceHud();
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
                            cameraHeading = player.lateralPos;
                            player.crashed = false;
                            player.reacting = false;
                            player.tumbleTimer = 0;
                            obstacleHits = 0;
                            targetSlot = -1;
                            RacerKart.resetOpponent();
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
     * Redraws the header strip above the help page and the credits ring: the background there and
     * the title on it. Scene 21 has cleared the whole screen to black on entry.
     */
    private static void drawHeader() {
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
    private static void drawNewCarMarker() {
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
    private static void drawEventIcons() {
        int rowHeight = fontSprite[0].fontMetrics[2] + fontSprite[0].fontMetrics[1] + 3;
        int rowY = layers[1].getFrameHeight(0) + 5 + rowHeight / 2;
        for (int event = 0; event < trackEvents[raceChoices[1]].length; event++) {
            if (trackEvents[raceChoices[1]][event] != null && choiceFlags[event] >= 0) {
                setClipRect(112, rowY - 3, 14, 8);
                drawBackground();
                setClipRect(0, 0, 128, 128);
                int frames = layers[1].getAnimFrameCount(1);
                layers[1].drawAnimation(gfx, 1, frameCounter % frames, 118, rowY, 0);
            }
            rowY += rowHeight;
        }
        int medalSlot = raceChoices[1] * 6 + trackEvents[raceChoices[1]][raceChoices[2]][0];
        if (bestTiers[medalSlot] != 0) {
            Sprite medal;
            (medal = layers[8]).setPalette(bestTiers[medalSlot] - 1);
            int frames = medal.getAnimFrameCount(0);
            medal.drawAnimation(gfx, 0, frameCounter % frames, 114, 103, 0);
        }
    }

    /**
     * Called by hideNotify before isHidden is set. A race scene then opens the pause menu through
     * interrupted, without stopTimer, so the pause starts here. Other scenes have no race time to
     * stop.
     */
    private static void pauseRaceTimer() {
        if (!isHidden && currentScene >= 47) {
            stopTimer();
        }
    }

    /*
     * Tracks key presses per key slot, maps device key codes to 15 slots, switches scenes, and
     * provides drawing and text helpers shared by the game. The key handlers write press counts into
     * keyCounters, and anyKeyHeld reads keyState. createScaledSprite must fill a slot before
     * drawScaledImage uses that slot. drawTimer and formatNumber both build text backwards from the
     * end of the shared charBuffer and copy it out as a String before returning, so one call never
     * overwrites another's result. resetProgress puts the progress fields back to their starting
     * values, some of which are 1 rather than 0.
     */

    /**
     * A key already counted as down is ignored, so repeated press events leave the count
     * unchanged. A released key, which has a negative count, is reset to 0 and then counted to 1,
     * so a new press always starts at 1.
     */
    protected final void keyPressed(int keyCode) {
        byte index = mapKey(keyCode);
        if (keyCounters[index] > 0) {
            return;
        } else {
            if (keyCounters[index] < 0) {
                keyCounters[index] = 0;
            }
            if (keyCounters[index] < 126) {
                keyCounters[index]++;
            }
        }
    }

    protected final void keyReleased(int keyCode) {
        byte index = mapKey(keyCode);
        if (keyCounters[index] > 0) {
            // a negative count marks a key that has just been released
            keyCounters[index] = (byte) (-keyCounters[index]);
        }
    }

    /**
     * Code -10 goes to slot 0. Otherwise the game action is tried first: UP, LEFT, RIGHT, DOWN and
     * FIRE go to slots 3, 5, 7, 9 and 6, the same slots as the keypad digits 2, 4, 6, 8 and 5. A
     * direction and its digit key therefore share one slot. Any code not matched here lands in
     * slot 0, which anyKeyHeld skips.
     */
    private static byte mapKey(int keyCode) {
        if (keyCode == -10) {
            return 0;
        } else {
            try {
                int gameAction = GloftNSR2.canvas.getGameAction(keyCode);
                if (gameAction == 1) {
                    return 3;
                }
                if (gameAction == 2) {
                    return 5;
                }
                if (gameAction == 5) {
                    return 7;
                }
                if (gameAction == 6) {
                    return 9;
                }
                if (gameAction == 8) {
                    return 6;
                }
            } catch (Exception ex) {
            }
            // These raw negative codes go to the same slots as the matching game actions above.
            if (keyCode == -1) {
                return 3;
            }
            if (keyCode == -3) {
                return 5;
            }
            if (keyCode == -4) {
                return 7;
            }
            if (keyCode == -2) {
                return 9;
            } else if (keyCode == -5) {
                return 6;
            } else if (keyCode == 35) {
                return 12;
            } else if (keyCode == 42) {
                return 11;
            } else if (keyCode == 48) {
                // The codes for '0' to '9' go to slots 1 to 10, '*' to 11, '#' to 12, and the soft
                // keys -6 and -7 to 13 and 14.
                return 1;
            } else if (keyCode == 49) {
                return 2;
            } else if (keyCode == 50) {
                return 3;
            } else if (keyCode == 51) {
                return 4;
            } else if (keyCode == 52) {
                return 5;
            } else if (keyCode == 53) {
                return 6;
            } else if (keyCode == 54) {
                return 7;
            } else if (keyCode == 55) {
                return 8;
            } else if (keyCode == 56) {
                return 9;
            } else if (keyCode == 57) {
                return 10;
            } else if (keyCode == -6) {
                return 13;
            } else if (keyCode == -7) {
                return 14;
            } else {
                return 0;
            }
        }
    }

    /**
     * Clears all 15 slots in both arrays, so any count of a held key is dropped as well.
     */
    private static void resetKeys() {
        for (int i = 0; i < 15; i++) {
            keyState[i] = 0;
            keyCounters[i] = 0;
        }
    }

    private static boolean anyKeyHeld() {
        for (int i = 1; i < 15; i++) {
            if (keyState[i] < 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * previousScene is saved before currentScene is overwritten. sceneStep goes back to 0, and
     * sceneEntered and actionLatched are both set.
     */
    private static void setScene(int scene) {
        previousScene = currentScene;
        currentScene = scene;
        sceneStep = 0;
        sceneEntered = true;
        actionLatched = true;
    }

    /**
     * returnState is stored after setScene runs; setScene never changes returnState.
     */
    static void startScene(int scene, int returnTo) {
        setScene(scene);
        returnState = returnTo;
    }

    /**
     * Restarts the animation counter at 0 with a fixed limit of 2 and the given target.
     */
    static void startBanner(int textId) {
        bannerTimer = 0;
        bannerStep = 2;
        bannerTextId = textId;
    }

    /**
     * For each of the 4 components, sums the percentages of the 8 chosen tile rows, then scales
     * the sum by partHeader[i] percent into 12-bit fixed point. Example: a sum of 50 and a
     * partHeader value of 100 give (50<<12)/100 = 2048, then 2048*100/100 = 2048, which is 0.5.
     * cells needs at least 8 entries and weights at least 4.
     */
    private static void computeWeights(int[] weights, byte[] cells) {
        for (int i = 0; i < 4; i++) {
            weights[i] = 0;
        }
        for (int i = 0; i < 8; i++) {
            for (int j = 0; j < 4; j++) {
                weights[j] += partStatPercents[i][cells[i]][j];
            }
        }
        // percentages to 12-bit fixed point
        for (int i = 0; i < 4; i++) {
            weights[i] = (weights[i] << 12) / 100 * partHeader[i] / 100;
        }
    }

    /**
     * Returns base * (1 + delta/4096). Component 1 is negated, so it lowers the value. Example:
     * base 100 and delta 2048 give 150 for most components but 50 for component 1.
     */
    private static int scaleByWeight(int base, int weight, int[] weights) {
        int delta = weights[weight];
        if (weight == 1) {
            delta = -delta;
        }
        return base + (base * delta >> 12);
    }

    /**
     * Scales value by the 12-bit factors upgradeStats and equippedPartWeights and compares the two results.
     * Example: value 100, B 4096 and A 2048 give 100 - 50 = 50, which is positive, so fontSprite[0]
     * gets palette 2. A negative difference gives palette 3, and equal results give palette 0.
     */
    private static void setComparePalette(int value, int index) {
        int diff;
        if ((diff = (value * upgradeStats[index] >> 12) - (value * equippedPartWeights[index] >> 12)) > 0) {
            fontSprite[0].palette = 2;
        } else if (diff < 0) {
            fontSprite[0].palette = 3;
        } else {
            fontSprite[0].palette = 0;
        }
    }

    /**
     * Copies the 8 current slots into one row of equipLevels; loadRow below copies in the other
     * direction.
     */
    private static void saveRow(int row) {
        for (int col = 0; col < 8; col++) {
            equipLevels[row][col] = equipSlots[col];
        }
    }

    private static void loadRow(int row) {
        for (int col = 0; col < 8; col++) {
            equipSlots[col] = equipLevels[row][col];
        }
    }

    /**
     * Draws the frame once into an unscaled pixel array, then builds count images at scales
     * (k+1)/count. Each scaled image is filled by nearest-pixel sampling around the centre, inside
     * the shared Sprite.scratch, which must hold a full-size frame. Example: count 4 gives scales
     * 1024, 2048, 3072 and 4096, which are 25%, 50%, 75% and 100%.
     */
    private static void createScaledSprite(int slot, int spriteIndex, int frame, int count) {
        int[] bounds = new int[4];
        byte[] work = Sprite.scratch;
        Sprite sprite;
        (sprite = sprites[spriteIndex]).getFrameBounds(bounds, frame, 0, 0, 0);
        int width = bounds[2] - bounds[0];
        int height = bounds[3] - bounds[1];
        byte[] pixels = new byte[width * height];
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = 0;
        }
        sprite.copyFrameInto(pixels, width, height, frame, -bounds[0], -bounds[1]);
        byte[] offsets = new byte[count << 1];
        Image[] images = new Image[count];
        for (int k = 0; k < count; k++) {
            int scale = (k + 1 << 12) / count;
            int scaledWidth = width * scale >> 12;
            int scaledHeight = height * scale >> 12;
            // Keeps every level at least 1 pixel wide and high, so very small frames or a large
            // count still give a valid image.
            if (scaledWidth < 1) {
                scaledWidth = 1;
            }
            if (scaledHeight < 1) {
                scaledHeight = 1;
            }
            // Scales the frame's top-left bound along with the image. It is stored as a byte, so
            // it must stay within -128 to 127.
            offsets[k << 1] = (byte) (bounds[0] * scale >> 12);
            offsets[(k << 1) + 1] = (byte) (bounds[1] * scale >> 12);
            for (int y = 0; y < scaledHeight; y++) {
                for (int x = 0; x < scaledWidth; x++) {
                    // Maps an output pixel back to the source through the centre. Example: width
                    // 20, scaledWidth 10, scale 2048: x=0 gives (-5<<12)/2048 + 10 = 0, and x=9
                    // gives 8 + 10 = 18. The clamps below keep rounding at the edges inside the
                    // source.
                    int srcX = (x - (scaledWidth >> 1) << 12) / scale + (width >> 1);
                    int srcY = (y - (scaledHeight >> 1) << 12) / scale + (height >> 1);
                    if (srcX < 0) {
                        srcX = 0;
                    }
                    if (srcX >= width) {
                        srcX = width - 1;
                    }
                    if (srcY < 0) {
                        srcY = 0;
                    }
                    if (srcY >= height) {
                        srcY = height - 1;
                    }
                    work[x + y * scaledWidth] = pixels[srcX + srcY * width];
                }
            }

            images[k] = Image.createImage(
                    sprite.encodePng(sprite.palettes[sprite.palette], false, sprite.palette, work, scaledWidth, scaledHeight, true, 0),
                    0, Sprite.pngLength);
        }
        frameOffsets[slot] = offsets;
        scaledImages[slot] = images;
    }

    /**
     * Chooses the level index as (length*scale - 1) >> 12, after capping scale at 4096. Example:
     * with 4 levels, a scale of 4096 gives 16383>>12 = 3 and a scale of 1024 gives 4095>>12 = 0.
     * The caller needs a scale above 0, because 0 would give index -1. Returns the index that was
     * drawn.
     */
    static int drawScaledImage(int slot, int scale, int x, int y, int transform) {
        Image[] images;
        int length = (images = scaledImages[slot]).length;
        if (scale > 4096) {
            scale = 4096;
        }
        int index;
        int offset = (index = length * scale - 1 >> 12) << 1;
        byte[] offsets = frameOffsets[slot];
        int drawX = x + offsets[offset];
        int drawY = y + offsets[offset + 1];
        Image image = images[index];
        directGraphics.drawImage(image, drawX, drawY, 0, Sprite.transforms[transform]);
        return index;
    }

    /**
     * Draws nothing when the rectangle lies wholly outside the clip; otherwise it trims each edge
     * to the clip. Example: clip x 0..176 with x=-10 and width 30 becomes x=0 and width 20.
     */
    private static void fillClippedRect(int x, int y, int width, int height) {
        int clipX;
        int clipRight = (clipX = gfx.getClipX()) + gfx.getClipWidth();
        int clipY;
        int clipBottom = (clipY = gfx.getClipY()) + gfx.getClipHeight();
        if (x < clipRight && x + width >= clipX && y < clipBottom && y + height >= clipY) {
            if (x < clipX) {
                int shift = clipX - x;
                x += shift;
                width -= shift;
            }
            if (x + width >= clipRight) {
                width -= x + width - clipRight;
            }
            if (y < clipY) {
                int shift = clipY - y;
                y += shift;
                height -= shift;
            }
            if (y + height >= clipBottom) {
                height -= y + height - clipBottom;
            }
            gfx.fillRect(x, y, width, height);
            return;
        }
    }

    static void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
        Sprite.fillTriangle(gfx, x1, y1, x2, y2, x3, y3);
    }

    /**
     * Minutes are capped at 0 to 99, and seconds and hundredths come from the remainders. Example:
     * 83456 ms gives 1 minute, 23 seconds and 45 hundredths, drawn as "01:23.45".
     */
    private static void drawTimer(int millis, int unused, int x, int y, int align, boolean drawBox, int colour) {
        int minutes = Math.min(Math.max(millis / 60000, 0), 99);

        int seconds = millis % 60000 / 1000;

        int hundredths = millis % 1000 / 10;
        // the text "mm:ss.hh" is built backwards from the end of the buffer
        int pos = charBuffer.length - 1;
        // 48, 46 and 58 are the ASCII codes of '0', '.' and ':'.
        charBuffer[pos] = (char) (hundredths % 10 + 48);
        --pos;
        charBuffer[pos] = (char) (hundredths / 10 + 48);
        --pos;
        charBuffer[pos] = 46;
        --pos;
        charBuffer[pos] = (char) (seconds % 10 + 48);
        --pos;
        charBuffer[pos] = (char) (seconds / 10 + 48);
        --pos;
        charBuffer[pos] = 58;
        --pos;
        charBuffer[pos] = (char) (minutes % 10 + 48);
        --pos;
        charBuffer[pos] = (char) (minutes / 10 + 48);
        --pos;
        // The smaller font is used only for the timer and is set back to -1 once the text is
        // drawn.
        Sprite.fontSize = 6;

        if (drawBox) {
            gfx.setColor(colour);
            int boxX = x;
            int boxY = y;
            // The backing box is a fixed 42 pixels wide and one line high. It is moved to match
            // the anchor bits, Graphics.RIGHT (8) or HCENTER (1) across and BOTTOM (32) or VCENTER
            // (2) down, so that it sits under the anchored text.
            if ((align & 8) != 0) {
                boxX -= 42;
            } else if ((align & 1) != 0) {
                boxX -= 21;
            }

            if ((align & 32) != 0) {
                boxY -= Sprite.lineHeight;
            } else if ((align & 2) != 0) {
                boxY -= Sprite.lineHeight >> 1;
            }

            fillClippedRect(boxX, boxY, 42, Sprite.lineHeight);
        }

        drawText(new String(charBuffer, pos + 1, charBuffer.length - pos - 1), x, y, align);
        Sprite.fontSize = -1;
    }

    /**
     * Returns whatever Sprite.lastTextWidth holds after the label is drawn.
     */
    private static int drawNumberAt(int number, int textId, int decimalAt, int x, int y, int align) {
        drawText(formatNumber(number, textId, decimalAt), x, y, align);
        return Sprite.lastTextWidth;
    }

    /**
     * Writes from the end of the buffer: the optional text from Assets, a space, then the digits,
     * then a minus sign. Example: 12345 with decimalAt 2 gives "123.45". For text ids 65 and 60 a
     * space is added after every third digit, so 1234567 becomes "1 234 567" followed by the text.
     * A decimalAt of 0 or below never adds a point.
     */
    private static String formatNumber(int number, int textId, int decimalAt) {
        int count = 0;
        int negative = number < 0 ? 1 : 0;
        int abs = Math.abs(number);
        int pos = charBuffer.length - 1;
        if (textId >= 0) {
            char[] textChars;
            int length = (textChars = Assets.getText(textId).toCharArray()).length;
            int start = pos - length;

            // The text goes at the very end, with one space written just before it, and the digits
            // start to the left of that space.
            System.arraycopy(textChars, 0, charBuffer, start + 1, length);
            pos = start - 1;
            charBuffer[start] = 32;
        }

        do {
            ++count;
            charBuffer[pos] = (char) (abs % 10 + 48);
            --pos;
            abs /= 10;
            if (decimalAt == count) {
                charBuffer[pos] = '.';
                --pos;
            }

            // thousands separator for these units
            if ((textId == 65 || textId == 60) && count % 3 == 0) {
                charBuffer[pos] = 32;
                --pos;
            }
        } while (pos >= 0 && abs > 0);

        if (negative != 0) {
            charBuffer[pos] = '-';
            --pos;
        }

        return new String(charBuffer, pos + 1, charBuffer.length - pos - 1);
    }

    /**
     * Moves through the text in two modes. In word mode it collects letters until a space, then
     * measures the word with measureSpan. In space mode it adds 4 pixels for each space. It
     * returns the last word break once the width reaches maxWidth. At a newline or the end of the
     * text, it returns the position after the newline if the last word fits. If the first word
     * does not fit, it returns start.
     */
    private static int findLineBreak(String text, int unused, int start, int maxWidth) {
        int index = start;
        int length = text.length();
        int wordMode = 1;
        int width = 0;
        int lineBreak = index;
        int wordStart = index;
        while (width < maxWidth) {
            if (index != length && text.charAt(index) != '\n') {
                if (wordMode != 0) {
                    if (text.charAt(index) == ' ') {
                        fontSprite[0].measureSpan(text, wordStart, index);
                        if ((width += Sprite.lastTextWidth) >= maxWidth) {
                            return lineBreak;
                        }

                        lineBreak = index;
                        wordMode = 0;
                    } else {
                        ++index;
                    }
                } else if (text.charAt(index) == ' ') {
                    width += 4;
                    ++index;
                } else {
                    wordStart = index;
                    wordMode = 1;
                }
            } else {
                if (wordMode != 0) {
                    fontSprite[0].measureSpan(text, wordStart, index);
                    width += Sprite.lastTextWidth;
                }

                if (width < maxWidth) {
                    return index + (index >= length ? 0 : 1);
                }

                return lineBreak;
            }
        }

        return lineBreak;
    }

    /**
     * Measures the unchanged original text and writes the line breaks into a copy, so positions in
     * both stay the same. When findLineBreak makes no progress, the rest of the text is left as
     * one line, which also ends the loop.
     */
    private static String wrapText(String text, int unused, int maxWidth) {
        int length = text.length();
        StringBuffer buffer;
        (buffer = new StringBuffer()).append(text);
        int pos = 0;

        while (pos != length) {
            int lineEnd;
            if ((lineEnd = findLineBreak(text, 0, pos, maxWidth)) == pos) {
                lineEnd = length;
            }

            // The character at the break, normally the space after a word, is replaced with '\n',
            // unless a newline already ends the line.
            if (lineEnd != length && text.charAt(lineEnd - 1) != '\n') {
                buffer.setCharAt(lineEnd, '\n');
            }

            pos = lineEnd;
        }

        return buffer.toString();
    }

    private static void drawStringById(int id, int x, int y, int align) {
        drawText(Assets.getText(id), x, y, align);
    }

    private static void drawText(String text, int x, int y, int align) {
        fontSprite[0].drawString(gfx, text, x, y, align);
    }

    private static void drawTextLines(String text, int x, int y, int align) {
        fontSprite[0].drawLines(gfx, text, x, y, align);
    }

    /**
     * Clears progress to its starting values. unlockedCars, ownedCars, every ownedPartMasks cell and
     * every seenPartMasks entry start at 1, not 0.
     */
    private static void resetProgress() {
        creditsShown = false;
        playerName = null;
        metricUnits = false;
        for (int i = 0; i < raceChoices.length; i++) {
            raceChoices[i] = 0;
        }
        for (int i = 0; i < seenEventMask.length; i++) {
            seenEventMask[i] = 0;
        }
        seenCarMask = 0;
        totalScore = 0;
        money = 0;
        xp = 0;
        playerLevel = 0;
        unlockedCars = 1;
        playerRank = 0;
        for (int i = 0; i < equipLevels.length; i++) {
            for (int j = 0; j < equipLevels[i].length; j++) {
                equipLevels[i][j] = 0;
            }
        }
        for (int i = 0; i < ownedPartMasks.length; i++) {
            for (int j = 0; j < ownedPartMasks[i].length; j++) {
                ownedPartMasks[i][j] = 1;
            }
        }
        for (int i = 0; i < seenPartMasks.length; i++) {
            seenPartMasks[i] = 1;
        }
        ownedCars = 1;
        for (int i = 0; i < bestScores.length; i++) {
            bestScores[i] = 0;
        }
        for (int i = 0; i < bestTiers.length; i++) {
            bestTiers[i] = 0;
        }
    }

    /*
     * Keeps the game's shared state and rules in static fields. It saves and loads progress in a
     * record store, turns sprite contacts into scoring events, reads vehicle stats from a packed
     * resource, and builds sprite layers. Contacts flow from reactToSprite to an event id, then
     * through applyEvent into awardPoints, which changes speed, boostCharge, bonus and raceStats and sets
     * dirtyFlags bits. applyEvent then clamps the results and runs a combo timer. syncRecordStore
     * reads and writes arrays it never allocates, so raceChoices, seenEventMask, seenPartMasks, equipLevels,
     * ownedPartMasks, bestScores and bestTiers must exist before it is called.
     */

    // Saves (save == true) or loads the game state in the "ASP4" record store.
    // The 317-byte record starts with the format marker 27.
    private static boolean syncRecordStore(boolean save) {
        RecordStore store = null;
        RecordEnumeration enumeration = null;

        boolean loaded;
        try {
            byte[] data = new byte[317];
            // Opening with true creates the store when absent, so the first save can fall through
            // to addRecord.
            enumeration = ((store = RecordStore.openRecordStore("ASP4", true)).enumerateRecords(null, null, false));
            if (save) {
                data[0] = 27;
                data[1] = (byte) language;
                data[2] = (byte) (creditsShown ? 1 : 0);
                if (creditsShown) {
                    byte[] nameBytes = playerName.getBytes();

                    // The name takes exactly 7 bytes at offsets 3..9, truncated or zero-padded;
                    // when creditsShown is false these bytes stay zero.
                    for (int i = 0; i < 7; ++i) {
                        if (i < nameBytes.length) {
                            data[i + 3] = nameBytes[i];
                        } else {
                            data[i + 3] = 0;
                        }
                    }
                }

                data[10] = (byte) (metricUnits ? 1 : 0);
                data[11] = (byte) musicSetting;
                data[12] = (byte) (extraItemNew ? 1 : 0);
                System.arraycopy(raceChoices, 0, data, 13, 4);
                System.arraycopy(seenEventMask, 0, data, 17, trackCount);
                // Ints are written big-endian; seenCarMask keeps only its low 16 bits.
                data[20] = (byte) (seenCarMask >>> 8);
                data[21] = (byte) seenCarMask;

                int i;
                for (i = 0; i < 8; ++i) {
                    data[22 + (i << 1)] = (byte) (seenPartMasks[i] >>> 8);
                    data[22 + (i << 1) + 1] = (byte) seenPartMasks[i];
                }

                data[38] = (byte) (totalScore >> 24);
                data[39] = (byte) (totalScore >>> 16);
                data[40] = (byte) (totalScore >>> 8);
                data[41] = (byte) totalScore;
                data[42] = (byte) (money >> 24);
                data[43] = (byte) (money >>> 16);
                data[44] = (byte) (money >>> 8);
                data[45] = (byte) money;
                data[46] = (byte) (xp >> 24);
                data[47] = (byte) (xp >>> 16);
                data[48] = (byte) (xp >>> 8);
                data[49] = (byte) xp;
                data[50] = playerLevel;
                data[51] = unlockedCars;
                data[52] = ownedCars;

                // equipLevels rows go to 53..84 and ownedPartMasks rows to 85..116, each row at 8 * i
                // from its base.
                for (i = 0; i < carCount; ++i) {
                    System.arraycopy(equipLevels[i], 0, data, 53 + (i << 3), 8);
                    System.arraycopy(ownedPartMasks[i], 0, data, 85 + (i << 3), 8);
                }

                // 18 scores at 4 bytes each fill 117..188, so bestTiers starts right after at 189
                // and ends at 206; the rest of the 317 bytes stays zero.
                for (i = 0; i < trackCount * 6; ++i) {
                    data[117 + (i << 2)] = (byte) (bestScores[i] >> 24);
                    data[117 + (i << 2) + 1] = (byte) (bestScores[i] >>> 16);
                    data[117 + (i << 2) + 2] = (byte) (bestScores[i] >>> 8);
                    data[117 + (i << 2) + 3] = (byte) bestScores[i];
                }

                System.arraycopy(bestTiers, 0, data, 189, trackCount * 6);
                // Only the first record is kept: an existing one is overwritten, otherwise a new
                // one is added.
                if (enumeration.hasNextElement()) {
                    store.setRecord(enumeration.nextRecordId(), data, 0, data.length);
                    return true;
                }

                store.addRecord(data, 0, data.length);
                return true;
            }

            byte[] record;
            readRecord:
            {
                try {
                    // With an empty store nextRecordId throws InvalidRecordIDException, which
                    // resets the enumeration and makes the load return false.
                    record = store.getRecord(enumeration.nextRecordId());
                    break readRecord;
                } catch (InvalidRecordIDException e) {
                    enumeration.reset();
                }

                return false;
            }

            // a record with another format marker is left untouched and nothing is loaded
            if (record[0] != 27) {
                return false;
            }

            language = record[1];
            // Assigns creditsShown and tests it together; the name is read only when the flag byte
            // is 1, and trim drops the zero padding.
            if (creditsShown = record[2] == 1) {
                playerName = (new String(record, 3, 7, "ISO-8859-1")).trim();
            }

            metricUnits = record[10] != 0;
            musicSetting = record[11];
            extraItemNew = record[12] != 0;
            System.arraycopy(record, 13, raceChoices, 0, 4);
            System.arraycopy(record, 17, seenEventMask, 0, trackCount);
            // The cast to short sign-extends, so a saved value with the top bit set comes back
            // negative.
            seenCarMask = (short) ((record[20] & 255) << 8 | record[21] & 255);

            int i;
            for (i = 0; i < 8; ++i) {
                seenPartMasks[i] = (short) ((record[22 + (i << 1)] & 255) << 8 | record[22 + (i << 1) + 1] & 255);
            }

            // The & 255 masks stop the sign extension of negative bytes from corrupting higher
            // bits when the four bytes are combined.
            totalScore = (record[38] & 255) << 24 | (record[39] & 255) << 16 | (record[40] & 255) << 8 | record[41] & 255;
            money = (record[42] & 255) << 24 | (record[43] & 255) << 16 | (record[44] & 255) << 8 | record[45] & 255;
            xp = (record[46] & 255) << 24 | (record[47] & 255) << 16 | (record[48] & 255) << 8 | record[49] & 255;
            playerLevel = record[50];
            unlockedCars = record[51];
            ownedCars = record[52];

            for (i = 0; i < carCount; ++i) {
                for (int j = 0; j < 8; ++j) {
                    equipLevels[i][j] = record[53 + (i << 3) + j];
                    ownedPartMasks[i][j] = record[85 + (i << 3) + j];
                }
            }

            for (i = 0; i < trackCount * 6; ++i) {
                bestScores[i] = (record[117 + (i << 2)] & 255) << 24 | (record[117 + (i << 2) + 1] & 255) << 16 | (record[117 + (i << 2) + 2] & 255) << 8 | record[117 + (i << 2) + 3] & 255;
            }

            System.arraycopy(record, 189, bestTiers, 0, trackCount * 6);
            loaded = true;
        } catch (Exception e) {
            return false;
        } finally {
            // The enumeration and store are released on every path, including the early returns
            // inside the try.
            if (enumeration != null) {
                enumeration.destroy();
            }

            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (Exception e) {
                }
            }

        }

        return loaded;
    }

    static void initRound() {
        // crashPaused keeps this setup to once per round; it only runs again after other code clears
        // crashPaused.
        if (!crashPaused) {
            camX = player.lateralPos;
            crashPaused = true;
            crashPauseTime = 0;
            RacerKart.hideRival();
            player.phase = 1;
            currentScene = 48;
            // Bonus is halved, and dialogIndex keeps the removed part; for example 7 leaves bonus
            // 3 and dialogIndex 4, while 0 gives dialogIndex 0.
            dialogIndex = bonus;
            if (bonus > 0) {
                bonus >>= 1;
            }

            dialogIndex -= bonus;
        }
    }

    /**
     * Always raises speed and boostCharge. With gameMode 4 and spend true, the points are taken from
     * bonus (floored at 0) and from raceStats[amountCounter]; otherwise both gain them. A negative
     * counter index skips that counter.
     */
    private static void awardPoints(boolean spend, int scoreIndex, int speedGain, int distanceGain, int amountCounter, int hitCounter) {
        int points = valueSteps[scoreIndex];
        speed += speedGain;
        boostCharge += distanceGain;
        dirtyFlags |= 524288;
        // Bit 4 is set only while gameMode is 0 or 1.
        if (gameMode == 0 || gameMode == 1) {
            dirtyFlags |= 4;
        }

        if (gameMode == 4 && spend) {
            if ((bonus -= points) < 0) {
                bonus = 0;
            }

            dirtyFlags |= 64;
            if (amountCounter >= 0) {
                raceStats[amountCounter] -= points;
            }

            if (hitCounter >= 0) {
                ++raceStats[hitCounter];
            }

        } else {
            bonus += points;
            dirtyFlags |= 64;
            if (amountCounter >= 0) {
                raceStats[amountCounter] += points;
            }

            if (hitCounter >= 0) {
                ++raceStats[hitCounter];
            }

        }
    }

    static void applyEvent(int eventId) {
        // Ids 9 and 15, and any id above 20, change no values here but still go through the clamps
        // and combo check below.
        switch (eventId) {
            case 0:
                awardPoints(false, 2, 2, 10, 5, 6);
                break;
            case 1:
                awardPoints(false, 3, 3, 20, 7, 8);
                break;
            case 2:
                awardPoints(true, 1, 2, 25, 14, -1);
                break;
            case 3:
                // Event 3 only scores while player.speed is above this threshold.
                if (player.speed > 227555) {
                    awardPoints(false, 3, 3, 512, 11, 12);
                }
                break;
            case 4:
                awardPoints(false, 1, 2, 256, 9, 10);
                break;
            case 5:
                if (gameMode != 4 && player.speed > 170666) {
                    // ratio in 1/4096 steps between the two speed thresholds
                    int ratio = player.speed >= 341333 ? 4096 : (player.speed - 170666 << 12) / 170667;
                    // Example: player.speed 256000 gives ratio (85334 << 12) / 170667 = 2048, so
                    // the level index is 4 + 3 = 7, the speed gain is 2 + 4 = 6 and the boostCharge
                    // gain is 512 + 256 = 768; at ratio 4096 these reach 10, 10 and 1024.
                    currentLevelIndex = 4 + (Math.min(Math.max(ratio, 0), 4096) * 6 >> 12);
                    awardPoints(true, currentLevelIndex, 2 + (Math.min(Math.max(ratio, 0), 4096) << 3 >> 12), 512 + (Math.min(Math.max(ratio, 0), 4096) << 9 >> 12), 14, -1);
                    fresh = true;
                    lateralVel = 0;
                    setScene(47);
                }
                break;
            case 6:
                awardPoints(true, 4, 2, 85, 3, 4);
                break;
            case 7:
            case 12:
                awardPoints(true, 3, 5, 51, 3, 4);
                break;
            case 8:
            case 10:
            case 14:
                awardPoints(eventId != 14, 5, 5, 256, 3, 4);
                break;
            case 11:
                awardPoints(true, 5, 5, 256, 3, 4);
                break;
            case 13:
                awardPoints(true, 5, 5, 256, 3, 4);
                break;
            case 16:
            case 20:
                awardPoints(false, 8, 15, 1536, 1, 2);
                break;
            case 17:
                awardPoints(true, 9, 20, 2048, 1, 2);
                break;
            case 18:
                awardPoints(false, 9, 20, 1536, 1, 2);
                break;
            case 19:
                awardPoints(true, 8, 15, 768, 1, 2);
        }

        // Clamping after the switch bounds every event, so speed never leaves this method above
        // 250 and boostCharge never above progressMax.
        if (speed > 250) {
            speed = 250;
        }

        if (boostCharge > progressMax) {
            boostCharge = progressMax;
        }

        // Outside the window (comboTimer at most 12000) any event restarts the combo; inside it,
        // only an id whose eventId + 20 beats messageTextId does. For example, after event 7
        // (messageTextId 27), event 5 is ignored while comboTimer is still 14000.
        if (comboTimer <= 12000 || eventId + 20 > messageTextId) {
            // Events 0 to 2 never restart a combo that is still counting down inside the 1..12000
            // range.
            if (eventId <= 2 && comboTimer > 0 && comboTimer <= 12000) {
                return;
            }

            dirtyFlags |= 1;
            if (comboTimer > 0) {
                dirtyFlags |= 128;
            }

            messageTextId = eventId + 20;
            comboTimer = 16000;
        }

    }

    static void startSlowMotion() {
        slowMotionTime = 12000;
        slowMotion = true;
    }

    static void reactToSprite(RacerKart sprite, int side) {
        // Side 0 maps to events 16 to 20. Other sides map by sprite kind: 2 to 7 or 12, 1 to 8,
        // 10, 13 or 14, and 3 to 11.
        if (side == 0) {
            if (gameMode == 4) {
                if (sprite.kind == 3) {
                    applyEvent(17);
                } else if (sprite.slot == 0) {
                    applyEvent(20);
                } else {
                    applyEvent(19);
                }

            } else {
                // With gameMode 1, kind-1 sprites of slot 0..2 add 2 to bonusMeter, other kind-1
                // slots and kind-3 sprites add 1, and other kinds add nothing; bit 256 is set
                // in every case.
                if (gameMode == 1) {
                    if (sprite.kind != 3) {
                        if (sprite.kind == 1) {
                            int variant;
                            if ((variant = sprite.slot) >= 0 && variant <= 2) {
                                bonusMeter = (byte) (bonusMeter + 2);
                            } else {
                                ++bonusMeter;
                            }
                        }
                    } else {
                        ++bonusMeter;
                    }

                    dirtyFlags |= 256;
                }

                if (sprite.kind == 3) {
                    applyEvent(17);
                } else if (sprite.kind == 1) {
                    applyEvent(16);
                }

            }
        } else if (sprite.kind == 2) {
            if (gameMode == 4) {
                applyEvent(12);
            } else {
                applyEvent(7);
            }

        } else if (sprite.kind == 1) {
            if (gameMode == 4) {
                if (sprite.slot == 0) {
                    applyEvent(14);
                } else {
                    applyEvent(13);
                }

            } else if (side == 3) {
                applyEvent(8);
            } else {
                applyEvent(10);
            }

        } else if (sprite.kind == 3) {
            applyEvent(11);
        }
    }

    // Reads entry "index" of resource "/12" into the given sprite; returns the first value read, or -1.
    private static int loadCarStats(int index, RacerKart car) {
        // If a read fails, the exception is swallowed and the caller gets whatever result was
        // already read, with car only partly filled.
        int result = -1;

        try {
            Assets.open("/12");
            Assets.seek(index);
            // The reads that follow must keep exactly the resource's byte order, because every
            // field is taken from the stream one after another.
            car.placeAt(0, 0, 0, 0);
            Assets.skip(1);
            result = Assets.readByte();
            car.grounded = Assets.readByte() != 0;
            car.drag = Assets.readShort() << 12;
            car.profile = Assets.decode(Assets.readShort());

            int k;
            int n;
            // stored speeds are scaled by 10/36 into 12-bit fixed point
            for (k = 0; k < 4; ++k) {
                // For example a stored 36 becomes (36 << 12) * 10 / 36 = 40960, which is 10 in
                // 12-bit fixed point.
                car.speedTargets[k] = (Assets.readShort() << 12) * 10 / 36;
            }

            n = Assets.readByte();
            // gearSpeeds has one more slot than the stored count, with a fixed 0 in front of the n
            // read values.
            car.gearSpeeds = new int[n + 1];
            car.gearSpeeds[0] = 0;

            for (k = 0; k < n; ++k) {
                car.gearSpeeds[k + 1] = (Assets.readShort() << 12) * 10 / 36;
            }

            car.dims = new short[9];
            // The first two stats are stored byte * 40; for example 5 becomes 200.
            car.dims[0] = (short) ((Assets.readByte() * 10) << 2);

            car.dims[1] = (short) ((Assets.readByte() * 10) << 2);

            car.dims[2] = (short) (Assets.readByte() * 100);
            // The car's grip is dims[2]; load step 21 scales it by the fitted parts.
            car.grip = car.dims[2];

            car.dims[3] = (short) Assets.readByte();
            car.dims[4] = (short) (Assets.readByte() * 10);
            car.dims[5] = (short) (Assets.readByte() * 10);

            car.dims[6] = (short) Assets.readByte();
            car.dims[7] = (short) Assets.readByte();
            car.dims[8] = (short) Assets.readByte();
            n = Assets.readByte();
            // The frame tables are static and shared by all RacerKart objects, so they are filled
            // only for a kind-0 car. Other cars skip the same n * 12 bytes (6 start and 6 end
            // bytes per frame) to stay in step with the stream.
            if (car.kind == 0) {
                RacerKart.frameCount = n;
                RacerKart.frameStart = new byte[n * 6];
                RacerKart.frameEnd = new byte[RacerKart.frameCount * 6];
                RacerKart.frameTiles = new byte[RacerKart.frameCount * 6];
                RacerKart.frameFlags = new byte[RacerKart.frameCount * 6];

                for (k = 0; k < RacerKart.frameCount; ++k) {
                    Assets.read(RacerKart.frameStart, k * 6, 6);
                    Assets.read(RacerKart.frameEnd, k * 6, 6);
                }

                // Only tiles and flags of the first two frames (entries 0..11) are set. In the
                // grounded case only entries 0..5 get tile 13, and the flags stay zero.
                if (car.grounded) {
                    for (k = 0; k < 6; ++k) {
                        RacerKart.frameTiles[k] = 13;
                    }
                } else {
                    RacerKart.frameTiles[0] = 13;
                    RacerKart.frameFlags[0] = 0;
                    RacerKart.frameTiles[6] = 13;
                    RacerKart.frameFlags[6] = 0;
                    RacerKart.frameTiles[1] = 13;
                    RacerKart.frameFlags[1] = 0;
                    RacerKart.frameTiles[7] = 13;
                    RacerKart.frameFlags[7] = 0;
                    RacerKart.frameTiles[2] = 13;
                    RacerKart.frameFlags[2] = 1;
                    RacerKart.frameTiles[8] = 13;
                    RacerKart.frameFlags[8] = 0;
                    RacerKart.frameTiles[3] = 13;
                    RacerKart.frameFlags[3] = 1;
                    RacerKart.frameTiles[9] = 13;
                    RacerKart.frameFlags[9] = 1;
                    RacerKart.frameTiles[4] = 13;
                    RacerKart.frameFlags[4] = 1;
                    RacerKart.frameTiles[10] = 13;
                    RacerKart.frameFlags[10] = 1;
                    RacerKart.frameTiles[5] = 15;
                    RacerKart.frameFlags[5] = 0;
                    RacerKart.frameTiles[11] = 13;
                    RacerKart.frameFlags[11] = 0;
                }
            } else {
                Assets.skip(n * 6 << 1);
            }

            Assets.skip(4);
            car.colorCount = (byte) Assets.readByte();
        } catch (Exception e) {
        }

        return result;
    }

    private static void initFont() {
        // Only fontSprite[0] is built here, with glyph map and font metrics taken from row 0 of their
        // tables.
        fontSprite[0] = new Sprite();
        fontSprite[0].load(Assets.getEntry(0), 0);
        fontSprite[0].glyphMap = glyphTable[0];
        fontSprite[0].fontMetrics = fontMetricsTable[0];
    }

    private static void prepareObjectSprites(boolean build) {
        int i;
        for (i = 0; i < objectSprites.length; ++i) {
            if (objectSprites[i] != null) {
                short spriteId = objectSprites[i][0];
                short frame = objectSprites[i][1];
                // With build true, entry i becomes a scaled sprite in slot i + 6, at scale 2 for
                // sprite id 6 and 3 otherwise. With build false, the ids of the entry and its
                // alternate are marked in spritesNeeded.
                if (build) {
                    int scale = 3;
                    if (spriteId == 6) {
                        scale = 2;
                    }

                    createScaledSprite(i + 6, spriteId, frame, scale);
                } else {
                    spritesNeeded[spriteId] = true;
                }

                short altId;
                if (objectEffects[i] != null && (altId = objectEffects[i][0]) >= 0 && !build) {
                    spritesNeeded[altId] = true;
                }
            }
        }

        if (build) {
            // The second pass runs after every scaled sprite exists; it prepares frame 0 of each
            // alternate layer whose data has been loaded.
            for (i = 0; i < objectSprites.length; ++i) {
                Sprite layer;
                if (objectEffects[i] != null && (layer = sprites[objectEffects[i][0]]).data != null) {
                    layer.preparePalette(0, 0, -1, -1);
                    layer.finish();
                }
            }
        }

    }

    // Blends two RGB colours; weight 256 gives "from", 0 gives "to". The result is opaque.
    private static int blendColor(int from, int to, int weight) {
        int mask = 16711680;
        int result = -16777216;
        // Weights outside 1..255 return an input unchanged, so those results are not forced
        // opaque.
        if (weight <= 0) {
            return to;
        } else if (weight >= 256) {
            return from;
        } else {
            while (mask > 0) {
                // The red product can wrap to a negative int, but the arithmetic shift only
                // changes bits above 23, which the mask clears. For example, red 0xFF0000 blended
                // with blue 0x0000FF at weight 128 gives 0xFF7F007F.
                result |= (from & mask) * weight + (to & mask) * (256 - weight) >> 8 & mask;
                mask >>= 8;
            }

            return result;
        }
    }

    private static Sprite createLayer(int index, boolean prepare) {
        Sprite layer;
        (layer = new Sprite()).load(Assets.getEntry(index), 0);
        if (prepare) {
            // Preparing every frame and then calling finish makes the layer ready for drawing;
            // with prepare false the caller has to do this later.
            for (int frame = 0; frame < layer.frameCount; ++frame) {
                layer.preparePalette(frame, 0, -1, -1);
            }

            layer.finish();
        }

        return layer;
    }

    private static void cacheLayer(int index, boolean prepare) {
        // Replaces any layer already cached at this index.
        layers[index] = createLayer(index, prepare);
    }

    /*
     * Builds a race step by step before it starts, one numbered step for each call to runLoadStep. The
     * steps record which car and track were played, give out the per-strip buffers, and read the
     * chosen track's record from resource "/2" into the static colour, lane, segment, object, shape
     * and placement tables. Later steps load the background, create the player, rivalKart, ghost and extra
     * cars, load the sprite slots flagged in spritesNeeded, apply upgrades and reset every race
     * counter. All steps talk only through shared static fields, so their order matters: step 11 opens
     * "/8", which step 12 reads from and closes, and step 21 must set progressMax before step 24 derives
     * boostCharge from it.
     */
    /**
    * All race and track state lives in static fields, so the load steps and the rest of the game read
    * and write one shared set of values, and every instance of the canvas sees the same data.
    */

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
                    fontSprite[0].finish();
                    // Sets bit raceChoices[2] in the track group's byte and bit raceChoices[0] in
                    // seenCarMask. For example, track 3 of group 1 sets bit 3 of seenEventMask[1],
                    // giving it the value 8 if nothing else was set; repeated plays leave the bit
                    // unchanged.
                    seenEventMask[raceChoices[1]] |= 1 << raceChoices[2];
                    seenCarMask |= 1 << raceChoices[0];
                    syncRecordStore(true);
                    // Drops the menu image reference just before System.gc so that its memory can
                    // be reclaimed before the track tables are loaded.
                    splashImage = null;
                    // Flags start false on every load; steps 9, 10 and 11 set them and step 12
                    // acts on them.
                    spritesNeeded = new boolean[12];
                    System.gc();
                    Assets.open("/7");
                    Assets.loadText(0, language);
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
                    bandSpriteCounts = new short[8];
                    // Each strip can hold at most ten objects and ten cars; the arrays never grow.
                    bandSprites = new RacerKart[8][10];
                    bandRacerCounts = new short[8];
                    bandRacers = new RacerKart[8][10];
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
                    int trackRecord = trackInfo[raceChoices[1]][0];
                    byte trackIndex = raceChoices[2];
                    int layoutIndex = 0;
                    try {
                        Assets.open("/2");
                        Assets.seek(trackRecord);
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
                        // Stores the value read less 10; a stored byte of 80 gives a backgroundBaseY of
                        // 70.
                        backgroundBaseY = Assets.readByte() - 10;
                        backgroundScrollDivisor = Assets.readByte();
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
                        if ((buildingCount = Assets.readByte()) != 0) {
                            buildingColors = new int[buildingCount];
                            buildingWidths = new short[buildingCount];
                            buildingHeights = new short[buildingCount];
                            for (int i = 0; i < buildingCount; i++) {
                                buildingColors[i] = 0xff000000 | Assets.readByte() << 16 | (Assets.readByte() & 0xff) << 8 | Assets.readByte() & 0xff;
                                buildingWidths[i] = (short) Assets.readShort();
                                buildingHeights[i] = (short) Assets.readShort();
                            }
                        } else {
                            buildingColors = null;
                            buildingWidths = null;
                            buildingHeights = null;
                        }
                        int objectCount;
                        // One fixed-size entry per object type. When the count is zero or less,
                        // the object arrays from an earlier load are left in place.
                        if ((objectCount = Assets.readShort()) > 0) {
                            objectWidths = new int[objectCount];
                            objectHeights = new int[objectCount];
                            objectSprites = new short[objectCount][];
                            objectEffects = new short[objectCount][];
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
                                // otherwise objectSprites[i] stays null. The same applies to the
                                // animation triple below.
                                if (frameSet >= 0 && frame >= 0) {
                                    objectSprites[i] = new short[2];
                                    objectSprites[i][0] = (short) frameSet;
                                    objectSprites[i][1] = (short) frame;
                                }
                                if (animSet >= 0 && animFrame >= 0) {
                                    objectEffects[i] = new short[3];
                                    objectEffects[i][0] = (short) animSet;
                                    objectEffects[i][1] = (short) animFrame;
                                    // The third value of an animation entry starts at zero for
                                    // every object.
                                    objectEffects[i][2] = 0;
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
                                        shapeParts[i][j][0] = partType;
                                        shapeParts[i][j][1] = (short) Assets.readByte();
                                        shapeParts[i][j][2] = (short) Assets.readByte();
                                        shapeParts[i][j][3] = (short) Assets.readByte();
                                    } else if (partType == 1) {
                                        shapeParts[i][j] = new short[5];
                                        shapeParts[i][j][0] = partType;
                                        shapeParts[i][j][1] = (short) Assets.readShort();
                                        shapeParts[i][j][2] = (short) Assets.readShort();
                                        shapeParts[i][j][3] = (short) Assets.readShort();
                                        shapeParts[i][j][4] = (short) Assets.readShort();
                                    } else if (partType == 2) {
                                        shapeParts[i][j] = new short[7];
                                        shapeParts[i][j][0] = partType;
                                        shapeParts[i][j][1] = (short) Assets.readShort();
                                        shapeParts[i][j][2] = (short) Assets.readShort();
                                        shapeParts[i][j][3] = (short) Assets.readShort();
                                        shapeParts[i][j][4] = (short) Assets.readShort();
                                        shapeParts[i][j][5] = (short) Assets.readShort();
                                        shapeParts[i][j][6] = (short) Assets.readShort();
                                    } else if (partType == 3) {
                                        shapeParts[i][j] = new short[5];
                                        shapeParts[i][j][0] = partType;
                                        shapeParts[i][j][1] = (short) Assets.readShort();
                                        shapeParts[i][j][2] = (short) Assets.readShort();
                                        shapeParts[i][j][3] = (short) Assets.readShort();
                                        shapeParts[i][j][4] = (short) Assets.readShort();
                                    }
                                }
                            }
                        }
                        if ((edgeTypeCount = Assets.readShort()) > 0) {
                            edgeTypeWidths = new int[edgeTypeCount];
                            edgeTypeSides = new byte[edgeTypeCount];
                            // Each gradient has exactly two colours, read one after the other.
                            edgeTypeColors = new int[edgeTypeCount][2];
                            for (int i = 0; i < edgeTypeCount; i++) {
                                edgeTypeWidths[i] = Assets.readShort();
                                edgeTypeSides[i] = (byte) Assets.readByte();
                                for (int j = 0; j < 2; j++) {
                                    edgeTypeColors[i][j] = 0xff000000 | Assets.readByte() << 16 | (Assets.readByte() & 0xff) << 8 | Assets.readByte() & 0xff;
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
                        RacerKart.healthBars = new int[opponentCount + 1][];
                        for (int i = 0; i < opponentCount + 1; i++) {
                            RacerKart.healthBars[i] = new int[3];
                        }
                        for (int i = 0; i < opponentCount; i++) {
                            if (i < 3) {
                                // The first three opponents get 30/128 of opponentStrength and the
                                // rest get 20/128. With a opponentStrength of 256 that is 60 and 40. Both
                                // speed columns start equal, and column 2 keeps the opponent's
                                // index.
                                RacerKart.healthBars[i][1] = 30 * opponentStrength >> 7;
                            } else {
                                RacerKart.healthBars[i][1] = 20 * opponentStrength >> 7;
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
                                short objectFrame = objectSprites[object][1];
                                if ((gameMode == 5 || gameMode == 4) && objectFrame != 1 && objectFrame != 2) {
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
                        segmentEdgeFlags = new byte[segmentCount];
                        for (int i = 0; i < segmentCount; i++) {
                            segmentEdgeFlags[i] = (byte) Assets.readByte();
                        }
                        // Both tables have six more slots than there are object types.
                        scaledImages = new Image[objectCount + 6][];
                        frameOffsets = new byte[objectCount + 6][];
                        (zoomDistances = new int[4])[0] = 280;
                        zoomDistances[1] = 280;
                        zoomDistances[2] = 260;
                        zoomDistances[3] = 250;
                        (zoomFocalLengths = new int[4])[0] = 128;
                        zoomFocalLengths[1] = 128;
                        zoomFocalLengths[2] = 120;
                        zoomFocalLengths[3] = 115;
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
                    trackBackdrop = Assets.loadImage(trackParams[0]);
                    Assets.close();
                    break;
                }
            case 8:
                prepareObjectSprites(false);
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
                    // 1, which create the arrays used below. loadCarStats returns the sprite slot for
                    // the chosen car, and that slot is then flagged for loading.
                    player = new RacerKart(0);
                    playerSpriteIndex = loadCarStats(carInfo[raceChoices[0]][0], player);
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
                    spritesNeeded[playerSpriteIndex] = true;
                    aiRacers = new RacerKart[2];
                    for (int i = 0; i < 2; i++) {
                        aiRacers[i] = new RacerKart(4);
                    }
                    (ghost = new RacerKart(1)).copyFrom(player);
                    ghost.dims[5] >>= 1;
                    rivalKart = new RacerKart(3);
                    loadCarStats(4, rivalKart);
                    rivalKart.dims[5] >>= 1;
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
                    int index = spriteLoadIndex;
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
                sprites[1].preparePalette(0, 0, -1, -1);
                sprites[1].finish();
                sprites[0].preparePalette(0, 0, -1, -1);
                sprites[0].finish();
                sprites[11].preparePalette(0, 0, -1, -1);
                sprites[11].preparePalette(1, 0, -1, -1);
                sprites[11].finish();
                sprites[10].preparePalette(0, 0, -1, -1);
                sprites[10].finish();
                hudSprite = sprites[10];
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
                    if ((color = Assets.random(0, player.colorCount)) == equipLevels[raceChoices[0]][0]) {
                        color = (color + 1) % player.colorCount;
                    }
                    Sprite anim = sprites[playerSpriteIndex];
                    sprites[playerSpriteIndex].setPalette(color);
                    anim.preparePalette(color, 0, -1, -1);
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
                    byte color = equipLevels[raceChoices[0]][0];
                    // Switches the player sprite back to the car's chosen colour after step 15
                    // used another one, then loads that set; this step must come after step 15.
                    anim.palette = color;
                    anim.preparePalette(color, 0, -1, -1);
                    anim.finish();
                    break;
                }
            case 19:
                prepareObjectSprites(true);
                break;
            case 20:
                {
                    Sprite anim;
                    (anim = sprites[7]).preparePalette(0, 0, -1, -1);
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
                    // boostCharge, so this step must run first. scaleByWeight is given kind 0 for the
                    // four speedTargets, kind 3 for progressMax and kind 1 for grip, always with the
                    // same upgrade levels.
                    progressMax = 4096;
                    RacerKart car = player;
                    int[] levels = equippedPartWeights;
                    for (int i = 0; i < 4; i++) {
                        car.speedTargets[i] = scaleByWeight(car.speedTargets[i], 0, levels);
                    }
                    progressMax = scaleByWeight(progressMax, 3, levels);
                    // Kind 1 is the 0-60 time, which parts lower; grip is the rate speed rises at,
                    // so it grows by the inverse. For example, a time 10% lower gives 1000 grip 1111.
                    car.grip = car.grip * car.grip / scaleByWeight(car.grip, 1, levels);
                    break;
                }
            case 24:
                // Resets all race state, so it must be the last step that changes the race before
                // play. It relies on the player, rivalKart, ghost and aiRacers created in step 11 and on
                // progressMax from step 21.
                focalLength = 128;
                cameraDistance = 1080;
                cameraAngle = 0;
                raceWon = false;
                raceOver = false;
                for (int i = 0; i < 2; i++) {
                    aiRacers[i].active = false;
                }
                ghost.active = false;
                rivalKart.active = false;
                player.placeAt(0, segmentCount - 1, 1023, 0);
                player.speed = 0;
                RacerKart.gearIndex = 1;
                player.active = true;
                targetSlot = -1;
                cameraHeading = 0;
                pitchBase = 0;
                currentSegment = player.segment;
                // The camera starts 640 units behind the player. With an offset of 1023 that is
                // 383 in the same segment. With an offset of 100 it gives -540, which wraps to 484
                // in the previous segment, and segment 0 wraps to segmentCount - 1.
                cameraProgress = player.segProgress - 640;
                camX = player.lateralPos;
                lateralVel = 0;
                headingTotal = 0;
                climbTotal = 0;
                // The camera starts behind the player, possibly in the previous segment
                if (cameraProgress < 0) {
                    cameraProgress += 1024;
                    if (--currentSegment < 0) {
                        currentSegment += segmentCount;
                    }
                }
                backgroundX = 0;
                horizonY = 60;
                speed = 0;
                spawnInterval = 4000;
                trafficTimer = 4000;
                // The player starts with a quarter of full energy, so 1024 out of 4096; mode 4
                // changes this to full energy below.
                boostCharge = progressMax / 4;
                bonus = 0;
                dialogIndex = 0;
                cutsceneTime = 0;
                crashPaused = false;
                camX = player.lateralPos;
                bonusMeter = 0;
                messageTextId = -1;
                comboTimer = 0;
                RacerKart.resetOpponent();
                // Mode 5 has one rival, mode 3 has none, mode 2 has as many as raceTargets has slots
                // (three), and every other mode has opponentCount.
                if (gameMode == 5) {
                    racePlace = 1;
                } else if (gameMode == 3) {
                    racePlace = 0;
                } else if (gameMode == 2) {
                    racePlace = raceTargets.length;
                } else {
                    racePlace = opponentCount;
                }
                settleTime = 0L;
                lapCount = 3;
                // raceStats is zeroed before the mode changes below, so mode 4's += on raceStats[13]
                // leaves exactly 10000.
                for (int i = 0; i < raceStats.length; i++) {
                    raceStats[i] = 0;
                }
                bonusCount = 0;
                // The default of three laps changes to two in mode 5 (which also sets bonusScore to
                // 80) and to one in mode 3. Mode 4 keeps three laps but starts with 10000 points
                // and full energy.
                if (gameMode == 5) {
                    bonusScore = 80;
                    lapCount = 2;
                } else if (gameMode == 4) {
                    bonus = 10000;
                    raceStats[13] += 10000;
                    boostCharge = progressMax;
                } else if (gameMode == 3) {
                    lapCount = 1;
                }
                fresh = false;
                bannerTimer = 0;
                bannerStep = -1;
                bannerTextId = -1;
                // The 100 by 18 HUD image and its Graphics are made only once and then reused for
                // every later race.
                if (hudBuffer == null) {
                    bannerGfx = (hudBuffer = Image.createImage(100, 18)).getGraphics();
                }
                backgroundY = backgroundBaseY;
                backgroundX = 0;
                RacerKart.clearOverlay();
                slowMotionTime = 0;
                slowMotion = false;
                dirtyFlags = 0;
                // The rank starts at the rival count, so with seven rivals the player starts at
                // rank 7.
                prevPosition = racePlace;
                startRpm = 1024;
                camOffset = 0;
                cameraBlendTimer = 0;
                cameraHeight = 0;
                obstacleHits = 0;
                pointTotal = 0;
                // Recomputes the same speeds as step 3, so each race starts from those values
                // whatever has changed them since.
                for (int i = 0; i < opponentCount; i++) {
                    if (i < 3) {
                        RacerKart.healthBars[i][1] = 30 * opponentStrength >> 7;
                    } else {
                        RacerKart.healthBars[i][1] = 20 * opponentStrength >> 7;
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

    /*
     * Draws and updates a racing game on a fixed 128x128 full-screen canvas, keeping all game state in
     * static fields that every method shares. updateRace advances the player, ghost, rivalKart and
     * AI racers, works out racePlace as a rank or time tier for the current mode in gameMode, and
     * eases the camera values toward the player. drawRaceHud then draws the HUD from that state,
     * repainting only the sections whose bits are set in dirtyFlags; updateRace sets bit 0x10 when the
     * rank changes. releaseResources drops every loaded table, image and racer so the memory can be
     * reclaimed.
     */

	/**
	 * Libera as referências aos recursos do jogo.
	 */
	private static void releaseResources() {
		trackParams = null;

		Assets.stopMusic();
		Assets.stopMusic();
		Assets.freeSound(1);
		Assets.freeSound(-1);
		Assets.freeSound(-1);
		Assets.freeSound(-1);
		Assets.freeSound(-1);
		Assets.freeSound(-1);
		Assets.freeSound(3);
		Assets.freeSound(-1);

		bandSegment = null;
		bandX = null;
		bandDepth = null;
		bandGroundY = null;
		bandDirX = null;
		bandDirDepth = null;
		bandDirY = null;
		bandAngle = null;
		bandScale = null;
		bandClipTop = null;
		bandClipLeft = null;
		bandClipWidth = null;
		bandSpriteCounts = null;
		bandRacerCounts = null;

		if (bandSprites != null)
		{
			for (int i = 0; i < bandSprites.length; i++)
			{
				bandSprites[i] = null;
			}
			bandSprites = null;
		}

		if (bandRacers != null)
		{
			for (int i = 0; i < bandRacers.length; i++)
			{
				bandRacers[i] = null;
			}
			bandRacers = null;
		}

		bandLeft = null;
		bandY = null;
		bandWidth = null;
		trackBackdrop = null;
		curveDelta = null;
		segmentPitch = null;
		segmentLaneFlags = null;
		buildingColors = null;
		buildingWidths = null;
		buildingHeights = null;
		objectWidths = null;
		objectHeights = null;

		if (objectSprites != null)
		{
			for (int i = 0; i < objectSprites.length; i++)
			{
				objectSprites[i] = null;
			}
			objectSprites = null;
		}

		if (objectEffects != null)
		{
			for (int i = 0; i < objectEffects.length; i++)
			{
				objectEffects[i] = null;
			}
			objectEffects = null;
		}

		placementObjects = null;
		placementOffsets = null;
		segmentObjects = null;
		segmentEdgeFlags = null;
		shapePartCounts = null;
		shapeOutlines = null;

		if (shapeParts != null)
		{
			for (int i = 0; i < shapeParts.length; i++)
			{
				if (shapeParts[i] != null)
				{
					for (int j = 0; j < shapeParts[i].length; j++)
					{
						shapeParts[i][j] = null;
					}
					shapeParts[i] = null;
				}
			}
			shapeParts = null;
		}

		zoomDistances = null;
		zoomFocalLengths = null;
		zoomOffsets = null;

		RacerKart.frameData = null;
		RacerKart.frameWidths = null;
		RacerKart.frameHeights = null;
		RacerKart.frameOffsets = null;

		hudSprite = null;

		if (player != null)
		{
			player.release();
			player = null;
		}

		if (rivalKart != null)
		{
			rivalKart.release();
			rivalKart = null;
		}

		if (ghost != null)
		{
			ghost.release();
			ghost = null;
		}

		if (aiRacers != null)
		{
			for (int i = 0; i < aiRacers.length; i++)
			{
				if (aiRacers[i] != null)
				{
					aiRacers[i].release();
					aiRacers[i] = null;
				}
			}
			aiRacers = null;
		}

		if (RacerKart.healthBars != null)
		{
			for (int i = 0; i < RacerKart.healthBars.length; i++)
			{
				RacerKart.healthBars[i] = null;
			}
			RacerKart.healthBars = null;
		}

		if (frameOffsets != null)
		{
			for (int i = 0; i < frameOffsets.length; i++)
			{
				frameOffsets[i] = null;
			}
			frameOffsets = null;
		}

		if (scaledImages != null)
		{
			for (int i = 0; i < scaledImages.length; i++)
			{
				scaledImages[i] = null;
			}
			scaledImages = null;
		}

		hudBuffer = null;
		bannerGfx = null;

		Assets.cleanup();
		for (int i = 0; i < 12; i++)
			sprites[i] = null;

		edgeTypeWidths = null;
		edgeTypeSides = null;
		edgeTypeColors = null;
		RacerKart.pathData = null;
		RacerKart.pathX = null;
		RacerKart.pathY = null;
		RacerKart.pathZ = null;
	}

	/**
	 * Guarda a mensagem se nenhuma estiver pendente ou se a prioridade
	 * for maior ou igual à da atual.
	 *
	 * @param messageId identificador da mensagem
	 * @param priority prioridade
	 */
	static void setMessage(int messageId, int priority)
	{
		// A message is stored when none is pending (pendingMessage <= 0) or when the new priority is at
		// least the stored one. With priority 2 pending, a call with priority 1 is ignored and a
		// call with priority 2 replaces it.
		if (pendingMessage <= 0 || pendingPriority <= priority)
		{
			pendingPriority = priority;
			pendingMessage = messageId;
		}
	}

	/**
	 * Volta a origem do gráfico para 0,0.
	 */
	private static void resetOrigin()
	{
		gfx.translate(0, 0);
	}

	/**
	 * Define o recorte da área entre as barras superior e inferior.
	 */
	static void clipToHud()
	{
		// Covers rows 20 to 116, the area between the 20-pixel top bar and the bottom bar that
		// starts at row 117.
		setClipRect(0, 20, 128, 97);
	}

	/**
	 * Define a região de recorte enquanto a cena atual é anterior à 47.
	 *
	 * @param x      x inicial
	 * @param y      y inicial
	 * @param width  largura disponível
	 * @param height altura disponível
	 */
	private static void setClipRect(int x, int y, int width, int height)
	{
		// From scene 47 on, the clip is left as it was.
		if (currentScene < 47)
		{
			gfx.setClip(x, y, width, height);
		}
	}

	/**
	 * Desenha o pequeno triângulo vermelho da barra inferior.
	 */
	private static void drawWarningIcon()
	{
		int color = 0xFF0000;
		int size = 8;
		gfx.setColor(color);
		// Each pass draws two lines that meet at the tip (6,126), one from x=2+i and one from
		// x=10-i on row 122. Across i=0..8 they fill a downward-pointing triangle.
		for (int i = 0; i <= size; i++)
		{
			gfx.drawLine(2 + i, 122, 6, 126);
			gfx.drawLine(10 - i, 122, 6, 126);
		}
	}

	/**
	 * Desenha o HUD da partida.
	 */
	private static void drawRaceHud() {
	    gfx.setClip(0, 0, 128, 128);
	    resetOrigin();

	    // Alterna a cada quadro qual parte do HUD pode ser redesenhada
	    int hudMask = 1 << (frameCounter % 6);

	    setClipRect(0, 0, 128, 128);
	    gfx.setColor(baseColor);
	    fillClippedRect(0, 117, 128, 1);

	    if (sceneEntered) {
	        hudMask |= 0x40;
	        gfx.setColor(colorTop);
	        fillClippedRect(0, 0, 128, 20);
	        gfx.setColor(baseColor);
	        fillClippedRect(0, 117, 128, 11);
	        drawWarningIcon();

	        {
	            if (gameMode != 3 && gameMode != 2) {
	                hudSprite.drawFrame(gfx, 25, 16, 11, 0);
	            }
	            hudSprite.drawFrame(gfx, 24, (gameMode == 3 || gameMode == 2) ? 1 : 31, 2, 0);
	            hudSprite.drawFrame(gfx, lapCount + 15, (gameMode == 3 || gameMode == 2) ? 12 : 42, 11, 0);

	            // Desenha o sprite 11
	            if (gameMode == 0 || gameMode == 1) {
	                sprites[11].setPalette(0);
	                sprites[11].drawFrame(gfx, 0, 70, 10, 0);
	            }

	            drawStringById((metricUnits) ? 61 : 62, 102, 119, Graphics.TOP | Graphics.LEFT);

	            // Marca as partes do HUD a redesenhar
	            dirtyFlags = 0x501F8;
	            if (gameMode == 1) {
	                dirtyFlags |= 0x20;
	            }
	            if (gameMode == 0 || gameMode == 1) {
	                dirtyFlags |= 0x04;
	            }
	        }
	    }

	    if (gameMode == 3) {
	        drawTimer(raceStats[21], 0, 66, 1, 24, true, colorTop);
	        fontSprite[0].setPalette(3);
	        // Tier 3 and above ("beyond every limit") shows the last limit, raceTargets[2], and text
	        // id 66.
	        int idx = (racePlace < raceTargets.length) ? racePlace : 2;
	        drawTimer(raceTargets[idx], 0, 66, 11, 24, true, colorTop);
	        int posX = 66 + fontSprite[0].fontMetrics[3];
	        gfx.setColor(colorTop);
	        fillClippedRect(posX, 11, 128 - posX, fontSprite[0].fontMetrics[2]);
	        drawStringById(64 + idx, posX, 11, Graphics.TOP | Graphics.LEFT);
	        fontSprite[0].setPalette(0);
	    }

	    if (gameMode == 2) {
	        drawTimer((raceStats[20] + bonusCount), 0, 66, 1, 24, true, colorTop);
	        fontSprite[0].setPalette(3);
	        // With three limits this gives idx = 3 - racePlace, clamped to 0..2. Tiers 0 and 1
	        // show raceTargets[2], tier 2 shows raceTargets[1], and tier 3 or higher shows raceTargets[0].
	        // The label id is 66 - idx.
	        int idx = (raceTargets.length - 1 - racePlace) + 1;
	        if (racePlace >= raceTargets.length) {
	            idx = 0;
	        } else if (idx >= raceTargets.length - 1) {
	            idx = raceTargets.length - 1;
	        }
	        drawTimer(raceTargets[idx], 0, 66, 11, 24, true, colorTop);
	        int posX = 66 + fontSprite[0].fontMetrics[3];
	        gfx.setColor(colorTop);
	        fillClippedRect(posX, 11, 128 - posX, fontSprite[0].fontMetrics[2]);
	        drawStringById(66 - idx, posX, 11, Graphics.TOP | Graphics.LEFT);
	        fontSprite[0].setPalette(0);
	    }

	    if (dirtyFlags != 0) {
	        gfx.setColor(colorTop);

	        if ((hudMask & 0x42) != 0) {
	            if ((dirtyFlags & 0x02) != 0) {
	                sprites[11].setPalette(0);
	                sprites[11].drawFrame(gfx, 0, 70, 10, 0);
	                dirtyFlags &= ~0x02;
	            }
	            if ((dirtyFlags & 0x04) != 0) {
	                // Scales the bar width to speed out of 250. A frame 40 pixels wide at speed
	                // 125 gives w = 20, so the clip shows the bar in palette 1 over its left 20
	                // pixels.
	                int frameWidth = sprites[11].getFrameWidth(0);
	                int w = (speed * frameWidth) / 250;
	                if (w > 0) {
	                    gfx.setClip(70, 0, w, 20);
	                    sprites[11].setPalette(1);
	                    sprites[11].drawFrame(gfx, 0, 70, 10, 0);
	                    gfx.setClip(0, 0, 128, 128);
	                }
	                dirtyFlags &= ~0x04;
	            }
	        }

	        if ((dirtyFlags & 0x08) != 0 && (hudMask & 0x44) != 0) {
	            int posX = (gameMode == 3 || gameMode == 2) ? 1 : 31;
	            fillClippedRect(posX, 11, 6, 7);
	            // The lap is clamped to the range 1..lapCount, so the frame drawn is 15 plus that
	            // value. Lap 0 draws frame 16, the same as lap 1.
	            hudSprite.drawFrame(gfx, (16 + Math.min(Math.max(player.lap, 1), lapCount)) - 1, posX, 11, 0);
	            dirtyFlags &= ~0x08;
	        }

	        if (gameMode != 2 && gameMode != 3 && (dirtyFlags & 0x10) != 0 && (hudMask & 0x48) != 0) {
	            int opponentsLeft = 0;
	            fillClippedRect(1, 3, 14, 15);
	            if (gameMode == 1) {
	                // In mode 1 the number shown is opponentCount minus the racers whose
	                // healthBars[i][0] is positive. For example, 6 racers with 2 positive entries
	                // draws frame 10.
	                for (int i = 0; i < opponentCount; i++) {
	                    if (RacerKart.healthBars[i][0] > 0) {
	                        opponentsLeft++;
	                    }
	                }
	                hudSprite.drawFrame(gfx, (6 + opponentCount) - opponentsLeft, 1, 3, 0);
	            } else {
	                hudSprite.drawFrame(gfx, 7 + racePlace, 1, 3, 0);
	            }
	            dirtyFlags &= ~0x10;
	        }

	        if (gameMode != 2 && gameMode != 3 && (dirtyFlags & 0x20) != 0 && (hudMask & 0x48) != 0) {
	            int frameBase = (gameMode == 1) ? 15 : 16;
	            fillClippedRect(21, 11, 6, 7);
	            hudSprite.drawFrame(gfx, frameBase + opponentCount, 21, 11, 0);
	            dirtyFlags &= ~0x20;
	        }

	        if ((dirtyFlags & 0x40) != 0 && (hudMask & 0x50) != 0) {
	            fillClippedRect(72, 1, 52, 7);
	            drawNumberAt(bonus, 60, 0, 124, 1, Graphics.RIGHT | Graphics.TOP);
	            dirtyFlags &= ~0x40;
	        }

	        if (comboTimer > 0) {
	            // Message id 35 in mode 5 is drawn with the gap to the ghost appended. The gap is
	            // (distance >> 10) * 10, scaled by 914/1000 when metricUnits, so a distance of 12288
	            // gives 120, or 109.
	            if (messageTextId != -1 && !raceOver) {
	                if (!(gameMode == 5 && messageTextId == 35)) {
	                    drawStringById(messageTextId, 64, 24, Graphics.TOP | Graphics.HCENTER);
	                }
	                if (gameMode == 5 && messageTextId == 35) {
	                    int gap = player.distanceTo(ghost);
	                    gap = (gap >> 10) * 10;
	                    if (metricUnits) {
	                        gap = gap * 914 / 1000;
	                    }
	                    drawText(Assets.getText(messageTextId) + formatNumber(gap, metricUnits ? 58 : 59, 0), 64, 24, Graphics.TOP | Graphics.HCENTER);
	                }
	            }
	            // Bit 0x01 is cleared whenever comboTimer is positive, even if no text was drawn.
	            dirtyFlags &= ~0x01;
	        }
	    }

	    if ((dirtyFlags & 0x10000) != 0 && (hudMask & 0x60) != 0) {
	        gfx.setColor(baseColor);
	        fillClippedRect(84, 119, 16, 9);
	        fontSprite[0].setPalette(1);
	        int carSpeed = player.speed;
	        int readout = 0;
	        // The readout is player.speed times 22 (or 36 when metricUnits), divided by 10, then
	        // shifted right by 12. A speed of 409600 gives 220 (360 when metricUnits).
	        if (carSpeed != 0) {
	            readout = ((carSpeed * ((metricUnits) ? 36 : 22)) / 10) >> 12;
	        }
	        drawNumberAt(readout, -1, 0, 100, 119, Graphics.RIGHT | Graphics.TOP);
	        fontSprite[0].setPalette(0);
	        dirtyFlags &= ~0x10000;
	    }

	    drawRpmBar();

	    // The overlay buffer is drawn at (14,36) each frame, and bannerTimer counts down by
	    // scaledDelta until it is no longer positive.
	    if (bannerTimer > 0) {
	        bannerTimer -= scaledDelta;
	        gfx.setClip(0, 0, 128, 128);
	        gfx.drawImage(hudBuffer, 14, 36, 0);
	    }
	}

	/**
	 * Limpa as barras superior e inferior e desenha o título.
	 * @param title texto exibido
	 * @param y posição vertical base
	 */
	private static void drawTitle(String title, int y)
	{
		gfx.setClip(0, 0, 128, 128);
		gfx.setColor(0);
		// Blanks the top 26 and bottom 16 rows. Anchor 3 is HCENTER|VCENTER, so the title and
		// record line are centred on their points, with the record line at y + 112.
		fillClippedRect(0, 0, 128, 26);
		fillClippedRect(0, 112, 128, 16);
		if (title != null)
		{
			drawText(title, 64, y, 3);
			if (crashPaused)
			{
				drawStringById(48, 49, (y + 128) - 16, 3);
				drawNumberAt(dialogIndex, 60, 0, 84, (y + 128) - 16, 3);
			}
		}
	}

	/**
	 * Desenha o medidor da parte inferior do HUD, proporcional a boostCharge/progressMax.
	 */
	private static void drawRpmBar()
	{
		hudSprite.drawFrame(gfx, 0, 12, 118, 0);
		// Positions use 12 fractional bits. The bar spans pixels 13 to 55, and progressMax must be
		// nonzero. For example, boostCharge = progressMax / 2 puts pos at pixel 13 + 21 = 34.
		int start = 13 << 12;
		int length = 42 << 12; 
		int pos = start + ((length * boostCharge) / progressMax);
		int trackEnd = start + length;

		if (RacerKart.chargeTimer > 0)
		{
			// The boost band starts at pos and is clipped so it never passes trackEnd. pos then
			// moves past it, so the remaining band in gaugeColors[0] begins where the boost band
			// ends.
			int scale16 = (length << 10) / progressMax;
			int width = (scale16 * RacerKart.chargeTimer) / (20 * 1000);
			if (pos > trackEnd) pos = trackEnd;
			if (pos + width > trackEnd) width = trackEnd - pos;
			drawGradientBar(pos >> 12, 119, width >> 12, 6+1, gaugeColors[1]);
			if ((pos += width) > trackEnd) pos = trackEnd;
		}
		
		int remaining = length - (pos - start);
		if (pos + remaining > trackEnd) remaining = trackEnd - pos;
		drawGradientBar(pos >> 12, 119, remaining >> 12, 6+1, gaugeColors[0]);

	}

	/**
	 * Renderiza um fundo básico opcionalmente com opções.
	 *
	 * @param count       total de opções
	 * @param optionLeft  opção à esquerda (ou -1)
	 * @param optionRight opção à direita (ou -1)
	 * @return base y para centralizar o menu
	 */
	private static int drawBackdrop(int count, int optionLeft, int optionRight)
	{
		int padding = 15;
		// Each option row takes 15 pixels, plus one extra row and 4 pixels. For count = 3, total =
		// 64 and the method returns (128 - 64) / 2 = 32.
		int total = (padding * (count + 1)) + 4;

		gfx.setColor(0);
		fillClippedRect(0, 0, 128, 128);

		if (optionLeft >= 0)
		{
			drawSoftkey(optionLeft, false);
		}
		if (optionRight >= 0)
		{
			drawSoftkey(optionRight, true);
		}

		return (128 - total) / 2;
	}

	/**
	 * Desenha linhas horizontais utilizadas como efeito de tela.
	 *
	 * @param color cor das linhas
	 */
	private static void fillStripes(int color)
	{
		gfx.setColor(color);
		// Fills every even row, 64 lines in all, and leaves odd rows as they were.
		for (int y = 0; y < 128; y += 2)
		{
			gfx.fillRect(0, y, 128, 1);
		}
	}

	/**
	 * Atualiza câmera e elementos básicos do jogo a cada frame.
	 *
	 * @param dt tempo decorrido do quadro
	 */
	private static void updateRace(int dt)
	{
		// Every racer moves before any position or collision step runs, so the checks see this
		// frame's motion for all of them.
		player.updatePhysics(dt);
		player.updateReaction(dt);
		ghost.updateOpponent(dt);
		ghost.updateReaction(dt);
		rivalKart.updateAi(dt);
		rivalKart.updateReaction(dt);
		for (int i = 0; i < aiRacers.length; i++)
		{
			aiRacers[i].updatePickup(dt);
		}

		player.scanTrackEvents();

		// Collisions for AI racers and the ghost are tested only while the player has not
		// finished.
		if (!player.reacting)
		{
			for (int i = 0; i < aiRacers.length; i++)
			{
				if (aiRacers[i].active)
				{
					aiRacers[i].checkCollision();
				}
			}

			if (ghost.active)
			{
				ghost.scanTrackEvents();
				ghost.checkCollision();
			}
		}

		if (!player.reacting && rivalKart.active)
		{
			rivalKart.scanTrackEvents();
			rivalKart.checkCollision();
		}

		// In mode 5, racePlace is 0 or 1 depending on whether the ghost is ahead: by distance
		// while it is active, by getHealth otherwise.
		if (gameMode == 5 && !raceOver)
		{
			if (ghost.active)
			{
				racePlace = 0;
				if (ghost.distanceTo(player) > 0)
					racePlace++;
			}
			else
			{
				if (ghost.getHealth() <= 0)
					racePlace = 0;
				else
					racePlace = 1;
			}
		}
		else if (!raceOver || gameMode == 4)
		{
			if (gameMode == 0 || gameMode == 1 || gameMode == 4)
			{
				// Starts from the ghost's stored rank and adds one while an active, unfinished
				// ghost is ahead of the player.
				racePlace = RacerKart.healthBars[ghost.slot][2];
				if (ghost.active && (!ghost.reacting))
					if (ghost.distanceTo(player) > 0)
						racePlace++;
			}
			else if (gameMode == 3)
			{
				// Classifica o tempo de raceStats[21] pelos limites de raceTargets
				int time = raceStats[21];
				// racePlace becomes the first index whose limit is above the time. With limits
				// {100, 200, 300}, a time of 150 gives 1 and a time of 350 gives 3
				// (raceTargets.length).
				for (int i = 0; i < (raceTargets.length); i++) {
					if (time < raceTargets[i]) {
						racePlace = i;
						break;
					}
					else {
						racePlace = raceTargets.length;
					}
				}
			}
			else if (gameMode == 2)
			{
				// Classifica raceStats[20] + bonusCount pelos limites de raceTargets, do fim para o início
				int time = raceStats[20] + bonusCount;
				// Scans limits from the last down. For time 250 with limits {100, 200, 300}, it
				// stops at i = 1, giving 3 - 1 - 1 = 1. If no limit is exceeded, racePlace keeps
				// its previous value.
				for (int i = raceTargets.length-1; i >= 0; i--) {
					if (time > raceTargets[i]) {
						racePlace = (raceTargets.length-1)-i;
						break;
					}
				}
			}
		}
		if (prevPosition != racePlace)
		{
			// Queues the position section of drawRaceHud to be redrawn.
			dirtyFlags |= 0x10;
			prevPosition = racePlace;
		}

		{
			horizonY = 60 + (cameraAngle >> 1);
			// Moves lateralVel toward the target by dt/4096 of the remaining difference, so a dt
			// of 4096 or more jumps straight to it. The result is then limited to ±150.
			// cameraHeight and pitchBase ease the same way at 5 and 3 times the rate.
			lateralVel += (Math.min(Math.max(dt, 0), 0x1000) * (((-player.lateralSpeed) >> 4) - lateralVel)) >> 12;
			if (Math.abs(lateralVel) > 150)
			{
				lateralVel = ((lateralVel >= 0) ? 1 : -1) * 150;
			}
			cameraHeight += (Math.min(Math.max(dt * 5, 0), 0x1000) * (player.airHeight - cameraHeight)) >> 12;
			currentSegment = player.segment;
			// The camera sits 640 + camOffset units behind the player. If that falls before the
			// segment start, it moves to the previous segment (wrapping at segmentCount). For
			// example, segProgress 300 with offset 0 gives column 684 of the row before.
			cameraProgress = player.segProgress - (640 + camOffset);
			if (cameraProgress < 0)
			{
				cameraProgress += 1024;
				if (--currentSegment < 0)
				{
					currentSegment += segmentCount;
				}
				cameraHeading = -(curveDelta[player.segment] * player.segProgress) >> 10;
				camX = player.lateralPos;
				camX -= Assets.cos(512 - cameraHeading) << 10 >> 12;
				camX -= (Assets.cos(512 - (cameraHeading + curveDelta[player.segment])) * player.segProgress) >> 12;
			}
			else
			{
				cameraHeading = (curveDelta[player.segment] * (1024 - player.segProgress)) >> 10;
				camX = player.lateralPos;
				camX -= (Assets.cos(512 - cameraHeading) * player.segProgress) >> 12;
			}
			if (!fresh)
			{
				camX += lateralVel;
			}
			pitchBase += (Math.min(Math.max(dt * 3, 0), 0x1000) * (segmentPitch[currentSegment] - pitchBase)) >> 12;
			// The & 0x7ff keeps the value in 0..2047, and *128 >> 11 maps it to a column 0..127.
			backgroundX = (128 * (((headingTotal + ((curveDelta[player.segment] * player.segProgress) >> 10)) << 5) / backgroundScrollDivisor & 0x7ff)) >> 11;
			int y = climbTotal + ((segmentPitch[player.segment] * player.segProgress) >> 10);
			int angle = ((Assets.cos(512 - pitchBase) << 11) / backgroundScrollDivisor >> 12) + cameraAngle;
			backgroundY = backgroundBaseY + (y / backgroundScrollDivisor) + angle;
		}

		if (gameMode == 5)
		{
			byte flagByte;

			if (currentScene == 47 && ((flagByte = raceChoices[3]) == 0 || flagByte == 2 || flagByte == 1) && (!rivalKart.active))
			{
				// The timer runs only in scene 47 while raceChoices[3] is 0, 1 or 2 and the marker is
				// inactive, and it wraps to 0 at 20000.
				topSpeedTime += dt;
				if (topSpeedTime >= 20000)
				{
					topSpeedTime = 0;
				}
			}

			if (player.lap >= 2 && (!ghost.active))
			{

			}
		}
		else if (gameMode == 0 || gameMode == 1)
		{
			// prevSpeed holds the previous frame's speed and is never left above the current
			// speed. At speed 250 with no active marker, topSpeedTime builds up dt, and once it
			// reaches 40000 a bonus is awarded and it restarts.
			if (prevSpeed > speed)
			{
				prevSpeed = speed;
			}
			if ((speed >= 172) && (speed < 210))
			{
				if (prevSpeed < 172)
				{
				}
			}
			else if ((speed >= 210) && (speed < 250))
			{}
			else if (speed == 250)
			{
				if (rivalKart.active)
				{
					topSpeedTime = 0;
				}
				else
				{
					if (topSpeedTime < 40000)
					{
						topSpeedTime += dt;
					}
					else
					{
						RacerKart.spawnRival();
						topSpeedTime = 0;
					}
				}
			}

			prevSpeed = speed;
		}

		if (gameMode == 5)
		{
			// The first mode-5 frame places the ghost on lap 1 at segment 100, matching the player's
			// speed (trackPos has no reader). ghostPlaced keeps this from running again.
			if (!ghostPlaced)
			{
				ghost.active = true;
				ghost.phase = 2;
				ghost.speed = player.speed;
				ghost.trackPos = player.trackPos >> 2;
				ghost.lap = 1;
				ghost.segment = 100;
				ghost.segProgress = 0;

				ghostMovedBack = false;
				ghostPlaced = true;
			}

			// The first time the two come within 3000, the ghost is moved 20000 behind the player,
			// and it is reactivated whenever it has gone inactive.
			if (Math.abs(player.distanceTo(ghost)) < 3000)
			{
				if (!ghostMovedBack)
				{
					ghost.speed = player.speed;
					ghost.followLeader(player, -20000);
					ghostMovedBack = true;
				}

				if (!ghost.active)
				{
					ghost.resetHealth();
					ghost.active = true;
				}
			}

			if (ghost.getHealth() > 0)
			{
				if (player.segment % 20 == 0)
					applyEvent(0x0F);
			}

			int score;
			score = player.distanceTo(ghost) >> 10;
			score *= 10;

			if (metricUnits)
			{
				score *= 914;
				score /= 1000;
			}
			// Once the scaled gap passes 100, the ghost's speed becomes at least 230000.
			if (score > 100) {
				ghost.speed = player.speed<230000 ? 230000 : player.speed;
			}
		}
	}

    /*
     * Draws one frame of a pseudo-3D road scene on a 128-pixel-wide display into the shared static
     * graphics object gfx. renderScene first walks eight road bands ahead of the camera. For each band
     * boundary it stores the world position and the projected screen left edge, row and width in the
     * parallel band arrays. A second pass paints road, grass, edges and lane markings from the nearest
     * band to the farthest, using roadTopY so farther bands paint only above what nearer ones covered.
     * Racers follow, then a far-to-near pass adds banners, shapes, buildings, sprites and each band's
     * queued RacerKart objects, so nearer scenery overlaps farther scenery.
     */

    // Projects the eight road bands ahead of the camera, then draws the background,
    // the road surface with its edges, the racers and the roadside scenery.
    private static void renderScene() {
        // World position of the far end of the latest band; after the loop they feed the
        // projection of boundary 8.
        int lastX = 0;
        int lastDepth = 0;
        int lastY = 0;
        int segment = currentSegment;
        int angle = cameraHeading;
        // Slope of the current segment relative to pitchBase.
        int pitch = segmentPitch[segment] - pitchBase;
        // Starting at the negated camera coordinates puts the camera at the origin of all band
        // positions.
        int roadX = -camX;
        int roadDepth = -cameraProgress;
        int baseY = -cameraDistance;
        // Height the player has risen along its own segment: progress times the segment's slope
        // factor, with >> 12 removing the 4096 scale of Assets.cos results.
        int climb = player.segProgress * Assets.cos(512 - (segmentPitch[player.segment] - pitchBase)) >> 12;
        if (player.segment != currentSegment) {
            // When the player is on another segment than currentSegment, one full band length
            // (1024 units) of the current segment's rise is added too.
            climb += Assets.cos(512 - (segmentPitch[currentSegment] - pitchBase)) << 10 >> 12;
        }
        // Ground height of boundary 0 relative to the camera; subtracting climb and lift lowers
        // the road as the player rises.
        int roadY = baseY - (climb + cameraHeight);
        int roadWidth = roadHalfWidth << 1;
        int band;
        for (band = 0; band < 8; band++) {
            bandSpriteCounts[band] = 0;
            bandRacerCounts[band] = 0;
            // Direction of this band from its heading and slope; each component carries the 4096
            // scale of Assets.cos.
            int dirX = -Assets.cos(512 - angle);
            bandAngle[band] = angle;
            int dirDepth = Assets.cos(angle) * Assets.cos(pitch) >> 12;
            int dirY = Assets.cos(512 - pitch);
            bandSegment[band] = segment;
            bandX[band] = roadX;
            bandDepth[band] = roadDepth;
            bandGroundY[band] = roadY;
            bandDirX[band] = dirX;
            bandDirDepth[band] = dirDepth;
            bandDirY[band] = dirY;
            int prevLeft = roadX - roadHalfWidth;
            int prevDepth = roadDepth;
            int prevY = roadY;
            // Each band spans 1024 units along its direction: dir << 10 >> 12 is dir / 4 with dir
            // scaled by 4096.
            roadX += dirX << 10 >> 12;
            roadDepth += dirDepth << 10 >> 12;
            roadY += dirY << 10 >> 12;
            lastX = roadX - roadHalfWidth;
            lastDepth = roadDepth;
            lastY = roadY;
            // Cleared first, so a band wholly before the near plane keeps width 0 and scale 0,
            // which the later passes treat as not drawn.
            bandWidth[band] = 0;
            bandScale[band] = 0;
            // Only bands whose far end lies past the near plane at depth 500 are projected.
            if (lastDepth >= 500) {
                // clip the near end of the band against the near plane
                if (prevDepth < 500) {
                    // Linear interpolation to depth 500: with prevDepth 200 and lastDepth 1200 the
                    // near end moves 300 / 1000, 30% of the way towards the far end.
                    prevLeft = (lastX - prevLeft) * (500 - prevDepth) / (lastDepth - prevDepth) + prevLeft;
                    prevY = (lastY - prevY) * (500 - prevDepth) / (lastDepth - prevDepth) + prevY;
                    prevDepth = 500;
                }
                // For example, with focalLength 100 and depth 1000, scale = 409600 / 1000 = 409,
                // and a point 500 units right of the centre lands at 64 + (500 * 409 >> 12) = 113.
                int scale = (focalLength << 12) / prevDepth;
                int screenY = horizonY - (prevY * scale >> 12);
                int left = 64 + (prevLeft * scale >> 12);
                int width = roadWidth * scale >> 12;
                // Rounds up to an even row because the road is painted in two-row strips: 37
                // becomes 38 and 38 stays 38.
                int evenY = screenY + 1 & ~1;
                // Widens a narrow road to 22 pixels about its centre: width 10 moves the left edge
                // by (10 - 22) >> 1 = -6.
                if (width < 22) {
                    left += width - 22 >> 1;
                    width = 22;
                } else if (width > 686) {
                    // Caps the width at 686 pixels and shifts the left edge by half the excess
                    // plus a share set by camX; with camX 0 and excess 100 it moves 50
                    // pixels.
                    int excess = width - 686;
                    left += (excess >> 1) + excess * camX / (roadHalfWidth << 1);
                    width = 686;
                }
                bandLeft[band] = left;
                bandY[band] = evenY;
                bandWidth[band] = width;
                bandScale[band] = scale;
            }
            // The next band belongs to the following segment, wrapping to 0; its curve and slope
            // apply only after the move, so band 0 uses cameraHeading unchanged.
            segment++;
            if (segment >= segmentCount) {
                segment = 0;
            }
            angle += curveDelta[segment];
            pitch = segmentPitch[segment] - pitchBase;
        }
        // Projects boundary 8, the far end of band 7; unlike the loop there is no near-plane clip
        // or upper width cap, and lastDepth 0 leaves it at width 0.
        if (lastDepth != 0) {
            int scale = (focalLength << 12) / lastDepth;
            int screenY = horizonY - (lastY * scale >> 12);
            int left = 64 + (lastX * scale >> 12);
            int width = roadWidth * scale >> 12;
            int evenY = screenY + 1 & ~1;
            bandX[band] = roadX;
            bandDepth[band] = roadDepth;
            bandGroundY[band] = roadY;
            if (width < 22) {
                left += width - 22 >> 1;
                width = 22;
            }
            bandLeft[band] = left;
            bandY[band] = evenY;
            bandWidth[band] = width;
            bandScale[band] = scale;
        } else {
            bandWidth[band] = 0;
        }
        // bandClipWidth[8] is set to 128 at the end of every call, so from the second call on this
        // test passes.
        if (bandClipWidth[8] > 0 || sceneEntered) {
            int height = trackBackdrop.getHeight();
            int bottom;
            // roadTopY still holds the previous call's value here, since it is reset to 117 only
            // after this block; the image height is cut to end there.
            if ((bottom = backgroundY + height) > roadTopY) {
                height = roadTopY - backgroundY;
                bottom = roadTopY;
            }
            // Fills sky from the play area top at row 20 down to the image top or the old road
            // top, whichever is higher.
            if (backgroundY > 20) {
                gfx.setColor(colorTop);
                gfx.fillRect(0, 20, 128, Math.min(backgroundY, roadTopY) - 20);
            }
            gfx.setColor(groundColor);
            if (height > 0) {
                // Limits drawing to rows 20 to 116; this clip stays in force for everything drawn
                // later in the call.
                gfx.setClip(0, 20, 128, 97);
                // The image top sits 48 rows above the projected far end of the road, and sky
                // fills any rows above it.
                if (20 < bandY[8] - 48) {
                    gfx.setColor(colorTop);
                    gfx.fillRect(0, 20, 128, bandY[8] - 48 - 20);
                }
                int imageY = bandY[8] - 48;
                // Anchor 20 is Graphics.TOP | Graphics.LEFT; the second copy, one screen width to
                // the left, covers the area left of backgroundX.
                gfx.drawImage(trackBackdrop, backgroundX, imageY, 20);
                gfx.drawImage(trackBackdrop, backgroundX - 128, imageY, 20);
            }
            if (bottom < roadTopY) {
                gfx.setColor(horizonColor);
                gfx.fillRect(0, bottom, 128, roadTopY - bottom);
            }
        }
        // Edge state carried between bands, so an edge's far end in one band becomes its near end
        // in the next.
        int prevClosedLeft = 0;
        int prevClosedRight = 0;
        int leftEdgeX = 0;
        int rightEdgeX = 0;
        int edgeStarted = 0;
        int hasLeftEdge = 0;
        int hasRightEdge = 0;
        int segmentIndex = currentSegment;
        // Reset to the play area bottom before the road pass walks forward from the nearest band.
        roadTopY = 117;
        int topY = 117;
        gfx.setColor(16711680);
        // road surface, front band first
        for (int row = 0; row < 8; row++) {
            int leftDone = 0;
            int rightDone = 0;
            // A band of width 0 was not projected, but the segment index still advances so later
            // bands stay on their own segments.
            if (bandWidth[row] == 0) {
                segmentIndex++;
                if (segmentIndex >= segmentCount) {
                    segmentIndex = 0;
                }
            } else {
                bandClipTop[row] = topY;
                bandClipLeft[row] = 0;
                bandClipWidth[row] = 128;
                int nearLeft = bandLeft[row];
                int nearY = bandY[row];
                int nearWidth = bandWidth[row];
                // Far values come from the next boundary, so drawing band 7 reads boundary 8.
                int farLeft = bandLeft[row + 1];
                int farY = bandY[row + 1];
                int farWidth = bandWidth[row + 1];
                // lanes closed on the left and on the right of this segment
                int closedLeft = segmentLaneFlags[segmentIndex] >> 2 & 3;
                int closedRight = segmentLaneFlags[segmentIndex] >> 4 & 3;
                int roadLeftNear;
                int roadLeftFar;
                int roadWidthNear;
                int roadWidthFar;
                // With no closed lanes the open road is the whole projected road.
                if (closedLeft <= 0 && closedRight <= 0) {
                    roadLeftNear = nearLeft;
                    roadLeftFar = farLeft;
                    roadWidthNear = nearWidth;
                    roadWidthFar = farWidth;
                } else if (closedLeft + closedRight >= laneCount) {
                    roadLeftNear = nearLeft + (nearWidth >> 1);
                    roadLeftFar = farLeft + (farWidth >> 1);
                    roadWidthNear = 0;
                    roadWidthFar = 0;
                } else {
                    // For example, with 4 lanes, 1 closed on the left and width 80, each lane is
                    // 20 pixels, so the open road starts 20 pixels in and is 60 wide.
                    int laneWidthNear = nearWidth / laneCount;
                    int laneWidthFar = farWidth / laneCount;
                    int cutLeftNear = laneWidthNear * closedLeft;
                    int cutLeftFar = laneWidthFar * closedLeft;
                    roadLeftNear = nearLeft + cutLeftNear;
                    roadWidthNear = nearWidth - (cutLeftNear + laneWidthNear * closedRight);
                    roadLeftFar = farLeft + cutLeftFar;
                    roadWidthFar = farWidth - (cutLeftFar + laneWidthFar * closedRight);
                }
                // A change in the closed lanes restarts the edges, since their carried positions
                // no longer match the road.
                if (closedLeft != prevClosedLeft || closedRight != prevClosedRight) {
                    edgeStarted = 0;
                }
                prevClosedLeft = closedLeft;
                prevClosedRight = closedRight;
                byte edgeFlags = segmentEdgeFlags[segmentIndex];
                // The band is drawn only when its near row is at or below row 20 and its far row
                // at or above row 117, so it reaches the play area.
                if (nearY >= 20 && farY <= 117) {
                    // A far row below the near row means the road falls away past a crest; nothing
                    // is painted and only the clip top is recorded.
                    if (nearY < farY) {
                        if (nearY < topY) {
                            topY = nearY + 1;
                        }
                        bandClipTop[row] = topY;
                    } else {
                        // Strips start two rows above the road already painted by nearer bands, or
                        // at row 115 if the near row lies past the play area bottom.
                        int lineY = nearY;
                        if (nearY >= roadTopY) {
                            lineY = roadTopY - 2;
                        } else if (lineY >= 117) {
                            lineY = 115;
                        }
                        // Strips stop at the play area top, row 20.
                        if (farY < 20) {
                            farY = 20;
                        }
                        if (lineY >= farY && bandClipWidth[row] > 0) {
                            // Grass alternates with segment parity, like the edge colours.
                            int grassColor = (segmentIndex & 1) == 0 ? grassColorEven : grassColorOdd;
                            // An edge is drawn only when the top two flag bits are 01.
                            if ((edgeFlags & 0xc0) == 64) {
                                int edgeType = edgeFlags & 0xf;
                                int edgeColor = edgeTypeColors[edgeType][segmentIndex & 1];
                                int edgeWidth = edgeTypeWidths[edgeType];
                                int farScale = bandScale[row + 1];
                                // A fresh edge takes its near end from this band's own near road
                                // edge; otherwise leftEdgeX and rightEdgeX still hold the previous
                                // band's far ends.
                                if (edgeStarted == 0) {
                                    hasLeftEdge = 0;
                                    hasRightEdge = 0;
                                    byte sides = edgeTypeSides[edgeType];
                                    int nearEdgeWidth = edgeWidth * bandScale[row] >> 12;
                                    if ((sides & 1) != 0) {
                                        leftEdgeX = roadLeftNear - nearEdgeWidth;
                                        hasLeftEdge = 1;
                                    }
                                    if ((sides & 2) != 0) {
                                        rightEdgeX = roadLeftNear + roadWidthNear + nearEdgeWidth;
                                        hasRightEdge = 1;
                                    }
                                    edgeStarted = 1;
                                }
                                int farEdgeWidth = edgeWidth * farScale >> 12;
                                int leftCover = 0;
                                // With all lanes closed the whole span between the band's rows
                                // takes the edge colour and no grass is needed.
                                if (roadWidthNear == 0 && roadWidthFar == 0) {
                                    gfx.setColor(edgeColor);
                                    gfx.fillRect(0, farY, 128, nearY - farY);
                                    leftDone = 1;
                                    rightDone = 1;
                                } else {
                                    // The left edge boundary runs from (nearX, nearY) to (farX,
                                    // farY); grass is painted up to four pixels inside the road
                                    // first, then the edge area over it.
                                    if (hasLeftEdge != 0) {
                                        int nearX = leftEdgeX;
                                        int farX;
                                        leftEdgeX = farX = roadLeftFar - farEdgeWidth;
                                        int innerFar = roadLeftFar + 4;
                                        int innerNear = roadLeftNear + 4;
                                        int cutY = nearY;
                                        int stripX;
                                        int stripY;
                                        int outerX;
                                        // When the boundary slants right going up, the slanted
                                        // piece spans nearX to farX and the solid fill covers 0 to
                                        // nearX.
                                        if (farX > nearX) {
                                            if (nearX < 0) {
                                                // Cuts the boundary where it crosses x 0: with farY
                                                // 60, nearY 100, farX 10 and nearX -30, cutY = 60 +
                                                // 40 * -10 / -40 + 1 = 71.
                                                cutY = farY + (nearY - farY) * (0 - farX) / (nearX - farX) + 1;
                                                nearX = 0;
                                            }
                                            stripX = nearX;
                                            stripY = farY;
                                            outerX = farX;
                                        } else {
                                            if (farX < 0) {
                                                farX = 0;
                                            }
                                            stripX = farX;
                                            stripY = nearY;
                                            outerX = nearX;
                                        }
                                        int max;
                                        // Nothing is drawn when the road's inner edge, four pixels
                                        // in, lies at or left of x 0.
                                        if ((max = Math.max(innerNear, innerFar)) > 0) {
                                            if (max > outerX) {
                                                gfx.setColor(grassColor);
                                                gfx.fillRect(stripX, farY, max - stripX, nearY - farY);
                                            }
                                            gfx.setColor(edgeColor);
                                            if (outerX > 0) {
                                                // Passes the three corners of the slanted piece: the
                                                // near point, possibly cut at the screen side, the
                                                // far point and the strip corner.
                                                fillTriangle(nearX, cutY, farX, farY, stripX, stripY);
                                            }
                                            if (stripX > 0) {
                                                gfx.fillRect(0, farY, stripX, nearY - farY);
                                            }
                                        }
                                        leftDone = 1;
                                        // Rightmost x of the left road edge, used to keep the
                                        // right side's grass from painting over the left side.
                                        leftCover = Math.max(roadLeftNear, roadLeftFar);
                                    }
                                    if (hasRightEdge != 0) {
                                        int nearX = rightEdgeX;
                                        int farX;
                                        rightEdgeX = farX = roadLeftFar + roadWidthFar + farEdgeWidth;
                                        int innerFar = roadLeftFar + roadWidthFar - 4;
                                        int innerNear = roadLeftNear + roadWidthNear - 4;
                                        int cutY = nearY;
                                        int stripX;
                                        int outerX;
                                        int stripY;
                                        if (farX < nearX) {
                                            if (nearX > 128) {
                                                // Cuts at x 128, mirroring the left side: with farY
                                                // 60, nearY 100, farX 120 and nearX 160, cutY = 60
                                                // + 40 * 8 / 40 + 1 = 69.
                                                cutY = farY + (nearY - farY) * (128 - farX) / (nearX - farX) + 1;
                                                nearX = 128;
                                            }
                                            stripX = nearX;
                                            outerX = farX;
                                            stripY = farY;
                                        } else {
                                            if (farX > 128) {
                                                farX = 128;
                                            }
                                            stripX = farX;
                                            outerX = nearX;
                                            stripY = nearY;
                                        }
                                        int min;
                                        if ((min = Math.min(innerNear, innerFar)) < 128) {
                                            if (min < outerX) {
                                                gfx.setColor(grassColor);
                                                // Right-side grass never starts left of the left
                                                // edge's cover.
                                                if (min < leftCover) {
                                                    min = leftCover;
                                                }
                                                gfx.fillRect(min, farY, stripX - min, nearY - farY);
                                            }
                                            gfx.setColor(edgeColor);
                                            if (outerX < 128) {
                                                fillTriangle(nearX, cutY, farX, farY, stripX, stripY);
                                            }
                                            if (stripX < 128) {
                                                gfx.fillRect(stripX, farY, 128 - stripX, nearY - farY);
                                            }
                                        }
                                        rightDone = 1;
                                    }
                                }
                            }
                            // Without a drawn left edge, grass fills from x 0 to four pixels
                            // inside the road; the road strips painted next cover the overlap.
                            if (leftDone == 0) {
                                int grassRight = Math.max(roadLeftNear, roadLeftFar) + 4;
                                int min = Math.min(grassRight, 128);
                                if (0 < min) {
                                    gfx.setColor(grassColor);
                                    gfx.fillRect(0, farY, min, nearY - farY);
                                }
                            }
                            if (rightDone == 0) {
                                int grassLeft = Math.min(roadLeftNear + roadWidthNear, roadLeftFar + roadWidthFar) - 4;
                                int max = Math.max(grassLeft, 0);
                                if (128 > max) {
                                    gfx.setColor(grassColor);
                                    gfx.fillRect(max, farY, 128 - max, nearY - farY);
                                }
                            }
                            // 16.16 fixed-point steps of the road's left edge and width per scanline,
                            // over the band's projected rows (farY may have been clamped to 20)
                            int leftStep = (farLeft - nearLeft << 16) / (bandY[row + 1] - nearY - 1);
                            int widthStep = (farWidth - nearWidth << 16) / (bandY[row + 1] - nearY - 1);
                            // With nearLeft 30, farLeft 40, nearY 100 and farY 60, leftStep is (10
                            // << 16) / -41, about -0.24 pixel per row, so each two-row step up
                            // adds about 0.49 pixel.
                            int lineLeft = (nearLeft << 16) + (lineY - nearY) * leftStep;
                            int lineWidth = (nearWidth << 16) + (lineY - nearY) * widthStep;
                            int leftStep2 = leftStep << 1;
                            int widthStep2 = widthStep << 1;
                            // With every lane closed no strips are painted and the road top
                            // becomes the band's far row.
                            if (closedLeft + closedRight < laneCount) {
                                while (lineY >= farY) {
                                    int fullWidth = lineWidth >> 16;
                                    int left = lineLeft >> 16;
                                    // Closed lanes are cut from each row's interpolated width, as
                                    // for the band ends.
                                    int cut = fullWidth / laneCount * closedLeft;
                                    int openLeft = left + cut;
                                    int openW = fullWidth - (cut + fullWidth / laneCount * closedRight);
                                    // Clips the open span to the band clip, which the road pass
                                    // set to 0 and 128 wide.
                                    int overLeft = openLeft - bandClipLeft[row];
                                    int laneStart = openLeft;
                                    if (overLeft < 0) {
                                        openW += overLeft;
                                        openLeft = bandClipLeft[row];
                                    }
                                    int overRight;
                                    if ((overRight = bandClipLeft[row] + bandClipWidth[row] - (openLeft + openW)) < 0) {
                                        openW += overRight;
                                    }
                                    int surfaceColor = roadColor;
                                    int markColor = laneMarkColor;
                                    gfx.setColor(surfaceColor);
                                    // Each strip is two rows high, matching the two-row step of
                                    // lineY.
                                    fillClippedRect(openLeft, lineY, openW, 2);
                                    int openLanes = laneCount - closedLeft - closedRight;
                                    // lane markings on every other segment
                                    if (bandSegment[row] % 2 == 1 && openLanes > 1) {
                                        gfx.setColor(markColor);
                                        int laneWidth;
                                        int markWidth;
                                        // Markings are a tenth of a lane wide, at least one pixel.
                                        if ((markWidth = (laneWidth = fullWidth / laneCount) / 10) < 1) {
                                            markWidth = 1;
                                        }
                                        for (int lane = 1; lane < openLanes; lane++) {
                                            // Positions come from laneStart, the unclipped open
                                            // left edge, so markings stay on lane boundaries when
                                            // the strip is clipped.
                                            fillClippedRect(laneStart + laneWidth * lane - markWidth / 2, lineY, markWidth, 2);
                                        }
                                    }
                                    lineY -= 2;
                                    lineLeft -= leftStep2;
                                    lineWidth -= widthStep2;
                                }
                                // The last painted strip's row becomes the limit for farther
                                // bands.
                                roadTopY = lineY + 2;
                            } else {
                                roadTopY = farY;
                            }
                        }
                    }
                }
                // Advances with wraparound for drawn and skipped bands alike.
                segmentIndex++;
                if (segmentIndex >= segmentCount) {
                    segmentIndex = 0;
                }
                // Flag 0x20 makes the next band restart its edges.
                if ((edgeFlags & 0x20) != 0) {
                    edgeStarted = 0;
                }
            }
        }
        // Boundary 8 gets no clip from the road pass, so it is set here; the next call's
        // background test reads this width.
        bandClipLeft[8] = 0;
        bandClipWidth[8] = 128;
        // Racers are queued after the road and before roadside scenery: AI racers unless hidden,
        // the ghost when its phase is not negative, rivalKart until the race is over,
        // then the player.
        if (!crashPaused) {
            for (int racer = 0; racer < aiRacers.length; racer++) {
                insertSprite(aiRacers[racer]);
            }
        }
        if (ghost.phase >= 0) {
            insertSprite(ghost);
        }
        if (!raceOver) {
            insertSprite(rivalKart);
        }
        insertSprite(player);
        // roadside objects, far band first
        for (int row = 7; row >= 0; row--) {
            int bandSeg = bandSegment[row];
            int groundX = bandX[row];
            int dist = bandDepth[row];
            int groundY = bandGroundY[row];
            int scale = bandScale[row];
            int fog;
            // For example, with fogStart 4096, depth 6144 gives (2048 << 8) / 4096 = 128, a half
            // weight.
            if (dist > fogStart) {
                fog = (dist - fogStart << 8) / (8192 - fogStart);
            } else {
                fog = 0;
            }
            // checkered banner over the start segment
            if (bandSeg == 0 && dist > 500) {
                // The banner spans heights 500 to 800 above the band's ground and the road's
                // projected width.
                int bannerTop = groundY + 800;
                int bannerBottom = groundY + 500;
                int bannerLeft;
                int bannerRight = (bannerLeft = bandLeft[row]) + bandWidth[row];
                int topScreen = horizonY - (bannerTop * scale >> 12);
                int bottomScreen = horizonY - (bannerBottom * scale >> 12);
                // Two rows of eight checks; shade starts at the row's parity and flips each
                // column, so the checks alternate black and white.
                for (int checkRow = 0; checkRow < 2; checkRow++) {
                    int shade = checkRow & 1;
                    for (int checkCol = 0; checkCol < 8; checkCol++) {
                        if (shade == 0) {
                            gfx.setColor(0);
                        } else {
                            gfx.setColor(16777215);
                        }
                        if (currentScene == 50) {
                            fillClippedRect(((bannerRight - bannerLeft) * checkCol >> 3) + bannerLeft, ((bottomScreen - topScreen) * checkRow >> 1) + topScreen + 15, (bannerRight - bannerLeft >> 3) + 1,
                                    (bottomScreen - topScreen >> 1) + 1);
                        } else {
                            fillClippedRect(((bannerRight - bannerLeft) * checkCol >> 3) + bannerLeft, ((bottomScreen - topScreen) * checkRow >> 1) + topScreen, (bannerRight - bannerLeft >> 3) + 1,
                                    (bottomScreen - topScreen >> 1) + 1);
                        }
                        shade = shade + 1 & 1;
                    }
                }
            }
            short object;
            // Objects at or before the near plane depth 500 are skipped.
            if ((object = segmentObjects[bandSeg]) != 0 && dist > 500) {
                // vector shape made of colour, rectangle, triangle and line parts
                if ((object & 0xf000) == 12288 && row != 0 && row < 15) {
                    // The mirror bit negates every x offset, putting the shape on the other side
                    // of the band's centre.
                    int mirrored = (object & 0x800) != 0 ? 1 : 0;
                    int shapeIndex = object & 0x7ff;
                    int color = 0;
                    for (int p = 0; p < shapePartCounts[shapeIndex]; p++) {
                        short[] part;
                        // Colour parts pack part[1], part[2] and part[3] as red, green and blue
                        // for the parts that follow; color starts at 0 for each shape.
                        if ((part = shapeParts[shapeIndex][p])[0] == 0) {
                            color = part[3] + (part[2] << 8) + (part[1] << 16);
                        } else if (part[0] == 1) {
                            int right;
                            int left;
                            if (mirrored != 0) {
                                left = (right = -part[1] + groundX) - part[3];
                            } else {
                                right = (left = part[1] + groundX) + part[3];
                            }
                            int lowY;
                            int highY = (lowY = part[2] + groundY) + part[4];
                            int screenLeft = 64 + (left * scale >> 12);
                            int screenRight = 64 + (right * scale >> 12);
                            int screenTop = horizonY - (highY * scale >> 12);
                            int screenBottom = horizonY - (lowY * scale >> 12);
                            gfx.setColor(color);
                            fillClippedRect(screenLeft, screenTop, screenRight - screenLeft, screenBottom - screenTop);
                        } else if (part[0] == 2) {
                            int rowA = row + (part[2] >> 14);
                            int rowB = row + (part[4] >> 14);
                            int rowC = row + (part[6] >> 14);
                            // All three vertices must fall on boundaries before 8 that have a
                            // non-zero scale.
                            if (rowA < 8 && rowB < 8 && rowC < 8) {
                                int scaleA = bandScale[rowA];
                                int scaleB = bandScale[rowB];
                                int scaleC = bandScale[rowC];
                                if (scaleA != 0 && scaleB != 0 && scaleC != 0) {
                                    int yA = (part[2] & 0x1fff) + bandGroundY[rowA];
                                    int yB = (part[4] & 0x1fff) + bandGroundY[rowB];
                                    int yC = (part[6] & 0x1fff) + bandGroundY[rowC];
                                    int xA;
                                    int xB;
                                    int xC;
                                    if (mirrored != 0) {
                                        xA = -part[1] + bandX[rowA];
                                        xB = -part[3] + bandX[rowB];
                                        xC = -part[5] + bandX[rowC];
                                    } else {
                                        xA = part[1] + bandX[rowA];
                                        xB = part[3] + bandX[rowB];
                                        xC = part[5] + bandX[rowC];
                                    }
                                    int sxA = 64 + (xA * scaleA >> 12);
                                    int sxB = 64 + (xB * scaleB >> 12);
                                    int sxC = 64 + (xC * scaleC >> 12);
                                    int syA = horizonY - (yA * scaleA >> 12);
                                    int syB = horizonY - (yB * scaleB >> 12);
                                    int syC = horizonY - (yC * scaleC >> 12);
                                    gfx.setColor(color);
                                    fillTriangle(sxA, syA, sxB, syB, sxC, syC);
                                }
                            }
                        } else if (part[0] == 3) {
                            int rowA = row + (part[2] >> 14);
                            int rowB = row + (part[4] >> 14);
                            if (rowA <= 8 && rowB <= 8) {
                                int scaleA = bandScale[rowA];
                                int scaleB = bandScale[rowB];
                                if (scaleA != 0 && scaleB != 0) {
                                    int yA = (part[2] & 0x1fff) + bandGroundY[rowA];
                                    int yB = (part[4] & 0x1fff) + bandGroundY[rowB];
                                    int xA;
                                    int xB;
                                    if (mirrored != 0) {
                                        xA = -part[1] + bandX[rowA];
                                        xB = -part[3] + bandX[rowB];
                                    } else {
                                        xA = part[1] + bandX[rowA];
                                        xB = part[3] + bandX[rowB];
                                    }
                                    int sxA = 64 + (xA * scaleA >> 12);
                                    int sxB = 64 + (xB * scaleB >> 12);
                                    int syA = horizonY - (yA * scaleA >> 12);
                                    int syB = horizonY - (yB * scaleB >> 12);
                                    gfx.setColor(color);
                                    gfx.drawLine(sxA, syA, sxB, syB);
                                }
                            }
                        }
                    }
                }
                // building: striped front face plus a side face towards the road
                // Buildings are drawn only in bands 0 to 6; a building's back edge uses the next
                // boundary's projection.
                if ((object & 0xf000) == 8192 && row < 7) {
                    int mirrored = (object & 0x800) != 0 ? 1 : 0;
                    int buildingIndex = object & 0x7ff;
                    int nearSide = roadHalfWidth + buildingGap;
                    short buildingWidth = buildingWidths[buildingIndex];
                    if (mirrored != 0) {
                        // Mirroring moves the building left of the road: with half width 300, gap
                        // 100 and width 200, nearSide becomes -600 and farSide -400.
                        nearSide = -nearSide - buildingWidth;
                    }
                    int farSide = nearSide + buildingWidth;
                    int frontLeft = 64 + ((groundX + nearSide) * scale >> 12);
                    int frontRight = 64 + ((groundX + farSide) * scale >> 12);
                    int frontTop = horizonY - ((groundY + buildingHeights[buildingIndex]) * scale >> 12);
                    int frontBottom = horizonY - (groundY * scale >> 12);
                    // The back bottom edge is projected on boundary row + 1, so the side face
                    // narrows with distance.
                    int nextScale = bandScale[row + 1];
                    int nextY = bandGroundY[row + 1];
                    int backBottom = horizonY - (nextY * nextScale >> 12);
                    int backFar = 64 + ((bandX[row + 1] + farSide) * nextScale >> 12);
                    int backNear = 64 + ((bandX[row + 1] + nearSide) * nextScale >> 12);
                    int buildingColor = buildingColors[buildingIndex];
                    int rectX = frontLeft;
                    int rectY = frontTop;
                    int rectW = frontRight - frontLeft;
                    int rectH = frontBottom - frontTop;
                    int clipX;
                    // The front face is clipped by hand against the current Graphics clip and
                    // skipped when it lies outside it.
                    int clipRight = (clipX = gfx.getClipX()) + gfx.getClipWidth();
                    int clipY;
                    int clipBottom = (clipY = gfx.getClipY()) + gfx.getClipHeight();
                    if (rectX < clipRight && rectX + rectW >= clipX && rectY < clipBottom && rectY + rectH >= clipY) {
                        if (rectX < clipX) {
                            int trim = clipX - rectX;
                            rectX += trim;
                            rectW -= trim;
                        }
                        if (rectX + rectW >= clipRight) {
                            rectW -= rectX + rectW - clipRight;
                        }
                        if (rectY < clipY) {
                            int trim = clipY - rectY;
                            rectY += trim;
                            rectH -= trim;
                        }
                        if (rectY + rectH >= clipBottom) {
                            rectH -= rectY + rectH - clipBottom;
                        }
                        // Two particular base colours choose stripe patterns 1 and 2; all others
                        // use pattern 0.
                        int pattern;
                        switch (buildingColor & 0xffffff) {
                            case 3427168:
                                pattern = 1;
                                break;
                            case 4281704:
                                pattern = 2;
                                break;
                            default:
                                pattern = 0;
                                break;
                        }
                        int stripeCount = stripePatterns[pattern][0];
                        int stripeColor = stripePatterns[pattern][1];
                        // The front is the base colour blended by buildingFrontShade, then with
                        // fogColor when fog is not zero.
                        int frontColor = blendColor(buildingColors[buildingIndex], 0, buildingFrontShade);
                        if (fog != 0) {
                            frontColor = blendColor(fogColor, frontColor, fog);
                        }
                        // Stripes alternate front and stripe colour; with rectH 50 and 4 stripes
                        // each stripe is 12 rows.
                        int stripeHeight = rectH / stripeCount;
                        for (int stripe = 0; stripe < stripeCount; stripe++) {
                            gfx.setColor(stripe % 2 == 0 ? frontColor : stripeColor);
                            gfx.fillRect(rectX, rectY + stripe * stripeHeight, rectW, stripeHeight);
                        }
                        int x0 = rectX;
                        int y0 = rectY;
                        int x1 = rectX + rectW;
                        int y1 = rectY + rectH;
                        // If the back far edge lies right of the front's right edge the side face
                        // shows on the right and is lightened; otherwise it shows on the left and
                        // is darkened.
                        if (backFar > x1) {
                            int sideColor = blendColor(buildingColors[buildingIndex], 16777215, buildingRightShade);
                            if (fog != 0) {
                                sideColor = blendColor(fogColor, sideColor, fog);
                            }
                            drawStripes(x1, y0, backFar, backBottom - (y1 - y0), y1, sideColor, stripeColor, stripeCount);
                        } else {
                            int sideColor = blendColor(buildingColors[buildingIndex], 0, buildingLeftShade);
                            if (fog != 0) {
                                sideColor = blendColor(fogColor, sideColor, fog);
                            }
                            drawStripes(backNear, backBottom - (y1 - y0), x0, y0, backBottom, sideColor, stripeColor, stripeCount);
                        }
                    }
                }
                // scaled sprite standing beside the road
                if ((object & 0xf000) == 4096) {
                    // facing is 1 when the mirror bit is clear and is passed as drawScaledImage's
                    // last argument.
                    int facing = (object & 0x800) == 0 ? 1 : 0;
                    int spriteIndex = object & 0x7ff;
                    short offset = placementOffsets[spriteIndex];
                    int type = placementObjects[spriteIndex] & 0xff;
                    int spriteX = offset + groundX;
                    int spriteY = objectHeights[type] + groundY;
                    // The scale is capped at 4096: with camOffset 0 and dist 1280 it is (640
                    // << 12) / 1280 = 2048. The image index is the sprite type plus 6.
                    drawScaledImage(type + 6, Math.min(4096, (640 + camOffset << 12) / dist), 64 + (spriteX * scale >> 12), horizonY - (spriteY * scale >> 12),
                            facing);
                }
            }
            // Sprites queued for this band are drawn after its scenery, so nearer bands painted
            // later cover them.
            if (row <= 12) {
                RacerKart[] sprites = bandSprites[row];
                short count = bandSpriteCounts[row];
                for (int k = 0; k < count; k++) {
                    sprites[k].draw();
                }
            }
        }
    }

    /*
     * Draws and drives the menu and garage screens of a 128×128 game canvas, plus a few helpers for
     * sprite layering, rank points and a stopwatch. Everything is static: the current Graphics in gfx,
     * the key states, the menu stack and the selection slots are shared by every method, so drawing
     * helpers only work after gfx and the sprite and font arrays are set. Menu navigation reads rows of
     * menuTextTable and moves through a stack of menu ids, and each menu change calls setScene with the
     * new row's first column. Drawing can be sent to an offscreen image by putting beginBuffer and
     * endBuffer around the calls, and drawBuffer then copies that image to the screen.
     */

	/**
	 * Adds an active sprite to its layer row in bandSprites, keeping the row sorted by descending
	 * segProgress. Kinds 0 and 4 are also appended to bandRacers.
	 */
	private static void insertSprite(RacerKart sprite)
	{
		if (!sprite.active)
			return;
		int layer = sprite.segment - bandSegment[0];
		// Layers are relative to bandSegment[0] and wrap by segmentCount. For example, with base 10,
		// segmentCount 12 and sprite segment 3, the result is -7 + 12 = 5.
		if (layer < 0) layer += segmentCount;
		
		// Layers 0 to 6 always qualify. Layer 7 qualifies only with segProgress below cameraProgress, and
		// higher layers are ignored.
		if (layer < 7 || (layer == 7 && sprite.segProgress < cameraProgress)) {
			if (!sprite.projectToScreen(layer)) return;
			int column = bandSpriteCounts[layer];
			RacerKart[] layerArray = bandSprites[layer];
			// A full row drops the sprite from bandSprites without notice. The bandRacers append below
			// still runs.
			if (column < layerArray.length) {
				// keep the layer sorted by descending segProgress
				int index = 0;
				while (index < column && layerArray[index].segProgress >= sprite.segProgress) index++;
				// Equal segProgress values stay in arrival order, because the scan above stops only at a
				// strictly lower segProgress.
				for (int i = column; i > index; i--)
					layerArray[i] = layerArray[i-1];
				layerArray[index] = sprite;
				bandSpriteCounts[layer]++;
			}
			if (sprite.kind == 0 || sprite.kind == 4) {
				bandRacers[layer][bandRacerCounts[layer]] = sprite;
				bandRacerCounts[layer]++;
			}
		}
	}

	/**
	 * Counts the set bits of unlockedCars among its lowest carInfo.length bits. For example, mask 5
	 * with three flags gives 2.
	 */
	private static int countUnlockedCars()
	{
		int count = 0;
		for (int i = 0; i < carInfo.length; i++)
			if (((unlockedCars >> i) & 1) == 1) count++;
		return count;
	}

	/**
	 * Tallies bestTiers values 1, 2 and 3 into states[0..2], so states needs at least three
	 * entries. Every other value is ignored.
	 */
	private static void countMedals(int[] states)
	{
		states[0] = 0;
		states[1] = 0;
		states[2] = 0;
		for (int i=0; i < trackEvents.length; i++)
		{		
			for (int j=0; j < trackEvents[i].length; j++)
			{				
				// Each row i owns six consecutive bestTiers entries, and the cell's first field
				// picks one of them.
				int idx = i*6 + trackEvents[i][j][0];
				if (bestTiers[idx] == 1) states[0]++;
				if (bestTiers[idx] == 2) states[1]++;
				if (bestTiers[idx] == 3) states[2]++;
			}	
		}		
	}	

	private static void openMenu(int menu)
	{
		for (int i = 0; i < 10; i++)
		{
			selectedIndex[i] = 0;
			changedFlags[i] = false;
		}
		activeMenu = 0;
		currentMenu = menu;
		confirmEnabled = true;
	}

	/**
	 * menuTextTable rows hold the scene in column 0, the softkey text ids in columns 1 and 2, and the
	 * target menu ids from column 3 on. A target of -1 acts as back.
	 */
	private static void selectMenuItem(int item)
	{
		int next;
		if ((next = menuTextTable[currentMenu][item + 3]) == -1)
		{
			menuBack();
			return;
		}
		int nextState = menuTextTable[next][0];
		// The current menu is pushed before switching, so menuBack can return to it. The stack
		// depth is not checked against menuStack's length.
		menuStack[activeMenu] = currentMenu;
		if (-1 == nextState)
			syncRecordStore(true);
		setScene(nextState);
		currentMenu = next;
		activeMenu++;
	}

	/**
	 * At the root (depth 0) nothing happens.
	 */
	private static void menuBack()
	{
		if (activeMenu > 0)
		{
			activeMenu--;
			currentMenu = menuStack[activeMenu];
			confirmEnabled = true;
			setScene(menuTextTable[currentMenu][0]);
		}
	}

	// returns true when a confirm key is pressed on a freshly opened menu
	private static boolean handleMenuKeys(int slot, int count, int prevKey, int nextKey, boolean wrap)
	{
		// Prev and next are checked on their own, so both can apply in the same call. Without
		// wrap, the selection stays at the edge, but changedFlags is still set.
		menuDirection = 0;
		if (confirmEnabled && (keyState[6] < 0 || keyState[13] < 0))
		{
			if (keyState[14] < 0)
				keyState[14] = 0;
			return true;
		}
		if (keyState[prevKey] < 0)
		{
			menuDirection = -1;
			if (selectedIndex[slot] == 0)
			{
				if (wrap)
					selectedIndex[slot] = count - 1;
			}
			else
				selectedIndex[slot] = selectedIndex[slot] - 1;
			changedFlags[slot] = true;
		}
		if (keyState[nextKey] < 0)
		{
			menuDirection = 1;
			if (selectedIndex[slot] == count - 1)
			{
				if (wrap)
					selectedIndex[slot] = 0;
			}
			else
				selectedIndex[slot] = selectedIndex[slot] + 1;
			changedFlags[slot] = true;
		}
		return false;
	}

	private static void drawMenuSoftkeys(boolean left, boolean right)
	{
		fontSprite[0].palette = 0;
		if (left)
			drawSoftkey(menuTextTable[currentMenu][1], false);
		if (right)
			drawSoftkey(menuTextTable[currentMenu][2], true);
	}

	/**
	 * Text id 10 means no softkey. With right false, frame 4 is anchored at x 128 and the label at
	 * 107. Otherwise frame 5 is at x 0 and the label at 21.
	 */
	private static void drawSoftkey(int textId, boolean right)
	{
		int left = !right ? 1 : 0;
		fontSprite[0].palette = 0;
		if (textId == 10)
			return;
		int frame;
		int x;
		if (left != 0)
		{
			frame = 4;
			x = 107;
		}
		else
		{
			frame = 5;
			x = 21;
		}
		layers[0].drawFrame(gfx, frame, left != 0 ? 128 : 0, 128, 0);
		drawStringById(textId, x, 127, 33);
	}

	private static void drawBackground()
	{
		// Loaded once and cached. If loading throws, the image stays null and the next call tries
		// again.
		if (backgroundImage == null)
		{
			try
			{
				Assets.open("/5");
				backgroundImage = Assets.loadImage(0);
				Assets.close();
			}
			catch (Exception e) {}
		}
		gfx.drawImage(backgroundImage, 0, 0, 0);
		// Screens in states 14 to 17 skip the overlay of lines on every second row.
		if (currentScene != 15 && currentScene != 14 && currentScene != 16 && currentScene != 17)
		{
			// scanline overlay
			int color = 10724259;
			int y = 0;
			gfx.setColor(color);
			for (; y < 128; y += 2)
				gfx.drawLine(0, y, 128, y);
		}
		if (currentScene == 15)
		{
			drawStringById(166, 64, 126, 33);
			fontSprite[0].setPalette(0);
		}
	}

	private static void redrawBackground(int height, int mode)
	{
		// Only modes 0 and 2 repaint. The clip is limited to the band below the top bar and then
		// restored to the full screen.
		int redraw = mode != 2 && mode != 0 ? 0 : 1;
		int top = layers[1].getFrameHeight(0);
		if (redraw != 0)
		{
			setClipRect(0, top, 128, height);
			drawBackground();
			setClipRect(0, 0, 128, 128);
		}
	}

	private static void drawHud(boolean hideTitle)
	{
		if (!hideTitle)
		{
			int y = layers[1].getFrameHeight(0) / 2 + 1;
			String title = Assets.getText(titleTextId);
			if (currentScene == 36)
				drawText(Assets.getText(102), 118, y, 10);
			fontSprite[0].palette = 0;
			drawText(title, 10, y, 6);
		}
		if (currentScene != 20 && currentScene != 21 && currentScene != 19)
		{
			int y = 128 - layers[1].getFrameHeight(1) - 10 + 2;
			// Rank progress scaled to 128 pixels. For example, 5 of 20 points gives 640 / 20 = 32,
			// and the top rank gives the full width.
			int width = playerLevel < levelXpTable.length ? (xp << 7) / levelXpTable[playerLevel] : 128;
			if (36 == currentScene)
			{
				y -= 12;
				setClipRect(0, y, 128, 1);
				drawBackground();
				gfx.setColor(barColor);
				fillClippedRect(0, y, width, 1);
				setClipRect(0, 0, 128, 128);
				layers[1].drawFrame(gfx, 1, 64, 117, 0);
				if (sceneStep == 0)
				{
					setClipRect(0, 107, 128, 11);
					drawBackground();
					setClipRect(0, 0, 128, 128);
				}
			}
			fontSprite[0].palette = 0;
			drawScore();
		}
	}

	private static void setCursor(int x, int y)
	{
		cursorX = x;
		cursorY = y;
	}

	private static void moveCursor(int x, int y)
	{
		cursorX = x;
		cursorY = y;
	}

	private static boolean toggleOption(int option)
	{
		boolean changed = false;
		if (option == 0)
		{
			if (keyState[6] < 0 || keyState[13] < 0)
			{
				// Sound alternates between 0 and 1. Turning it on restarts with sound 4.
				musicSetting = (musicSetting + 1) % 2;
				changed = true;
			}
			if (changed)
			{
				if (musicSetting == 0)
				{
					Assets.stopMusic();
				}
				else
				{
					Assets.stopMusic();
					Assets.playSound(4);
				}
			}
		}
		else if (option == 1 && (keyState[6] < 0 || keyState[13] < 0))
		{
			metricUnits = !metricUnits;
			changed = true;
		}
		if (changed)
			syncRecordStore(true);
		return changed;
	}

	/**
	 * Must be followed by endBuffer. A second call before endBuffer would overwrite the saved
	 * Graphics with the buffer's own.
	 */
	private static void beginBuffer()
	{
		if (offscreenImage == null)
			offscreenGfx = (offscreenImage = Image.createImage(128, 128)).getGraphics();
		savedGraphics = gfx;
		gfx = offscreenGfx;
	}

	private static void endBuffer()
	{
		gfx = savedGraphics;
		savedGraphics = null;
	}

	private static void drawBuffer()
	{
		if (offscreenImage != null)
			gfx.drawImage(offscreenImage, 0, 0, 0);
	}

	/**
	 * While the phase is -1, the timer counts down by scaledDelta, and the phase becomes 0 once it
	 * reaches zero. After that, each call resets the timer and advances the phase.
	 */
	private static void updateBlink()
	{
		if (blinkPhase == -1)
		{
			if ((blinkTimer -= scaledDelta) <= 0)
			{
				blinkPhase = 0;
				return;
			}
		}
		else
		{
			blinkTimer = 16000;
			blinkPhase++;
		}
	}

	private static void drawPulse(int x, int y)
	{
		// The phase is the low nine bits of elapsedTime, which gives a cycle of 512 ms.
		RacerKart.drawSprite(layers[1], 0, x, y, (int) (elapsedTime & 0x1ffL), 512);
	}

	private static void drawArrow(int x, int y, boolean horizontal, int direction, boolean bright)
	{
		int anim;
		// Horizontal arrows use bit 0 of the direction and the bright flag to pick the animation.
		// Vertical arrows use bit 1. The frame comes from nowMillis modulo the frame count.
		if (horizontal)
		{
			if ((direction & 1) == 0)
				anim = bright ? 0 : 2;
			else
				anim = bright ? 1 : 3;
		}
		else if ((direction & 2) == 0)
			anim = 4;
		else
			anim = 5;
		int frames = layers[0].getAnimFrameCount(anim);
		layers[0].drawAnimation(gfx, anim, (int) (nowMillis % frames), x, y, 0);
	}

	private static void drawSelector(int textId, int unused, int offset)
	{
		int y = layers[1].getFrameHeight(0) + offset + layers[0].getFrameHeight(0) / 2;
		int width = layers[1].getFrameWidth(3) + 30;
		layers[1].getFrameHeight(3);
		int arrowWidth = layers[0].getFrameWidth(0);
		// Text 132 is split over two lines, with text 136 drawn 8 pixels below it.
		if (textId == 132)
		{
			drawStringById(textId, 64, y - 2 - 4, 3);
			drawStringById(136, 64, y - 2 + 4, 3);
		}
		else
			drawStringById(textId, 64, y - 2, 3);
		int frames = layers[0].getAnimFrameCount(0);
		layers[0].drawAnimation(gfx, 1, frameCounter % frames, 64 - width / 2 - arrowWidth / 2, y, 0);
		layers[0].drawAnimation(gfx, 0, frameCounter % frames, 64 + width / 2 + arrowWidth / 2, y, 0);
	}

	/**
	 * Fills area with x, y, width and height, in that order.
	 */
	private static void getListArea(int[] area)
	{
		area[0] = 0;
		area[1] = layers[1].getFrameHeight(0) + 47 + 1;
		area[2] = 128;
		area[3] = layers[0].getFrameHeight(0) + 1;
	}

	private static void drawIcon(int unused, int y)
	{
		int height = layers[1].getFrameHeight(3);
		int width = layers[0].getFrameWidth(0);
		layers[1].drawFrame(gfx, 3, 26 - width / 2, y - height / 2, 0);
	}

	private static void drawScore()
	{
		fontSprite[0].palette = 1;
		// The money value is capped at seven digits.
		if (money < 10000000)
			drawNumberAt(money, 65, 0, 2, 116, 36);
		else
			drawNumberAt(9999999, 65, 0, 2, 116, 36);
		fontSprite[0].palette = 0;
		// The rank label is placed left of the rank number, using the value drawNumberAt returns as
		// an offset from x 126.
		drawStringById(22, 126 - drawNumberAt(playerLevel, -1, 0, 126, 117, 40), 117, 40);
	}

	private static void drawStats()
	{
		computeWeights(upgradeStats, equipSlots);
		computeWeights(equippedPartWeights, equipLevels[raceChoices[0]]);
		drawStringById(137, 55, 44, 24);
		if (!metricUnits)
			drawStringById(138, 55, 52, 24);
		else
			drawStringById(139, 55, 52, 24);
		drawStringById(143, 55, 60, 24);
		drawStringById(145, 55, 68, 24);
		setComparePalette(carStats[raceChoices[0]][0], 0);
		int speed = scaleByWeight(carStats[raceChoices[0]][0], 0, upgradeStats);
		if (metricUnits)
			drawNumberAt(speed, 62, 0, 73, 44, 20);
		else
			drawNumberAt(speed * 1000 / 1609, 63, 0, 73, 44, 20);
		setComparePalette(carStats[raceChoices[0]][1], 1);
		drawNumberAt(scaleByWeight(carStats[raceChoices[0]][1], 1, upgradeStats), 64, 1, 73, 52, 20);
		setComparePalette(carStats[raceChoices[0]][2], 2);
		drawNumberAt(scaleByWeight(carStats[raceChoices[0]][2], 2, upgradeStats) * 10, 67, 0, 73, 60, 20);
		setComparePalette(carStats[raceChoices[0]][3], 3);
		drawNumberAt(scaleByWeight(carStats[raceChoices[0]][3], 3, upgradeStats), 72, 0, 73, 68, 20);
		fontSprite[0].palette = 0;
	}

	// horizontal carousel of 8 items, centred on the selected one
	private static void drawCarousel(int slot)
	{
		// Eases toward zero by a fraction of scaledDelta×3/4096, capped at the full distance, then
		// adds one more step so it can reach zero. For example, at -40 with scaledDelta 100: 300×40
		// >> 12 = 2, so -38, then -37.
		if ((scrollOffset += Math.min(Math.max(scaledDelta * 3, 0), 4096) * (0 - scrollOffset) >> 12) < 0)
			scrollOffset++;
		else if (scrollOffset > 0)
			scrollOffset--;
		int x = 25 + scrollOffset;
		int item = selectedIndex[slot];
		// Draws the selected item, then earlier items every 40 pixels to the left (wrapping 0 back
		// to 7) until one would start left of -40. Only the selected item uses palette 0.
		for (int frame = categoryFrames[item]; x + layers[2].getFrameOffset(frame, 0) > -40; frame = categoryFrames[item])
		{
			if (item == selectedIndex[slot])
				layers[2].setPalette(0);
			else
				layers[2].setPalette(1);
			layers[2].drawFrame(gfx, frame, x, 11, 0);
			if (choiceFlags[item] != 0 && 31 != currentScene)
				drawItemMarker(frame, x);
			item--;
			x -= 40;
			if (item < 0)
				item = 7;
		}
		// The second pass starts one slot to the right of the selection and fills until past the
		// right edge, always using the dimmed palette.
		int nextX = 25 + scrollOffset + 40;
		int next;
		if ((next = selectedIndex[slot] + 1) == 8)
			next = 0;
		int nextFrame = categoryFrames[next];
		layers[2].setPalette(1);
		for (; nextX + layers[2].getFrameOffset(nextFrame, 0) < 128; nextFrame = categoryFrames[next])
		{
			layers[2].drawFrame(gfx, nextFrame, nextX, 11, 0);
			if (next != 8 && choiceFlags[next] != 0 && 31 != currentScene)
				drawItemMarker(nextFrame, nextX);
			nextX += 40;
			if (++next == 8)
				next = 0;
		}
	}

	private static void drawItemMarker(int frame, int x)
	{
		drawMarker(x + layers[2].getFrameOffset(frame, 0), 15);
	}

	private static void drawMarker(int x, int y)
	{
		RacerKart.drawSprite(layers[1], 0, x, y, (int) (elapsedTime & 0x1ffL), 512);
	}

	private static void drawSlotMarkers()
	{
		updateBlink();
		for (int i = 0; i < choiceCount; i++)
		{
			int x = 14 + i * 25;
			if (activeFlags[i] < 0 && choiceFlags[i] != -1)
				drawPulse(x + 97, 30);
		}
	}

	private static void drawConfirmDialog(int x, int y, int width, int height, int value, int choice)
	{
		int centerX = x + width / 2;
		int textY = y + 19;
		drawTextLines(Assets.getText(25), centerX, textY, 3);
		drawNumberAt(value, 65, 0, centerX, textY, 3);
		int leftX;
		// Buttons sit at one third and two thirds of the width. For example, x 0 and width 120
		// give 40 and 80.
		int rightX = (leftX = x + width / 3) + width / 3;
		int buttonY;
		cursorY = buttonY = y + 52 - 6;
		drawStringById(120, leftX, buttonY, 3);
		// A choice other than 0 or 1 leaves cursorX at its previous value.
		if (choice == 0)
			cursorX = leftX - Sprite.lastTextWidth / 2;
		drawStringById(121, rightX, buttonY, 3);
		if (choice == 1)
			cursorX = rightX - Sprite.lastTextWidth / 2;
		drawArrow(cursorX, cursorY, true, 0, false);
	}

	private static void drawMessageBox(int x, int y, int width, int height)
	{
		int centerX = x + width / 2;
		int centerY = y + height / 2;
		drawTextLines(wrapText(Assets.getText(26), 0, width), centerX, centerY, 3);
	}

	private static void drawShopList()
	{
		int parent = activeMenu - 1;
		// Parent selection 0 shows colour swatches. Any other value shows the part list for that
		// category.
		int colorMenu = selectedIndex[parent] == 0 ? 1 : 0;
		int[] bounds = new int[4];
		layers[0].getFrameBounds(bounds, 2, 0, 0, 0);
		int arrowWidth = bounds[2] - bounds[0];
		if (colorMenu != 0)
		{
			int length = colorArrays[raceChoices[0]].length;
			int x = (cursorX = arrowWidth + 44) + 4;
			// Swatches are 8 pixels apart and centred on popupY + popupHeight/2. For example, 3
			// swatches start 11 pixels above the centre.
			int y = ((popupY << 1) + popupHeight) / 2 - (length << 3) / 2 + 1;
			// The width keeps the swatch centred on x 42 + 42. For example, with an arrow 6 pixels
			// wide: cursorX 50, x 54, width 60.
			int width = 84 - (x - 42 << 1);
			for (int i = 0; i < length; i++)
			{
				gfx.setColor(colorArrays[raceChoices[0]][i]);
				fillClippedRect(x, y, width, 4);
				gfx.setColor(0);
				gfx.drawRect(x, y, width, 4);
				gfx.setColor(16777215);
				gfx.drawRect(x - 1, y - 1, width + 2, 6);
				if (i == selectedIndex[activeMenu])
					cursorY = y + 4;
				y += 8;
			}
			drawArrow(cursorX, cursorY, true, 0, false);
			return;
		}
		int lineHeight = fontSprite[0].fontMetrics[2] + fontSprite[0].fontMetrics[1];
		int textX = (cursorX = arrowWidth + 44) + 20;
		// The start is always 1.5 lines above the list centre, whatever the number of items.
		int y = ((popupY << 1) + popupHeight) / 2 - lineHeight * 3 / 2;
		int iconX = cursorX + textX >> 1;
		int length = partNameIds[selectedIndex[parent]].length;
		for (int i = 0; i < length; i++)
		{
			if (i == activeFlags[selectedIndex[activeMenu]])
				cursorY = y;
			if (partRankLocked[i] == 1)
				layers[1].drawFrame(gfx, 5, iconX, y, 0);
			if (choiceFlags[i] == 1)
			{
				int frame = frameCounter % layers[1].getAnimFrameCount(0);
				int width = layers[1].getFrameWidth(6);
				layers[1].drawAnimation(gfx, 0, frame, iconX - (width >> 1), y, 0);
			}
			// price is shown only for parts not owned yet
			if ((ownedPartMasks[raceChoices[0]][selectedIndex[parent]] >> i & 1) != 1)
				drawNumberAt(partPrices[selectedIndex[parent]][i], 65, 0, 125, y, 10);
			drawStringById(partNameIds[selectedIndex[parent]][i], textX, y, 6);
			y += lineHeight;
		}
		drawArrow(cursorX, cursorY, true, 0, false);
	}

	private static void drawGradientBar(int x, int y, int width, int unused, int[] colors)
	{
		// Draws exactly seven one-pixel rows, so colors needs at least seven entries.
		for (int i = 0; i < 7; i++)
		{
			gfx.setColor(colors[i]);
			gfx.drawLine(x, y, x + width, y);
			y++;
		}
	}

	// moves pending points into rank levels
	private static void applyPoints()
	{
		// Whole thresholds are spent level by level. For example, with thresholds {10, 20}, 4
		// points and 30 pending: 24 pending at level 1, then 4 left at level 2. Those 4 stay
		// pending, because the top rank stops the loop.
		if (playerLevel <= levelXpTable.length)
		{
			while (playerLevel < levelXpTable.length && xpPending > 0)
			{
				int needed = levelXpTable[playerLevel] - xp;
				if (xpPending >= needed)
				{
					xpPending -= needed;
					playerLevel++;
					xp = 0;
					continue;
				}
				xp += xpPending;
				xpPending = 0;
			}
		}
	}

	static void resetTimer()
	{
		timerStop = 0L;
		timerStart = System.currentTimeMillis();
	}

	static int getElapsed()
	{
		if (timerStop != 0L)
			return (int) (timerStop - timerStart);
		return (int) (System.currentTimeMillis() - timerStart);
	}

	/**
	 * Freezes the stopwatch when a race is paused; scene 41 moves timerStart on by the paused time
	 * and clears timerStop.
	 */
	private static void stopTimer()
	{
		// Only the first stop counts, until resetTimer clears it.
		if (timerStop == 0L)
			timerStop = System.currentTimeMillis();
	}

	private static void drawStripes(int x1, int y1, int x2, int y2, int bottom, int colorA, int colorB, int count)
	{
		// Each band is two triangles forming a quadrilateral between x1 and x2. Integer division
		// can leave the last rows above bottom unfilled.
		int step = (bottom - y1) / count;
		for (int i = 0; i < count; i++)
		{
			gfx.setColor(i % 2 == 0 ? colorA : colorB);
			fillTriangle(x1, y1 + i * step, x2, y2 + i * step, x2, y2 + i * step + step);
			fillTriangle(x1, y1 + i * step, x2, y2 + i * step + step, x1, y1 + i * step + step);
		}
	}

	private static void drawLoading(int y, int progress, boolean full)
	{
		y--;
		// The frame, track and text are redrawn only at the start or on request. Later calls just
		// paint the red fill over them.
		if (progress == 0 || full)
		{
			drawBackground();
			if (currentScene == 39)
			{
				fontSprite[0].palette = 0;
				drawTextLines(wrapText(loadingText, 0, 108), 64, 54, 3);
			}
			gfx.setColor(0);
			gfx.drawRect(38, y - 1, 51, 3);
			gfx.setColor(4737096);
			fillClippedRect(39, y, 50, 2);
			fontSprite[0].palette = 0;
			drawText(footerText, 64, y - 1 - 2, 33);
		}
		if (progress > 0)
		{
			gfx.setColor(16711680);
			// Maps progress 0 to 26 onto the 50-pixel track. For example, 13 gives 1300/26/2 = 25.
			fillClippedRect(39, y, progress * 100 / 26 / 2, 2);
		}
	}

	/**
	 * Screen shake of the racer class (duration, direction dx and dy in -1..1, intensity in
	 * pixels); the race frame applies it.
	 */
	static void startShake(int duration, int dx, int dy, int intensity)
	{
		shakeTime = duration;
		shakeX = dx;
		shakeY = dy;
		shakeSize = intensity;
	}
}
