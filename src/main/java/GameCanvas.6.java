/*
 * Draws and updates a racing game on a fixed 128x128 full-screen canvas, keeping all game state in
 * static fields that every method shares. updateRace advances the player, ghost, marker object and
 * AI racers, works out driveLevel as a rank or time tier for the current mode in difficulty, and
 * eases the camera values toward the player. renderFrame then draws the HUD from that state,
 * repainting only the sections whose bits are set in dirtyFlags; updateRace sets bit 0x10 when the
 * rank changes. releaseResources drops every loaded table, image and racer so the memory can be
 * reclaimed.
 */
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable
{	
	/**
	 * Libera as referências aos recursos do jogo.
	 */
	private static void releaseResources() {
		trackParams = null;

		Assets.release();
		Assets.release();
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
		brightness = null;
		ammoCounts = null;

		if (enemyGrid != null)
		{
			for (int i = 0; i < enemyGrid.length; i++)
			{
				enemyGrid[i] = null;
			}
			enemyGrid = null;
		}

		if (itemGrid != null)
		{
			for (int i = 0; i < itemGrid.length; i++)
			{
				itemGrid[i] = null;
			}
			itemGrid = null;
		}

		bandLeft = null;
		bandY = null;
		bandWidth = null;
		pauseImage = null;
		curveDelta = null;
		segmentPitch = null;
		segmentLaneFlags = null;
		buildingColors = null;
		paletteStart = null;
		paletteEnd = null;
		objectWidths = null;
		objectHeights = null;

		if (entries != null)
		{
			for (int i = 0; i < entries.length; i++)
			{
				entries[i] = null;
			}
			entries = null;
		}

		if (altEntries != null)
		{
			for (int i = 0; i < altEntries.length; i++)
			{
				altEntries[i] = null;
			}
			altEntries = null;
		}

		placementObjects = null;
		placementOffsets = null;
		segmentObjects = null;
		segmentShades = null;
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
		zoomSizes = null;
		zoomOffsets = null;

		RacerKart.frameData = null;
		RacerKart.frameWidths = null;
		RacerKart.frameHeights = null;
		RacerKart.frameOffsets = null;

		focusSprite = null;

		if (player != null)
		{
			player.release();
			player = null;
		}

		if (auxObject != null)
		{
			auxObject.release();
			auxObject = null;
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

		if (animImages != null)
		{
			for (int i = 0; i < animImages.length; i++)
			{
				animImages[i] = null;
			}
			animImages = null;
		}

		hudBuffer = null;
		bannerGfx = null;

		Assets.cleanup();
		for (int i = 0; i < 12; i++)
			sprites[i] = null;

		gradientPositions = null;
		gradientTypes = null;
		gradientColors = null;
		RacerKart.pathData = null;
		RacerKart.pathX = null;
		RacerKart.pathY = null;
		RacerKart.pathZ = null;
	}

	/**
	 * Guarda a mensagem se nenhuma estiver pendente ou se a prioridade
	 * for maior ou igual à da atual.
	 *
	 * @param lines    identificador da mensagem
	 * @param priority prioridade
	 */
	static void setMessage(int lines, int priority)
	{
		// A message is stored when none is pending (lineCount <= 0) or when the new priority is at
		// least the stored one. With priority 2 pending, a call with priority 1 is ignored and a
		// call with priority 2 replaces it.
		if (lineCount <= 0 || lineHeight <= priority)
		{
			lineHeight = priority;
			lineCount = lines;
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
	private static void renderFrame() {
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
	            if (difficulty != 3 && difficulty != 2) {
	                focusSprite.drawFrame(gfx, 25, 16, 28 - 17, 0);
	            }
	            focusSprite.drawFrame(gfx, 24, (difficulty == 3 || difficulty == 2) ? 1 : 31, 26 - 24, 0);
	            focusSprite.drawFrame(gfx, lapCount + 15, (difficulty == 3 || difficulty == 2) ? 12 : 42, 144 - 133, 0);

	            // Desenha o sprite 11
	            if (difficulty == 0 || difficulty == 1) {
	                sprites[11].setPalette(0);
	                sprites[11].drawFrame(gfx, 0, 70, 10, 0);
	            }

	            drawStringById((gameOver) ? 61 : 62, 102, 119, Graphics.TOP | Graphics.LEFT);

	            // Marca as partes do HUD a redesenhar
	            dirtyFlags = 0x501F8;
	            if (difficulty == 1) {
	                dirtyFlags |= 0x20;
	            }
	            if (difficulty == 0 || difficulty == 1) {
	                dirtyFlags |= 0x04;
	            }
	        }
	    }

	    if (difficulty == 3) {
	        drawTimer(counters2[21], 0, 66, 1, 24, true, colorTop);
	        button[0].setPalette(3);
	        // Tier 3 and above ("beyond every limit") shows the last limit, counters[2], and text
	        // id 66.
	        int idx = (driveLevel < counters.length) ? driveLevel : 2;
	        drawTimer(counters[idx], 0, 66, 11, 24, true, colorTop);
	        int c7 = button[0].fontMetrics[3];
	        int posX = 66 + c7;
	        gfx.setColor(colorTop);
	        fillClippedRect(posX, 11, 128 - posX, button[0].fontMetrics[2]);
	        drawStringById(64 + idx, posX, 11, Graphics.TOP | Graphics.LEFT);
	        button[0].setPalette(0);
	    }

	    if (difficulty == 2) {
	        drawTimer((counters2[20] + bonusCount), 0, 66, 1, 24, true, colorTop);
	        button[0].setPalette(3);
	        // With three limits this gives idx = 3 - driveLevel, clamped to 0..2. Tiers 0 and 1
	        // show counters[2], tier 2 shows counters[1], and tier 3 or higher shows counters[0].
	        // The label id is 66 - idx.
	        int idx = (counters.length - 1 - driveLevel) + 1;
	        if (driveLevel >= counters.length) {
	            idx = 0;
	        } else if (idx >= counters.length - 1) {
	            idx = counters.length - 1;
	        }
	        drawTimer(counters[idx], 0, 66, 11, 24, true, colorTop);
	        int c7 = button[0].fontMetrics[3];
	        int posX = 66 + c7;
	        gfx.setColor(colorTop);
	        fillClippedRect(posX, 11, 128 - posX, button[0].fontMetrics[2]);
	        drawStringById(66 - idx, posX, 11, Graphics.TOP | Graphics.LEFT);
	        button[0].setPalette(0);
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
	                int c8 = sprites[11].getFrameWidth(0);
	                int w = (speed * c8) / 250;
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
	            int posX = (difficulty == 3 || difficulty == 2) ? 1 : 31;
	            fillClippedRect(posX, 11, 6, 7);
	            // The lap is clamped to the range 1..lapCount, so the frame drawn is 15 plus that
	            // value. Lap 0 draws frame 16, the same as lap 1.
	            focusSprite.drawFrame(gfx, (16 + Math.min(Math.max(player.lap, 1), lapCount)) - 1, posX, 11, 0);
	            dirtyFlags &= ~0x08;
	        }

	        if (difficulty != 2 && difficulty != 3 && (dirtyFlags & 0x10) != 0 && (hudMask & 0x48) != 0) {
	            int c9 = 0;
	            fillClippedRect(1, 3, 14, 15);
	            if (difficulty == 1) {
	                // In mode 1 the number shown is opponentCount minus the racers whose
	                // healthBars[i][0] is positive. For example, 6 racers with 2 positive entries
	                // draws frame 10.
	                for (int i = 0; i < opponentCount; i++) {
	                    if (RacerKart.healthBars[i][0] > 0) {
	                        c9++;
	                    }
	                }
	                focusSprite.drawFrame(gfx, (6 + opponentCount) - c9, 1, 3, 0);
	            } else {
	                focusSprite.drawFrame(gfx, 7 + driveLevel, 1, 3, 0);
	            }
	            dirtyFlags &= ~0x10;
	        }

	        if (difficulty != 2 && difficulty != 3 && (dirtyFlags & 0x20) != 0 && (hudMask & 0x48) != 0) {
	            int xOff = (difficulty == 1) ? 15 : 16;
	            fillClippedRect(21, 11, 6, 7);
	            focusSprite.drawFrame(gfx, xOff + opponentCount, 21, 11, 0);
	            dirtyFlags &= ~0x20;
	        }

	        if ((dirtyFlags & 0x40) != 0 && (hudMask & 0x50) != 0) {
	            fillClippedRect(72, 1, 52, 7);
	            drawNumberAt(bonus, 60, 0, 124, 1, Graphics.RIGHT | Graphics.TOP);
	            dirtyFlags &= ~0x40;
	        }

	        if (comboTimer > 0) {
	            // Message id 35 in mode 5 is drawn with the gap to the ghost appended. The gap is
	            // (distance >> 10) * 10, scaled by 914/1000 when gameOver, so a distance of 12288
	            // gives 120, or 109.
	            if (cooldownUntil != -1 && !hasLeader) {
	                if (!(difficulty == 5 && cooldownUntil == 35)) {
	                    drawStringById(cooldownUntil, 64, 24, Graphics.TOP | Graphics.HCENTER);
	                }
	                if (difficulty == 5 && cooldownUntil == 35) {
	                    int sc = player.distanceTo(ghost);
	                    sc = (sc >> 10) * 10;
	                    if (gameOver) {
	                        sc = sc * 914 / 1000;
	                    }
	                    String s2 = Assets.getText(cooldownUntil) + formatNumber(sc, gameOver ? 58 : 59, 0);
	                    drawText(s2, 64, 24, Graphics.TOP | Graphics.HCENTER);
	                }
	            }
	            // Bit 0x01 is cleared whenever comboTimer is positive, even if no text was drawn.
	            dirtyFlags &= ~0x01;
	        }
	    }

	    if ((dirtyFlags & 0x10000) != 0 && (hudMask & 0x60) != 0) {
	        gfx.setColor(baseColor);
	        fillClippedRect(84, 119, 16, 9);
	        button[0].setPalette(1);
	        int heat = player.speed;
	        int tempVal = 0;
	        // The readout is player.speed times 22 (or 36 when gameOver), divided by 10, then
	        // shifted right by 12. A speed of 409600 gives 220 (360 when gameOver).
	        if (heat != 0) {
	            int att = heat * ((gameOver) ? 36 : 22);
	            tempVal = (att / 10) >> 12;
	        }
	        drawNumberAt(tempVal, -1, 0, 100, 119, Graphics.RIGHT | Graphics.TOP);
	        button[0].setPalette(0);
	        dirtyFlags &= ~0x10000;
	    }

	    drawRpmBar();

	    // The overlay buffer is drawn at (14,36) each frame, and animIndex counts down by
	    // scaledDelta until it is no longer positive.
	    if (animIndex > 0) {
	        animIndex -= scaledDelta;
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
			if (hasRecord)
			{
				drawStringById(48, 49, (y + 128) - 16, 3);
				drawNumberAt(dialogIndex, 60, 0, 84, (y + 128) - 16, 3);
			}
		}
	}

	/**
	 * Desenha o medidor da parte inferior do HUD, proporcional a distance/progressMax.
	 */
	private static void drawRpmBar()
	{
		focusSprite.drawFrame(gfx, 0, 12, 118, 0);
		// Positions use 12 fractional bits. The bar spans pixels 13 to 55, and progressMax must be
		// nonzero. For example, distance = progressMax / 2 puts pos at pixel 13 + 21 = 34.
		int start = 13 << 12;
		int length = 42 << 12; 
		int pos = start + ((length * distance) / progressMax);
		int trackEnd = start + length;

		if (RacerKart.brakeTimer > 0)
		{
			// The boost band starts at pos and is clipped so it never passes trackEnd. pos then
			// moves past it, so the remaining band in gaugeColors[0] begins where the boost band
			// ends.
			int scale16 = (length << 10) / progressMax;
			int width = (scale16 * RacerKart.brakeTimer) / (20 * 1000);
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
		int left = optionLeft;
		int right = optionRight;
		int padding = 15;
		// Each option row takes 15 pixels, plus one extra row and 4 pixels. For count = 3, total =
		// 64 and the method returns (128 - 64) / 2 = 32.
		int total = (padding * (count + 1)) + 4;

		gfx.setColor(0);
		fillClippedRect(0, 0, 128, 128);

		if (left >= 0)
		{
			drawSoftkey(left, false);
		}
		if (right >= 0)
		{
			drawSoftkey(right, true);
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
		player.updateChase(dt);
		ghost.updateOpponent(dt);
		ghost.updateChase(dt);
		auxObject.updateAi(dt);
		auxObject.updateChase(dt);
		for (int i = 0; i < aiRacers.length; i++)
		{
			aiRacers[i].tickMotion(dt);
		}

		player.scanTrackEvents();

		// Collisions for AI racers and the ghost are tested only while the player has not
		// finished.
		if (!player.finished)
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

		if (!player.finished && auxObject.active)
		{
			auxObject.scanTrackEvents();
			auxObject.checkCollision();
		}

		// In mode 5, driveLevel is 0 or 1 depending on whether the ghost is ahead: by distance
		// while it is active, by getHealth otherwise.
		if (difficulty == 5 && !hasLeader)
		{
			if (ghost.active)
			{
				driveLevel = 0;
				if (ghost.distanceTo(player) > 0)
					driveLevel++;
			}
			else
			{
				if (ghost.getHealth() <= 0)
					driveLevel = 0;
				else
					driveLevel = 1;
			}
		}
		else if (!hasLeader || difficulty == 4)
		{
			if (difficulty == 0 || difficulty == 1 || difficulty == 4)
			{
				// Starts from the ghost's stored rank and adds one while an active, unfinished
				// ghost is ahead of the player.
				driveLevel = RacerKart.healthBars[ghost.slot][2];
				if (ghost.active && (!ghost.finished))
					if (ghost.distanceTo(player) > 0)
						driveLevel++;
			}
			else if (difficulty == 3)
			{
				// Classifica o tempo de counters2[21] pelos limites de counters
				int time2 = counters2[21];
				// driveLevel becomes the first index whose limit is above the time. With limits
				// {100, 200, 300}, a time of 150 gives 1 and a time of 350 gives 3
				// (counters.length).
				for (int i = 0; i < (counters.length); i++) {
					if (time2 < counters[i]) {
						driveLevel = i;
						break;
					}
					else {
						driveLevel = counters.length;
					}
				}
			}
			else if (difficulty == 2)
			{
				// Classifica counters2[20] + bonusCount pelos limites de counters, do fim para o início
				int time2 = counters2[20] + bonusCount;
				// Scans limits from the last down. For time 250 with limits {100, 200, 300}, it
				// stops at i = 1, giving 3 - 1 - 1 = 1. If no limit is exceeded, driveLevel keeps
				// its previous value.
				for (int i = counters.length-1; i >= 0; i--) {
					if (time2 > counters[i]) {
						driveLevel = (counters.length-1)-i;
						break;
					}
				}
			}
		}
		if (prevPosition != driveLevel)
		{
			// Queues the position section of renderFrame to be redrawn.
			dirtyFlags |= 0x10;
			prevPosition = driveLevel;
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
			cameraHeight += (Math.min(Math.max(dt * 5, 0), 0x1000) * (player.jumpState - cameraHeight)) >> 12;
			currentSegment = player.segment;
			// The camera sits 640 + camOffset units behind the player. If that falls before the
			// segment start, it moves to the previous segment (wrapping at segmentCount). For
			// example, segProgress 300 with offset 0 gives column 684 of the row before.
			cameraCol = player.segProgress - (640 + camOffset);
			if (cameraCol < 0)
			{
				cameraCol += 1024;
				if (--currentSegment < 0)
				{
					currentSegment += segmentCount;
				}
				hudY = -(curveDelta[player.segment] * player.segProgress) >> 10;
				camX = player.lateralPos;
				camX -= Assets.sin(512 - hudY) << 10 >> 12;
				camX -= (Assets.sin(512 - (hudY + curveDelta[player.segment])) * player.segProgress) >> 12;
			}
			else
			{
				hudY = (curveDelta[player.segment] * (1024 - player.segProgress)) >> 10;
				camX = player.lateralPos;
				camX -= (Assets.sin(512 - hudY) * player.segProgress) >> 12;
			}
			if (!fresh)
			{
				camX += lateralVel;
			}
			pitchBase += (Math.min(Math.max(dt * 3, 0), 0x1000) * (segmentPitch[currentSegment] - pitchBase)) >> 12;
			// The & 0x7ff keeps the value in 0..2047, and *128 >> 11 maps it to a column 0..127.
			backgroundX = (128 * (((baseX + ((curveDelta[player.segment] * player.segProgress) >> 10)) << 5) / roadWidth & 0x7ff)) >> 11;
			int y = baseY + ((segmentPitch[player.segment] * player.segProgress) >> 10);
			int angle = ((Assets.sin(512 - pitchBase) << 11) / roadWidth >> 12) + cameraAngle;
			backgroundY = fadeStep + (y / roadWidth) + angle;
		}

		if (difficulty == 5)
		{
			byte flagByte;

			if (currentScene == 47 && ((flagByte = flags[3]) == 0 || flagByte == 2 || flagByte == 1) && (!auxObject.active))
			{
				// The timer runs only in scene 47 while flags[3] is 0, 1 or 2 and the marker is
				// inactive, and it wraps to 0 at 20000.
				bufferLen += dt;
				if (bufferLen >= 20000)
				{
					bufferLen = 0;
				}
			}

			if (player.lap >= 2 && (!ghost.active))
			{

			}
		}
		else if (difficulty == 0 || difficulty == 1)
		{
			// bufferPos holds the previous frame's speed and is never left above the current
			// speed. At speed 250 with no active marker, bufferLen builds up dt, and once it
			// reaches 40000 a bonus is awarded and it restarts.
			if (bufferPos > speed)
			{
				bufferPos = speed;
			}
			if ((speed >= 172) && (speed < 210))
			{
				if (bufferPos < 172)
				{
				}
			}
			else if ((speed >= 210) && (speed < 250))
			{}
			else if (speed == 250)
			{
				if (auxObject.active)
				{
					bufferLen = 0;
				}
				else
				{
					if (bufferLen < 40000)
					{
						bufferLen += dt;
					}
					else
					{
						RacerKart.spawnRival();
						bufferLen = 0;
					}
				}
			}

			bufferPos = speed;
		}

		if (difficulty == 5)
		{
			// The first mode-5 frame places the ghost at a quarter of the player's track position,
			// on lap 1, matching the player's speed. initDone keeps this from running again.
			if (!initDone)
			{
				ghost.active = true;
				ghost.phase = 2;
				ghost.speed = player.speed;
				ghost.trackPos = player.trackPos >> 2;
				ghost.lap = 1;
				ghost.segment = 100;
				ghost.segProgress = 0;

				showScore = false;
				initDone = true;
			}

			// The first time the two come within 3000, the ghost is moved 20000 behind the player,
			// and it is reactivated whenever it has gone inactive.
			if (Math.abs(player.distanceTo(ghost)) < 3000)
			{
				if (!showScore)
				{
					ghost.speed = player.speed;
					ghost.trackPos = player.trackPos - 20000;
					showScore = true;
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

			if (gameOver)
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


	private static byte[] rankThresholds;
	static Graphics gfx= null;
	private static long frameTime;
	/**
	 * Key state shared with other classes.
	 */
	static byte[] keyState;
	private static byte[] bufferA;
	private static byte[] bufferB;
	static int frameCounter = 0;
	/**
	 * Cena atual do jogo.
	 */
	static int currentScene;
	private static boolean sceneEntered;
	private static boolean interrupted;
	private static boolean creditsShown = false;
	static int scaledDelta;
	private static boolean isLoaded;
	private static boolean hasFocus;

	private static byte[] flags;
	/**
	 * Game mode that picks which HUD layout and ranking rule apply. Values 0 to 5 are tested.
	 */
	static int difficulty;
	/**
	 * Three ascending limits that updateRace uses to turn a time into driveLevel, and that
	 * renderFrame draws next to the timer.
	 */
	private static int[] counters = new int[3];
	static boolean hasLeader;
	static int[] counters2;
	private static boolean gameOver;
	static int speed;
	static int bonus;
	private static int dialogIndex;
	static int distance;
	/**
	 * Divisor for the bottom meter; it must be nonzero whenever drawRpmBar runs.
	 */
	static int progressMax;
	private static int comboTimer;
	private static int cooldownUntil;
	/** Bits das partes do HUD a redesenhar. */
	static int dirtyFlags;
	/** Usado para verificar se "driveLevel" mudou ou não no frame*/
	private static int prevPosition;
	private static boolean fresh;
	/** Sprites gerais */
	static Sprite[] sprites;
	private static byte[][] frameOffsets;
	private static Image[][] animImages;
	private static int animIndex;
	/** Buffer de imagem desenhado sobre o HUD enquanto animIndex for positivo. */
	private static Image hudBuffer;
	/** Contexto de desenho do buffer auxiliar. */
	private static Graphics bannerGfx;
	static Sprite[] button;
	private static Sprite focusSprite;
	static int camOffset;
	static int hudY;
	/**
	 * Camera row and column within the track, and eased side offset, refreshed by updateRace.
	 */
	private static int pitchBase, currentSegment, cameraCol;
	private static int camX;

	private static int lateralVel, cameraHeight;
	static int baseX, baseY;
	static int horizonY;
	private static int[] trackParams;
	private static Image pauseImage;
	private static int backgroundX, fadeStep, backgroundY;
	/**
	 * Divisor in the camera projection of updateRace; it must be nonzero.
	 */
	private static int roadWidth;
	private static int cameraAngle;
	private static int colorTop;
	private static int baseColor;
	static int segmentCount;
	/**
	 * Per-segment curvature, indexed by player.segment.
	 */
	static int[] curveDelta;
	static int[] segmentPitch;
	static byte[] segmentLaneFlags;
	static int opponentCount;
	private static byte[] shapePartCounts;
	private static short[][][] shapeParts;
	static short[][] shapeOutlines;
	private static int[] gradientPositions;
	private static int[][] gradientColors;
	private static byte[] gradientTypes;
	static short[][] entries;
	static short[][] altEntries;
	static int[] objectWidths;


	static int[] objectHeights;
	static byte[] placementObjects;
	static short[] placementOffsets;

	static short[] segmentObjects;
	static byte[] segmentShades;
	static int[] bandSegment, bandX, bandDepth, bandGroundY, bandDirX, bandDirDepth, bandDirY, bandAngle;
	private static int[] bandScale, bandClipTop;
	private static int[] bandClipLeft, bandClipWidth;
	private static short[] brightness;
	private static RacerKart[][] enemyGrid;
	private static short[] ammoCounts;
	private static RacerKart[][] itemGrid;
	private static int[] bandLeft;
	private static int[] bandY;
	private static int[] bandWidth;
	private static int[] buildingColors;
	private static short[] paletteStart;
	private static short[] paletteEnd;
	private static int[] zoomDistances;
	private static int[] zoomSizes;
	private static int[] zoomOffsets;
	static RacerKart player;
	static RacerKart auxObject;
	static RacerKart ghost;
	static RacerKart[] aiRacers;
	/**
	 * Rank or tier for the current mode. The position sprite shows it, and a change to it sets
	 * dirtyFlags bit 0x10.
	 */
	static int driveLevel;

	static boolean hasRecord;
	static int lapCount;
	static int bonusCount;
	private static boolean initDone;
	private static boolean showScore;
	/**
	 * Previous frame's speed, and the elapsed-time accumulator for the bonus and scene-47 timers.
	 */
	private static int bufferPos, bufferLen;
	/** Mensagem pendente e sua prioridade, usadas por setMessage. */
	private static int lineCount, lineHeight;
	/**
	 * Bottom meter colours: entry 0 is the remaining span and entry 1 is the boost span.
	 */
	private static int[][] gaugeColors;
}
