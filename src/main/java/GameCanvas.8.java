/*
 * Draws and drives the menu and garage screens of a 128×128 game canvas, plus a few helpers for
 * sprite layering, rank points and a stopwatch. Everything is static: the current Graphics in g,
 * the key states, the menu stack and the selection slots are shared by every method, so drawing
 * helpers only work after g and the sprite and font arrays are set. Menu navigation reads rows of
 * menuTable and moves through a stack of menu ids, and each menu change calls setState with the
 * new row's first column. Drawing can be sent to an offscreen image by putting beginBuffer and
 * endBuffer around the calls, and drawBuffer then copies that image to the screen.
 */
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable {
	private static int[] offsetTable;
	private static int[] indexTable;
	private static int[] valueTable;
	private static int[] limitTable;
	private static int[] stepTable;
	private static int[] sizeTable;
	private static int[][] menuTable;
	private static byte[] flagBytes;
	private static int[] posTable;
	private static int[] speedTable;
	private static int[] countTable;
	private static int[][] flagTable;
	private static int[] pointsX;
	private static int[] pointsY;
	private static int[] pointsZ;
	static Graphics g = null;
	private static long timeStamp;
	/**
	 * Key array: a negative entry counts as pressed. Indexes 6 and 13 act as confirm throughout,
	 * and 14 is cleared when a confirm key opens a menu.
	 */
	static byte[] keyStates;
	private static byte[] stateBytes;
	private static byte[] saveBytes;
	private static long animTicks;
	private static boolean ready = false;
	static int frameCounter = 0;
	private static long elapsedMs = 0L;
	static int state;
	private static byte hudMode;
	private static boolean busy;
	private static boolean dirty;
	private static String message;
	static int deltaTicks;
	private static Graphics bufferGraphics;
	private static Image bufferImage;
	private static Graphics savedGraphics = null;
	private static Image backgroundImage;
	private static String loadingText;
	/**
	 * One selected index per menu level. openMenu resets the first ten, so this array and
	 * menuMoved need at least ten entries.
	 */
	private static int[] menuSelection;
	private static int menuDirection;
	private static boolean menuChanged;
	private static boolean[] menuMoved;
	private static int[] menuStack;
	private static int menuDepth;
	private static int currentMenu;
	private static byte[] selection;
	static boolean running;
	static int[] sharedValues;
	private static int[] itemFrames;
	private static int[][] itemTextIds;
	private static int[][] itemPrices;
	private static int[] bikeStats;
	private static int[] upgradeStats;
	private static byte[][] bikeStatData;
	private static byte[] upgradeData;
	private static byte[][] ownedParts;
	private static int[][] bikeColors;
	private static short[][] statIds;
	private static byte[] slotStates;
	private static byte[] highlightFlags;
	private static byte[] checkFlags;
	private static byte slotCount;
	/**
	 * Pixel shift of the carousel, eased back toward zero each frame by drawCarousel.
	 */
	private static int scrollOffset;
	private static int cursorX;
	private static int cursorY;
	private static int[][][] cellIndex;
	private static int blinkTimer = 0;
	private static int blinkPhase = -1;
	private static boolean metricUnits;
	static int soundMode;
	private static int score;
	private static int rankPoints;
	private static int pendingPoints;
	private static byte rankLevel = 0;
	private static byte[] bestTiers;
	private static byte bitMask;
	private static Sprite[] sprites;
	static Sprite[] fonts;
	private static String loadingTitle;
	private static int cameraCol;
	static int itemCount;
	static int[] baseIndex;
	/**
	 * Per-layer count of sprites stored in the matching row of enemyGrid. Used as the insertion
	 * end of that row.
	 */
	private static short[] brightness;
	private static Sprite2[][] enemyGrid;
	/**
	 * Per-layer count of entries in the matching row of itemGrid.
	 */
	private static short[] ammoCounts;
	private static Sprite2[][] itemGrid;
	private static int titleTextId;
	private static int barColor;
	private static int listTop;
	private static int listHeight;
	/**
	 * Points needed to leave each rank level. A rankLevel equal to its length means the top rank.
	 */
	private static byte[] rankThresholds;
	private static long timerStart;
	/**
	 * Zero means the stopwatch is still running. Any other value freezes the result of getElapsed.
	 */
	private static long timerStop;

	/**
	 * Adds an active sprite to its layer row in enemyGrid, keeping the row sorted by descending
	 * priority. Kinds 0 and 4 are also appended to itemGrid.
	 */
	private static void insertSprite(Sprite2 sprite)
	{
		if (!sprite.active)
			return;
		int layer = sprite.layer - baseIndex[0];
		// Layers are relative to baseIndex[0] and wrap by itemCount. For example, with base 10,
		// itemCount 12 and sprite layer 3, the result is -7 + 12 = 5.
		if (layer < 0) layer += itemCount;
		
		// Layers 0 to 6 always qualify. Layer 7 qualifies only below cameraCol priority, and
		// higher layers are ignored.
		if (layer < 7 || (layer == 7 && sprite.priority < cameraCol)) {
			if (!sprite.canPlace(layer)) return;
			int column = brightness[layer];
			Sprite2[] layerArray = enemyGrid[layer];
			// A full row drops the sprite from enemyGrid without notice. The itemGrid append below
			// still runs.
			if (column < layerArray.length) {
				// keep the layer sorted by descending priority
				int index = 0;
				while (index < column && layerArray[index].priority >= sprite.priority) index++;
				// Equal priorities stay in arrival order, because the scan above stops only at a
				// strictly lower priority.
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
	 * Counts the set bits of bitMask among its lowest flagTable.length bits. For example, mask 5
	 * with three flags gives 2.
	 */
	private static int countFlags()
	{
		int count = 0;
		for (int i = 0; i < flagTable.length; i++)
			if (((bitMask >> i) & 1) == 1) count++;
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
			menuSelection[i] = 0;
			menuMoved[i] = false;
		}
		menuDepth = 0;
		currentMenu = menu;
		menuChanged = true;
	}

	/**
	 * menuTable rows hold the state in column 0, the softkey text ids in columns 1 and 2, and the
	 * target menu ids from column 3 on. A target of -1 acts as back.
	 */
	private static void selectMenuItem(int item)
	{
		int next;
		if ((next = menuTable[currentMenu][item + 3]) == -1)
		{
			menuBack();
			return;
		}
		int nextState = menuTable[next][0];
		// The current menu is pushed before switching, so menuBack can return to it. The stack
		// depth is not checked against menuStack's length.
		menuStack[menuDepth] = currentMenu;
		if (-1 == nextState)
			menuFeedback(true);
		setState(nextState);
		currentMenu = next;
		menuDepth++;
	}

	/**
	 * At the root (depth 0) nothing happens.
	 */
	private static void menuBack()
	{
		if (menuDepth > 0)
		{
			menuDepth--;
			currentMenu = menuStack[menuDepth];
			menuChanged = true;
			setState(menuTable[currentMenu][0]);
		}
	}

	// returns true when a confirm key is pressed on a freshly opened menu
	private static boolean handleMenuKeys(int slot, int count, int prevKey, int nextKey, boolean wrap)
	{
		// Prev and next are checked on their own, so both can apply in the same call. Without
		// wrap, the selection stays at the edge, but menuMoved is still set.
		menuDirection = 0;
		if (menuChanged && (keyStates[6] < 0 || keyStates[13] < 0))
		{
			if (keyStates[14] < 0)
				keyStates[14] = 0;
			return true;
		}
		if (keyStates[prevKey] < 0)
		{
			menuDirection = -1;
			if (menuSelection[slot] == 0)
			{
				if (wrap)
					menuSelection[slot] = count - 1;
			}
			else
				menuSelection[slot] = menuSelection[slot] - 1;
			menuMoved[slot] = true;
		}
		if (keyStates[nextKey] < 0)
		{
			menuDirection = 1;
			if (menuSelection[slot] == count - 1)
			{
				if (wrap)
					menuSelection[slot] = 0;
			}
			else
				menuSelection[slot] = menuSelection[slot] + 1;
			menuMoved[slot] = true;
		}
		return false;
	}

	private static void drawMenuSoftkeys(boolean left, boolean right)
	{
		fonts[0].style = 0;
		if (left)
			drawSoftkey(menuTable[currentMenu][1], false);
		if (right)
			drawSoftkey(menuTable[currentMenu][2], true);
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
		fonts[0].style = 0;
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
		sprites[0].draw(g, frame, left != 0 ? 128 : 0, 128, 0);
		drawLabel(textId, x, 127, 33);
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
		g.drawImage(backgroundImage, 0, 0, 0);
		// Screens in states 14 to 17 skip the overlay of lines on every second row.
		if (state != 15 && state != 14 && state != 16 && state != 17)
		{
			// scanline overlay
			int offset = 0;
			int color = 10724259;
			int y = 0;
			g.setColor(color);
			for (; y < 128; y += 2)
				g.drawLine(0, y, 128, y);
		}
		if (state == 15)
		{
			drawLabel(166, 64, 126, 33);
			fonts[0].setPalette(0);
		}
	}

	private static void redrawBackground(int height, int mode)
	{
		// Only modes 0 and 2 repaint. The clip is limited to the band below the top bar and then
		// restored to the full screen.
		int redraw = mode != 2 && mode != 0 ? 0 : 1;
		int top = sprites[1].getHeight(0);
		if (redraw != 0)
		{
			setClip(0, top, 128, height);
			drawBackground();
			setClip(0, 0, 128, 128);
		}
	}

	private static void drawHud(boolean hideTitle)
	{
		if (!hideTitle)
		{
			int y = sprites[1].getHeight(0) / 2 + 1;
			String title = Assets.getString(titleTextId);
			if (state == 36)
				drawString(Assets.getString(102), 118, y, 10);
			fonts[0].style = 0;
			drawString(title, 10, y, 6);
		}
		if (state != 20 && state != 21 && state != 19)
		{
			int y = 128 - sprites[1].getHeight(1) - 10 + 2;
			// Rank progress scaled to 128 pixels. For example, 5 of 20 points gives 640 / 20 = 32,
			// and the top rank gives the full width.
			int width = rankLevel < rankThresholds.length ? (rankPoints << 7) / rankThresholds[rankLevel] : 128;
			if (36 == state)
			{
				y -= 12;
				setClip(0, y, 128, 1);
				drawBackground();
				g.setColor(barColor);
				fillRect(0, y, width, 1);
				setClip(0, 0, 128, 128);
				sprites[1].draw(g, 1, 64, 117, 0);
				if (hudMode == 0)
				{
					setClip(0, 107, 128, 11);
					drawBackground();
					setClip(0, 0, 128, 128);
				}
			}
			fonts[0].style = 0;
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
			if (keyStates[6] < 0 || keyStates[13] < 0)
			{
				// Sound alternates between 0 and 1. Turning it on restarts with sound 4.
				soundMode = (soundMode + 1) % 2;
				changed = true;
			}
			if (changed)
			{
				if (soundMode == 0)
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
		else if (option == 1 && (keyStates[6] < 0 || keyStates[13] < 0))
		{
			metricUnits = !metricUnits;
			changed = true;
		}
		if (changed)
			menuFeedback(true);
		return changed;
	}

	/**
	 * Must be followed by endBuffer. A second call before endBuffer would overwrite the saved
	 * Graphics with the buffer's own.
	 */
	private static void beginBuffer()
	{
		if (bufferImage == null)
			bufferGraphics = (bufferImage = Image.createImage(128, 128)).getGraphics();
		savedGraphics = g;
		g = bufferGraphics;
	}

	private static void endBuffer()
	{
		g = savedGraphics;
		savedGraphics = null;
	}

	private static void drawBuffer()
	{
		if (bufferImage != null)
			g.drawImage(bufferImage, 0, 0, 0);
	}

	/**
	 * While the phase is -1, the timer counts down by deltaTicks, and the phase becomes 0 once it
	 * reaches zero. After that, each call resets the timer and advances the phase.
	 */
	private static void updateBlink()
	{
		if (blinkPhase == -1)
		{
			if ((blinkTimer -= deltaTicks) <= 0)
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
		// The phase is the low nine bits of elapsedMs, which gives a cycle of 512 ms.
		Sprite2.drawBlinking(sprites[1], 0, x, y, (int) (elapsedMs & 0x1ffL), 512);
	}

	private static void drawArrow(int x, int y, boolean horizontal, int direction, boolean bright)
	{
		int anim;
		// Horizontal arrows use bit 0 of the direction and the bright flag to pick the animation.
		// Vertical arrows use bit 1. The frame comes from animTicks modulo the frame count.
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
		int frames = sprites[0].getFrameCount(anim);
		sprites[0].drawAnimation(g, anim, (int) (animTicks % frames), x, y, 0);
	}

	private static void drawSelector(int textId, int unused, int offset)
	{
		int y = sprites[1].getHeight(0) + offset + sprites[0].getHeight(0) / 2;
		int width = sprites[1].getWidth(3) + 30;
		sprites[1].getHeight(3);
		int arrowWidth = sprites[0].getWidth(0);
		// Text 132 is split over two lines, with text 136 drawn 8 pixels below it.
		if (textId == 132)
		{
			drawLabel(textId, 64, y - 2 - 4, 3);
			drawLabel(136, 64, y - 2 + 4, 3);
		}
		else
			drawLabel(textId, 64, y - 2, 3);
		int frames = sprites[0].getFrameCount(0);
		sprites[0].drawAnimation(g, 1, frameCounter % frames, 64 - width / 2 - arrowWidth / 2, y, 0);
		sprites[0].drawAnimation(g, 0, frameCounter % frames, 64 + width / 2 + arrowWidth / 2, y, 0);
	}

	/**
	 * Fills area with x, y, width and height, in that order.
	 */
	private static void getListArea(int[] area)
	{
		area[0] = 0;
		area[1] = sprites[1].getHeight(0) + 47 + 1;
		area[2] = 128;
		area[3] = sprites[0].getHeight(0) + 1;
	}

	private static void drawIcon(int unused, int y)
	{
		int height = sprites[1].getHeight(3);
		int width = sprites[0].getWidth(0);
		sprites[1].draw(g, 3, 26 - width / 2, y - height / 2, 0);
	}

	private static void drawScore()
	{
		fonts[0].style = 1;
		// The score is capped at seven digits.
		if (score < 10000000)
			drawNumber(score, 65, 0, 2, 116, 36);
		else
			drawNumber(9999999, 65, 0, 2, 116, 36);
		fonts[0].style = 0;
		// The rank label is placed left of the rank number, using the value drawNumber returns as
		// an offset from x 126.
		drawLabel(22, 126 - drawNumber(rankLevel, -1, 0, 126, 117, 40), 117, 40);
	}

	private static void drawStats()
	{
		loadStats(upgradeStats, upgradeData);
		loadStats(bikeStats, bikeStatData[selection[0]]);
		drawLabel(137, 55, 44, 24);
		if (!metricUnits)
			drawLabel(138, 55, 52, 24);
		else
			drawLabel(139, 55, 52, 24);
		drawLabel(143, 55, 60, 24);
		drawLabel(145, 55, 68, 24);
		drawStat(statIds[selection[0]][0], 0);
		int speed = getStatValue(statIds[selection[0]][0], 0, upgradeStats);
		if (metricUnits)
			drawNumber(speed, 62, 0, 73, 44, 20);
		else
			drawNumber(speed * 1000 / 1609, 63, 0, 73, 44, 20);
		drawStat(statIds[selection[0]][1], 1);
		drawNumber(getStatValue(statIds[selection[0]][1], 1, upgradeStats), 64, 1, 73, 52, 20);
		drawStat(statIds[selection[0]][2], 2);
		drawNumber(getStatValue(statIds[selection[0]][2], 2, upgradeStats) * 10, 67, 0, 73, 60, 20);
		drawStat(statIds[selection[0]][3], 3);
		drawNumber(getStatValue(statIds[selection[0]][3], 3, upgradeStats), 72, 0, 73, 68, 20);
		fonts[0].style = 0;
	}

	// horizontal carousel of 8 items, centred on the selected one
	private static void drawCarousel(int slot)
	{
		// Eases toward zero by a fraction of deltaTicks×3/4096, capped at the full distance, then
		// adds one more step so it can reach zero. For example, at -40 with deltaTicks 100: 300×40
		// >> 12 = 2, so -38, then -37.
		if ((scrollOffset += Math.min(Math.max(deltaTicks * 3, 0), 4096) * (0 - scrollOffset) >> 12) < 0)
			scrollOffset++;
		else if (scrollOffset > 0)
			scrollOffset--;
		int x = 25 + scrollOffset;
		int item = menuSelection[slot];
		// Draws the selected item, then earlier items every 40 pixels to the left (wrapping 0 back
		// to 7) until one would start left of -40. Only the selected item uses palette 0.
		for (int frame = itemFrames[item]; x + sprites[2].getFrameOffset(frame, 0) > -40; frame = itemFrames[item])
		{
			if (item == menuSelection[slot])
				sprites[2].setPalette(0);
			else
				sprites[2].setPalette(1);
			sprites[2].draw(g, frame, x, 11, 0);
			if (highlightFlags[item] != 0 && 31 != state)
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
		if ((next = menuSelection[slot] + 1) == 8)
			next = 0;
		int nextFrame = itemFrames[next];
		sprites[2].setPalette(1);
		for (; nextX + sprites[2].getFrameOffset(nextFrame, 0) < 128; nextFrame = itemFrames[next])
		{
			sprites[2].draw(g, nextFrame, nextX, 11, 0);
			if (next != 8 && highlightFlags[next] != 0 && 31 != state)
				drawItemMarker(nextFrame, nextX);
			nextX += 40;
			if (++next == 8)
				next = 0;
		}
	}

	private static void drawItemMarker(int frame, int x)
	{
		drawMarker(x + sprites[2].getFrameOffset(frame, 0), 15);
	}

	private static void drawMarker(int x, int y)
	{
		Sprite2.drawBlinking(sprites[1], 0, x, y, (int) (elapsedMs & 0x1ffL), 512);
	}

	private static void drawSlotMarkers()
	{
		updateBlink();
		for (int i = 0; i < slotCount; i++)
		{
			int x = 14 + i * 25;
			if (slotStates[i] < 0 && highlightFlags[i] != -1)
				drawPulse(x + 97, 30);
		}
	}

	private static void drawConfirmDialog(int x, int y, int width, int height, int value, int choice)
	{
		int centerX = x + width / 2;
		int textY = y + 19;
		drawTextBlock(Assets.getString(25), centerX, textY, 3);
		drawNumber(value, 65, 0, centerX, textY, 3);
		int leftX;
		// Buttons sit at one third and two thirds of the width. For example, x 0 and width 120
		// give 40 and 80.
		int rightX = (leftX = x + width / 3) + width / 3;
		int buttonY;
		cursorY = buttonY = y + 52 - 6;
		drawLabel(120, leftX, buttonY, 3);
		// A choice other than 0 or 1 leaves cursorX at its previous value.
		if (choice == 0)
			cursorX = leftX - Sprite.frameWidth / 2;
		drawLabel(121, rightX, buttonY, 3);
		if (choice == 1)
			cursorX = rightX - Sprite.frameWidth / 2;
		drawArrow(cursorX, cursorY, true, 0, false);
	}

	private static void drawMessageBox(int x, int y, int width, int height)
	{
		int centerX = x + width / 2;
		int centerY = y + height / 2;
		drawTextBlock(wrapText(Assets.getString(26), 0, width), centerX, centerY, 3);
	}

	private static void drawShopList()
	{
		int parent = menuDepth - 1;
		// Parent selection 0 shows colour swatches. Any other value shows the part list for that
		// category.
		int colorMenu = menuSelection[parent] == 0 ? 1 : 0;
		int[] bounds = new int[4];
		sprites[0].getFrameBounds(bounds, 2, 0, 0, 0);
		int arrowWidth = bounds[2] - bounds[0];
		if (colorMenu != 0)
		{
			int length = bikeColors[selection[0]].length;
			int x = (cursorX = arrowWidth + 44) + 4;
			// Swatches are 8 pixels apart and centred on listTop + listHeight/2. For example, 3
			// swatches start 11 pixels above the centre.
			int y = ((listTop << 1) + listHeight) / 2 - (length << 3) / 2 + 1;
			// The width keeps the swatch centred on x 42 + 42. For example, with an arrow 6 pixels
			// wide: cursorX 50, x 54, width 60.
			int width = 84 - (x - 42 << 1);
			for (int i = 0; i < length; i++)
			{
				g.setColor(bikeColors[selection[0]][i]);
				fillRect(x, y, width, 4);
				g.setColor(0);
				g.drawRect(x, y, width, 4);
				g.setColor(16777215);
				g.drawRect(x - 1, y - 1, width + 2, 6);
				if (i == menuSelection[menuDepth])
					cursorY = y + 4;
				y += 8;
			}
			drawArrow(cursorX, cursorY, true, 0, false);
			return;
		}
		int lineHeight = fonts[0].metrics[2] + fonts[0].metrics[1];
		int textX = (cursorX = arrowWidth + 44) + 20;
		// The start is always 1.5 lines above the list centre, whatever the number of items.
		int y = ((listTop << 1) + listHeight) / 2 - lineHeight * 3 / 2;
		int iconX = cursorX + textX >> 1;
		int length = itemTextIds[menuSelection[parent]].length;
		for (int i = 0; i < length; i++)
		{
			if (i == menuSelection[menuDepth])
				cursorY = y;
			if (checkFlags[i] == 1)
				sprites[1].draw(g, 5, iconX, y, 0);
			if (highlightFlags[i] == 1)
			{
				int frame = frameCounter % sprites[1].getFrameCount(0);
				int width = sprites[1].getWidth(6);
				sprites[1].drawAnimation(g, 0, frame, iconX - (width >> 1), y, 0);
			}
			// price is shown only for parts not owned yet
			if ((ownedParts[selection[0]][menuSelection[parent]] >> i & 1) != 1)
				drawNumber(itemPrices[menuSelection[parent]][i], 65, 0, 125, y, 10);
			drawLabel(itemTextIds[menuSelection[parent]][i], textX, y, 6);
			y += lineHeight;
		}
		drawArrow(cursorX, cursorY, true, 0, false);
	}

	private static void drawGradientBar(int x, int y, int width, int unused, int[] colors)
	{
		// Draws exactly seven one-pixel rows, so colors needs at least seven entries.
		for (int i = 0; i < 7; i++)
		{
			g.setColor(colors[i]);
			g.drawLine(x, y, x + width, y);
			y++;
		}
	}

	// moves pending points into rank levels
	private static void applyPoints()
	{
		// Whole thresholds are spent level by level. For example, with thresholds {10, 20}, 4
		// points and 30 pending: 24 pending at level 1, then 4 left at level 2. Those 4 stay
		// pending, because the top rank stops the loop.
		if (rankLevel <= rankThresholds.length)
		{
			while (rankLevel < rankThresholds.length && pendingPoints > 0)
			{
				int needed = rankThresholds[rankLevel] - rankPoints;
				if (pendingPoints >= needed)
				{
					pendingPoints -= needed;
					rankLevel++;
					rankPoints = 0;
					continue;
				}
				rankPoints += pendingPoints;
				pendingPoints = 0;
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
			g.setColor(i % 2 == 0 ? colorA : colorB);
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
			if (state == 39)
			{
				fonts[0].style = 0;
				drawTextBlock(wrapText(loadingTitle, 0, 108), 64, 54, 3);
			}
			g.setColor(0);
			g.drawRect(38, y - 1, 51, 3);
			g.setColor(4737096);
			fillRect(39, y, 50, 2);
			fonts[0].style = 0;
			drawString(loadingText, 64, y - 1 - 2, 33);
		}
		if (progress > 0)
		{
			g.setColor(16711680);
			// Maps progress 0 to 26 onto the 50-pixel track. For example, 13 gives 1300/26/2 = 25.
			fillRect(39, y, progress * 100 / 26 / 2, 2);
		}
	}
}
