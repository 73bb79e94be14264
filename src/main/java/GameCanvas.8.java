/*
 * Draws and drives the menu and garage screens of a 128×128 game canvas, plus a few helpers for
 * sprite layering, rank points and a stopwatch. Everything is static: the current Graphics in gfx,
 * the key states, the menu stack and the selection slots are shared by every method, so drawing
 * helpers only work after gfx and the sprite and font arrays are set. Menu navigation reads rows of
 * menuTextTable and moves through a stack of menu ids, and each menu change calls setScene with the
 * new row's first column. Drawing can be sent to an offscreen image by putting beginBuffer and
 * endBuffer around the calls, and drawBuffer then copies that image to the screen.
 */
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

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
	private static int[][] carInfo;
	private static int[] cheatSequence;
	private static int[] garageMenuItems;
	private static int[] garageMenuItemsAlt;
	static Graphics gfx = null;
	private static long frameTime;
	/**
	 * Key array: a negative entry counts as pressed. Indexes 6 and 13 act as confirm throughout,
	 * and 14 is cleared when a confirm key opens a menu.
	 */
	static byte[] keyState;
	private static byte[] bufferA;
	private static byte[] bufferB;
	private static long nowMillis;
	private static boolean canShow = false;
	static int frameCounter = 0;
	private static long elapsedTime = 0L;
	static int currentScene;
	private static byte sceneStep;
	private static boolean sceneEntered;
	private static boolean interrupted;
	private static String playerName;
	static int scaledDelta;
	private static Graphics offscreenGfx;
	private static Image offscreenImage;
	private static Graphics savedGraphics = null;
	private static Image backgroundImage;
	private static String footerText;
	/**
	 * One selected index per menu level. openMenu resets the first ten, so this array and
	 * changedFlags need at least ten entries.
	 */
	private static int[] selectedIndex;
	private static int menuDirection;
	private static boolean hasFocus;
	private static boolean[] changedFlags;
	private static int[] menuStack;
	private static int activeMenu;
	private static int currentMenu;
	private static byte[] flags;
	static boolean hasLeader;
	static int[] counters2;
	private static int[] itemFrames;
	private static int[][] enemyPositions;
	private static int[][] bulletList;
	private static int[] colorsA;
	private static int[] upgradeStats;
	private static byte[][] equipLevels;
	private static byte[] equipSlots;
	private static byte[][] gridValues;
	private static int[][] colorArrays;
	private static short[][] bossTiles;
	private static byte[] activeFlags;
	private static byte[] choiceFlags;
	private static byte[] bgBytes;
	private static byte choiceCount;
	/**
	 * Pixel shift of the carousel, eased back toward zero each frame by drawCarousel.
	 */
	private static int scrollOffset;
	private static int cursorX;
	private static int cursorY;
	private static int[][][] cellIndex;
	private static int blinkTimer = 0;
	private static int blinkPhase = -1;
	private static boolean gameOver;
	static int difficulty2;
	private static int money;
	private static int xp;
	private static int xpPending;
	private static byte playerLevel = 0;
	private static byte[] bestTiers;
	private static byte unlockedCars;
	private static Sprite[] layers;
	static Sprite[] button;
	private static String dataFileName;
	private static int cameraCol;
	static int segmentCount;
	static int[] bandSegment;
	/**
	 * Per-layer count of sprites stored in the matching row of enemyGrid. Used as the insertion
	 * end of that row.
	 */
	private static short[] brightness;
	private static RacerKart[][] enemyGrid;
	/**
	 * Per-layer count of entries in the matching row of itemGrid.
	 */
	private static short[] ammoCounts;
	private static RacerKart[][] itemGrid;
	private static int layoutX;
	private static int barColor;
	private static int popupY;
	private static int popupHeight;
	/**
	 * Points needed to leave each rank level. A playerLevel equal to its length means the top rank.
	 */
	private static byte[] levelXpTable;
	private static long timerStart;
	/**
	 * Zero means the stopwatch is still running. Any other value freezes the result of getElapsed.
	 */
	private static long timerStop;

	/**
	 * Adds an active sprite to its layer row in enemyGrid, keeping the row sorted by descending
	 * segProgress. Kinds 0 and 4 are also appended to itemGrid.
	 */
	private static void insertSprite(RacerKart sprite)
	{
		if (!sprite.active)
			return;
		int layer = sprite.segment - bandSegment[0];
		// Layers are relative to bandSegment[0] and wrap by segmentCount. For example, with base 10,
		// segmentCount 12 and sprite segment 3, the result is -7 + 12 = 5.
		if (layer < 0) layer += segmentCount;
		
		// Layers 0 to 6 always qualify. Layer 7 qualifies only with segProgress below cameraCol, and
		// higher layers are ignored.
		if (layer < 7 || (layer == 7 && sprite.segProgress < cameraCol)) {
			if (!sprite.projectToScreen(layer)) return;
			int column = brightness[layer];
			RacerKart[] layerArray = enemyGrid[layer];
			// A full row drops the sprite from enemyGrid without notice. The itemGrid append below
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
				brightness[layer]++;
			}
			if (sprite.kind == 0 || sprite.kind == 4) {
				itemGrid[layer][ammoCounts[layer]] = sprite;
				ammoCounts[layer]++;
			}
		}
	}

	/**
	 * Counts the set bits of unlockedCars among its lowest carInfo.length bits. For example, mask 5
	 * with three flags gives 2.
	 */
	private static int countFlags()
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
	private static void countCellStates(int[] states)
	{
		states[0] = 0;
		states[1] = 0;
		states[2] = 0;
		for (int i=0; i < cellIndex.length; i++)
		{		
			for (int j=0; j < cellIndex[i].length; j++)
			{				
				// Each row i owns six consecutive bestTiers entries, and the cell's first field
				// picks one of them.
				int idx = i*6 + cellIndex[i][j][0];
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
		hasFocus = true;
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
			hasFocus = true;
			setScene(menuTextTable[currentMenu][0]);
		}
	}

	// returns true when a confirm key is pressed on a freshly opened menu
	private static boolean handleMenuKeys(int slot, int count, int prevKey, int nextKey, boolean wrap)
	{
		// Prev and next are checked on their own, so both can apply in the same call. Without
		// wrap, the selection stays at the edge, but changedFlags is still set.
		menuDirection = 0;
		if (hasFocus && (keyState[6] < 0 || keyState[13] < 0))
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
		button[0].palette = 0;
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
		int offsetX = 0;
		int offsetY = 0;
		button[0].palette = 0;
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
			int offset = 0;
			int color = 10724259;
			int y = 0;
			gfx.setColor(color);
			for (; y < 128; y += 2)
				gfx.drawLine(0, y, 128, y);
		}
		if (currentScene == 15)
		{
			drawStringById(166, 64, 126, 33);
			button[0].setPalette(0);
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
			String title = Assets.getText(layoutX);
			if (currentScene == 36)
				drawText(Assets.getText(102), 118, y, 10);
			button[0].palette = 0;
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
			button[0].palette = 0;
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
				difficulty2 = (difficulty2 + 1) % 2;
				changed = true;
			}
			if (changed)
			{
				if (difficulty2 == 0)
				{
					Assets.stopSound();
				}
				else
				{
					Assets.stopSound();
					Assets.playSound(4);
				}
			}
		}
		else if (option == 1 && (keyState[6] < 0 || keyState[13] < 0))
		{
			gameOver = !gameOver;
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
		button[0].palette = 1;
		// The money value is capped at seven digits.
		if (money < 10000000)
			drawNumberAt(money, 65, 0, 2, 116, 36);
		else
			drawNumberAt(9999999, 65, 0, 2, 116, 36);
		button[0].palette = 0;
		// The rank label is placed left of the rank number, using the value drawNumberAt returns as
		// an offset from x 126.
		drawStringById(22, 126 - drawNumberAt(playerLevel, -1, 0, 126, 117, 40), 117, 40);
	}

	private static void drawStats()
	{
		computeWeights(upgradeStats, equipSlots);
		computeWeights(colorsA, equipLevels[flags[0]]);
		drawStringById(137, 55, 44, 24);
		if (!gameOver)
			drawStringById(138, 55, 52, 24);
		else
			drawStringById(139, 55, 52, 24);
		drawStringById(143, 55, 60, 24);
		drawStringById(145, 55, 68, 24);
		setDirection(bossTiles[flags[0]][0], 0);
		int speed = scaleByWeight(bossTiles[flags[0]][0], 0, upgradeStats);
		if (gameOver)
			drawNumberAt(speed, 62, 0, 73, 44, 20);
		else
			drawNumberAt(speed * 1000 / 1609, 63, 0, 73, 44, 20);
		setDirection(bossTiles[flags[0]][1], 1);
		drawNumberAt(scaleByWeight(bossTiles[flags[0]][1], 1, upgradeStats), 64, 1, 73, 52, 20);
		setDirection(bossTiles[flags[0]][2], 2);
		drawNumberAt(scaleByWeight(bossTiles[flags[0]][2], 2, upgradeStats) * 10, 67, 0, 73, 60, 20);
		setDirection(bossTiles[flags[0]][3], 3);
		drawNumberAt(scaleByWeight(bossTiles[flags[0]][3], 3, upgradeStats), 72, 0, 73, 68, 20);
		button[0].palette = 0;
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
		for (int frame = itemFrames[item]; x + layers[2].getFrameOffset(frame, 0) > -40; frame = itemFrames[item])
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
		int nextFrame = itemFrames[next];
		layers[2].setPalette(1);
		for (; nextX + layers[2].getFrameOffset(nextFrame, 0) < 128; nextFrame = itemFrames[next])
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
		drawTextOutlined(Assets.getText(25), centerX, textY, 3);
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
		drawTextOutlined(wrapText(Assets.getText(26), 0, width), centerX, centerY, 3);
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
			int length = colorArrays[flags[0]].length;
			int x = (cursorX = arrowWidth + 44) + 4;
			// Swatches are 8 pixels apart and centred on popupY + popupHeight/2. For example, 3
			// swatches start 11 pixels above the centre.
			int y = ((popupY << 1) + popupHeight) / 2 - (length << 3) / 2 + 1;
			// The width keeps the swatch centred on x 42 + 42. For example, with an arrow 6 pixels
			// wide: cursorX 50, x 54, width 60.
			int width = 84 - (x - 42 << 1);
			for (int i = 0; i < length; i++)
			{
				gfx.setColor(colorArrays[flags[0]][i]);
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
		int lineHeight = button[0].fontMetrics[2] + button[0].fontMetrics[1];
		int textX = (cursorX = arrowWidth + 44) + 20;
		// The start is always 1.5 lines above the list centre, whatever the number of items.
		int y = ((popupY << 1) + popupHeight) / 2 - lineHeight * 3 / 2;
		int iconX = cursorX + textX >> 1;
		int length = enemyPositions[selectedIndex[parent]].length;
		for (int i = 0; i < length; i++)
		{
			if (i == selectedIndex[activeMenu])
				cursorY = y;
			if (bgBytes[i] == 1)
				layers[1].drawFrame(gfx, 5, iconX, y, 0);
			if (choiceFlags[i] == 1)
			{
				int frame = frameCounter % layers[1].getAnimFrameCount(0);
				int width = layers[1].getFrameWidth(6);
				layers[1].drawAnimation(gfx, 0, frame, iconX - (width >> 1), y, 0);
			}
			// price is shown only for parts not owned yet
			if ((gridValues[flags[0]][selectedIndex[parent]] >> i & 1) != 1)
				drawNumberAt(bulletList[selectedIndex[parent]][i], 65, 0, 125, y, 10);
			drawStringById(enemyPositions[selectedIndex[parent]][i], textX, y, 6);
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

	/**
	 * Fills a triangle in the current colour on gfx. Not private: the racer class calls it too.
	 */
	static void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3)
	{
		gfx.fillTriangle(x1, y1, x2, y2, x3, y3);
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
				button[0].palette = 0;
				drawTextOutlined(wrapText(dataFileName, 0, 108), 64, 54, 3);
			}
			gfx.setColor(0);
			gfx.drawRect(38, y - 1, 51, 3);
			gfx.setColor(4737096);
			fillClippedRect(39, y, 50, 2);
			button[0].palette = 0;
			drawText(footerText, 64, y - 1 - 2, 33);
		}
		if (progress > 0)
		{
			gfx.setColor(16711680);
			// Maps progress 0 to 26 onto the 50-pixel track. For example, 13 gives 1300/26/2 = 25.
			fillClippedRect(39, y, progress * 100 / 26 / 2, 2);
		}
	}
}
