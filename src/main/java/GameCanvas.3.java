/*
 * Tracks key presses per key slot, maps device key codes to 15 slots, switches scenes, and
 * provides drawing and text helpers shared by the game. The key handlers write press counts into
 * bufferA, and anyKeyHeld reads keyState. createScaledSprite must fill a slot before
 * drawScaledImage uses that slot. drawTimer and formatNumber both build text backwards from the
 * end of the shared charBuffer and copy it out as a String before returning, so one call never
 * overwrites another's result. resetProgress puts the progress fields back to their starting
 * values, some of which are 1 rather than 0.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable {

    private static byte[] rankThresholds;
    static Graphics gfx = null;
    private static DirectGraphics directGraphics = null;
    private static long frameTime;

    /**
     * Holds one entry per slot returned by mapKey, slots 0 to 14; anyKeyHeld checks slots 1 to 14
     * of it for negative values.
     */
    static byte[] keyState;
    /**
     * Holds the press count for each key slot: positive and capped at 126 while the key is down,
     * and negated when it is released.
     */
    private static byte[] bufferA;
    private static byte[] bufferB;

    private static boolean actionLatched;

    static int currentScene;
    private static int previousScene;
    private static int returnState;

    private static byte sceneStep;
    private static boolean sceneEntered;

    private static String playerName;

    private static boolean creditsShown = false;

    private static byte[] flags;
    private static byte[][][] levelTiles;
    private static short[] partHeader;
    private static int[] colorsA;

    private static int[] upgradeStats;
    private static byte[][] equipLevels;
    private static byte[] equipSlots;

    private static byte[][] gridValues;
    private static boolean gameOver;

    private static int totalScore;
    private static int money;
    private static int xp;
    private static byte playerLevel = 0;
    private static int animStep;
    private static int[] bestScores;
    private static byte[] bestTiers;

    private static byte unlockedCars;
    private static byte ownedCars;

    private static int bossPhase;

    private static byte[] seenEventMask;
    private static short[] disabledMask;
    static Sprite[] sprites;

    /**
     * Holds, per slot, two bytes per scale level: the x and y draw offsets of that level, filled
     * by createScaledSprite.
     */
    private static byte[][] frameOffsets;
    private static Image[][] animImages;
    private static int animIndex;
    private static int bannerTextId;

    private static int bannerStep;
    static Sprite[] button;

    /**
     * Its length limits the text that drawTimer and formatNumber can build, because both write
     * backwards from its last element.
     */
    private static char[] charBuffer;

    /**
     * A key already counted as down is ignored, so repeated press events leave the count
     * unchanged. A released key, which has a negative count, is reset to 0 and then counted to 1,
     * so a new press always starts at 1.
     */
    protected final void keyPressed(int keyCode) {
        byte index = mapKey(keyCode);
        if (bufferA[index] > 0) {
            return;
        } else {
            if (bufferA[index] < 0) {
                bufferA[index] = 0;
            }
            if (bufferA[index] < 126) {
                bufferA[index]++;
            }
        }
    }

    protected final void keyReleased(int keyCode) {
        byte index = mapKey(keyCode);
        if (bufferA[index] > 0) {
            // a negative count marks a key that has just been released
            bufferA[index] = (byte) (-bufferA[index]);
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
                int i = ((Canvas) GloftNSR2.canvas).getGameAction(keyCode);
                if (i == 1) {
                    return 3;
                }
                if (i == 2) {
                    return 5;
                }
                if (i == 5) {
                    return 7;
                }
                if (i == 6) {
                    return 9;
                }
                if (i == 8) {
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
            bufferA[i] = 0;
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
    static void setPhaseLimit(int limit) {
        animIndex = 0;
        bannerStep = 2;
        bannerTextId = limit;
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
                weights[j] += levelTiles[i][cells[i]][j];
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
     * Scales value by the 12-bit factors upgradeStats and colorsA and compares the two results.
     * Example: value 100, B 4096 and A 2048 give 100 - 50 = 50, which is positive, so button 0
     * gets palette 2. A negative difference gives palette 3, and equal results give palette 0.
     */
    private static void setDirection(int value, int index) {
        int diff;
        if ((diff = (value * upgradeStats[index] >> 12) - (value * colorsA[index] >> 12)) > 0) {
            button[0].palette = 2;
        } else if (diff < 0) {
            button[0].palette = 3;
        } else {
            button[0].palette = 0;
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
        sprite.fillFrom(pixels, width, height, frame, -bounds[0], -bounds[1]);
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
                    sprite.pixels(sprite.palettes[sprite.palette], false, sprite.palette, work, scaledWidth, scaledHeight, true, 0),
                    0, Sprite.anchor);
        }
        frameOffsets[slot] = offsets;
        animImages[slot] = images;
    }

    /**
     * Chooses the level index as (length*scale - 1) >> 12, after capping scale at 4096. Example:
     * with 4 levels, a scale of 4096 gives 16383>>12 = 3 and a scale of 1024 gives 4095>>12 = 0.
     * The caller needs a scale above 0, because 0 would give index -1. Returns the index that was
     * drawn.
     */
    static int drawScaledImage(int slot, int scale, int x, int y, int transform) {
        Image[] images;
        int length = (images = animImages[slot]).length;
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

    static void drawAnimFrame(int x, int y, int w, int h, int dx, int dy) {
        Sprite.renderTile(gfx, x, y, w, h, dx, dy);
    }

    /**
     * Minutes are capped at 0 to 99, and seconds and hundredths come from the remainders. Example:
     * 83456 ms gives 1 minute, 23 seconds and 45 hundredths, drawn as "01:23.45".
     */
    private static void drawTimer(int millis, int unused, int x, int y, int align, boolean drawBox, int colour) {
        int unusedCounter = 0;
        int minutes = Math.min(Math.max(millis / 60000, 0), 99);

        int seconds = millis % 60000 / 1000;

        int hundredths = millis % 1000 / 10;
        // the text "mm:ss.hh" is built backwards from the end of the buffer
        int pos = charBuffer.length - 1;
        char[] buf = charBuffer;
        // 48, 46 and 58 are the ASCII codes of '0', '.' and ':'.
        buf[pos] = (char) (hundredths % 10 + 48);
        --pos;
        buf[pos] = (char) (hundredths / 10 + 48);
        --pos;
        buf[pos] = 46;
        --pos;
        buf[pos] = (char) (seconds % 10 + 48);
        --pos;
        buf[pos] = (char) (seconds / 10 + 48);
        --pos;
        buf[pos] = 58;
        --pos;
        buf[pos] = (char) (minutes % 10 + 48);
        --pos;
        buf[pos] = (char) (minutes / 10 + 48);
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
            char[] cs;
            int length = (cs = Assets.getText(textId).toCharArray()).length;
            int start = pos - length;

            // The text goes at the very end, with one space written just before it, and the digits
            // start to the left of that space.
            System.arraycopy(cs, 0, charBuffer, start + 1, length);
            char[] buf = charBuffer;
            pos = start - 1;
            buf[start] = 32;
        }

        do {
            ++count;
            char[] buf = charBuffer;
            buf[pos] = (char) (abs % 10 + 48);
            --pos;
            abs /= 10;
            if (decimalAt == count) {
                char[] dot = charBuffer;
                dot[pos] = '.';
                --pos;
            }

            // thousands separator for these units
            if ((textId == 65 || textId == 60) && count % 3 == 0) {
                char[] space = charBuffer;
                space[pos] = 32;
                --pos;
            }
        } while (pos >= 0 && abs > 0);

        if (negative != 0) {
            char[] buf = charBuffer;
            buf[pos] = '-';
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
                        button[0].measureSpan(text, wordStart, index);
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
                    button[0].measureSpan(text, wordStart, index);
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
        button[0].drawString(gfx, text, x, y, align);
    }

    private static void drawTextOutlined(String text, int x, int y, int align) {
        button[0].drawLabelOutlined(gfx, text, x, y, align);
    }

    /**
     * Clears progress to its starting values. unlockedCars, ownedCars, every gridValues cell and
     * every disabledMask entry start at 1, not 0.
     */
    private static void resetProgress() {
        creditsShown = false;
        playerName = null;
        gameOver = false;
        for (int i = 0; i < flags.length; i++) {
            flags[i] = 0;
        }
        for (int i = 0; i < seenEventMask.length; i++) {
            seenEventMask[i] = 0;
        }
        bossPhase = 0;
        totalScore = 0;
        money = 0;
        xp = 0;
        playerLevel = 0;
        unlockedCars = 1;
        animStep = 0;
        for (int i = 0; i < equipLevels.length; i++) {
            for (int j = 0; j < equipLevels[i].length; j++) {
                equipLevels[i][j] = 0;
            }
        }
        for (int i = 0; i < gridValues.length; i++) {
            for (int j = 0; j < gridValues[i].length; j++) {
                gridValues[i][j] = 1;
            }
        }
        for (int i = 0; i < disabledMask.length; i++) {
            disabledMask[i] = 1;
        }
        ownedCars = 1;
        for (int i = 0; i < bestScores.length; i++) {
            bestScores[i] = 0;
        }
        for (int i = 0; i < bestTiers.length; i++) {
            bestTiers[i] = 0;
        }
    }

}
