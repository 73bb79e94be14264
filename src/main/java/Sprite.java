/*
 * The game's image class: a sprite sheet read from one pack entry, with colour palettes, frames
 * and animations. It draws frames (optionally mirrored) in the selected palette, draws text when
 * it holds the bitmap font, and gives scaled images their pixels as small indexed PNG files.
 * Images are built per palette, either ahead with preparePalette or the first time a frame of that
 * palette is drawn; the colour indexes of every frame stay in memory for that.
 *
 * Entry layout (big-endian): u8 P palettes; u8 C colours per palette; P x C x rgb (colour 0 is
 * transparent); u16 F frames, each s16 ox, s16 oy, u16 w, u16 h, then w*h colour indexes row by
 * row; u16 A animations, each u8 n and n x u16 frame index. A frame drawn at (x, y) covers
 * (x+ox, y+oy) to (x+ox+w, y+oy+h); mirrored it starts at x-ox-w instead.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class Sprite {

    /** Shared rectangle for the canvas: it fills it as x, y, w, h or passes it to getFrameBounds. */
    static int[] rect = new int[4];
    /** Width in pixels of the text last drawn by drawString/drawLines or measured by measureSpan. */
    static int lastTextWidth;
    /** Line pitch of the font, fontMetrics[1] + fontMetrics[2]; set whenever text is drawn or measured. */
    static int lineHeight;
    /**
     * Font size for the next texts: -1 is the normal font, 6 the smaller timer font, which draws
     * the same glyphs without the 1-pixel gap between them. Written by the canvas.
     */
    static int fontSize = -1;
    /** Colour index work buffer, grown by load to hold the largest frame loaded so far. */
    static byte[] scratch = new byte[1];
    /** Work buffer the canvas allocates (4096 entries); nothing here needs it. */
    static short[] sharedBuffer;
    /** Byte length of the PNG data last returned by encodePng. */
    static int pngLength;
    /** DirectGraphics manipulation for each flags value: 0 draws as is, 1 mirrors. */
    static int[] transforms = {0, DirectGraphics.FLIP_HORIZONTAL};

    /** ARGB work buffer for building images, grown as needed. */
    private static int[] argb = new int[1];
    /** CRC-32 table for the PNG chunks, built on first use. */
    private static int[] crcTable;

    /** Selected palette; for the font it is the text style. Written directly or via setPalette. */
    int palette;
    int paletteCount;
    int frameCount;
    /** The loaded entry; non-null from load until finish. */
    byte[] data;
    /** Built images, [palette][frame]; an entry may be null (not built yet, or dropped by the caller). */
    Image[][] frames;
    /** Colour table per palette, ARGB; colour 0 is 0 (transparent). */
    int[][] palettes;
    /** Font metrics from pack /1: [1] + [2] is the line pitch and [2] the text height. Set by the canvas. */
    short[] fontMetrics;
    /** Character code to glyph frame (stored through a byte cast, so read with & 0xff). Set by the canvas. */
    short[] glyphMap;

    private int[] offsetX;
    private int[] offsetY;
    private int[] widths;
    private int[] heights;
    /** Where each frame's colour indexes start in pixelData. */
    private int[] pixelStart;
    /** The entry the colour indexes are read from; kept after finish for building images later. */
    private byte[] pixelData;
    /** Frame indexes of every animation step. */
    private int[][] animations;

    /**
     * Reads the sprite entry starting at offset: palettes, frames and animations. No image is
     * built yet, and scratch grows to hold the largest frame.
     */
    void load(byte[] entry, int offset) {
        int pos = offset;
        paletteCount = entry[pos++] & 0xff;
        int colours = entry[pos++] & 0xff;
        palettes = new int[paletteCount][colours];
        for (int p = 0; p < paletteCount; p++) {
            for (int c = 0; c < colours; c++, pos += 3) {
                if (c != 0) {
                    palettes[p][c] = 0xff000000 | (entry[pos] & 0xff) << 16 | (entry[pos + 1] & 0xff) << 8
                            | entry[pos + 2] & 0xff;
                }
            }
        }
        frameCount = (entry[pos] & 0xff) << 8 | entry[pos + 1] & 0xff;
        pos += 2;
        offsetX = new int[frameCount];
        offsetY = new int[frameCount];
        widths = new int[frameCount];
        heights = new int[frameCount];
        pixelStart = new int[frameCount];
        for (int f = 0; f < frameCount; f++) {
            offsetX[f] = (short) ((entry[pos] & 0xff) << 8 | entry[pos + 1] & 0xff);
            offsetY[f] = (short) ((entry[pos + 2] & 0xff) << 8 | entry[pos + 3] & 0xff);
            widths[f] = (entry[pos + 4] & 0xff) << 8 | entry[pos + 5] & 0xff;
            heights[f] = (entry[pos + 6] & 0xff) << 8 | entry[pos + 7] & 0xff;
            pixelStart[f] = pos += 8;
            pos += widths[f] * heights[f];
            if (widths[f] * heights[f] > scratch.length) {
                scratch = new byte[widths[f] * heights[f]];
            }
        }
        int count = (entry[pos] & 0xff) << 8 | entry[pos + 1] & 0xff;
        pos += 2;
        animations = new int[count][];
        for (int a = 0; a < count; a++) {
            int[] steps = animations[a] = new int[entry[pos++] & 0xff];
            for (int i = 0; i < steps.length; i++, pos += 2) {
                steps[i] = (entry[pos] & 0xff) << 8 | entry[pos + 1] & 0xff;
            }
        }
        frames = new Image[paletteCount][frameCount];
        data = pixelData = entry;
    }

    /**
     * Builds the images of every frame in palette p. The other arguments are always 0, -1, -1
     * (all frames). A palette that does not exist is ignored.
     */
    void preparePalette(int p, int first, int last, int mode) {
        if (p >= 0 && p < paletteCount) {
            for (int f = 0; f < frameCount; f++) {
                if (frames[p][f] == null) {
                    frames[p][f] = buildImage(p, f);
                }
            }
        }
    }

    /**
     * Ends loading: drops data. The colour indexes stay, so palettes not prepared yet and frames
     * the caller has dropped are built again when drawn.
     */
    void finish() {
        data = null;
    }

    void setPalette(int p) {
        palette = p;
    }

    /** Builds the image of frame f in palette p; null for an empty frame. */
    private Image buildImage(int p, int f) {
        int size = widths[f] * heights[f];
        if (size == 0) {
            return null;
        }
        if (argb.length < size) {
            argb = new int[size];
        }
        int[] colours = palettes[p];
        for (int i = 0, pos = pixelStart[f]; i < size; i++) {
            argb[i] = colours[pixelData[pos + i] & 0xff];
        }
        return Image.createRGBImage(argb, widths[f], heights[f], true);
    }

    /**
     * Draws frame with its top-left corner at (x + ox, y + oy) in the current palette; flags
     * bit 0 mirrors it horizontally, its left edge then at x - ox - w. Nothing is drawn for a
     * palette that does not exist or an empty frame.
     */
    void drawFrame(Graphics g, int frame, int x, int y, int flags) {
        if (palette < 0 || palette >= paletteCount) {
            return;
        }
        Image image = frames[palette][frame];
        if (image == null && (image = frames[palette][frame] = buildImage(palette, frame)) == null) {
            return;
        }
        if ((flags & 1) != 0) {
            DirectUtils.getDirectGraphics(g).drawImage(image, x - offsetX[frame] - widths[frame], y + offsetY[frame], 0,
                    DirectGraphics.FLIP_HORIZONTAL);
        } else {
            g.drawImage(image, x + offsetX[frame], y + offsetY[frame], Graphics.TOP | Graphics.LEFT);
        }
    }

    /** Draws step index of animation anim (the index wraps around the animation's length). */
    void drawAnimation(Graphics g, int anim, int index, int x, int y, int flags) {
        drawFrame(g, findFrame(anim, index), x, y, flags);
    }

    int getFrameWidth(int frame) {
        return widths[frame];
    }

    int getFrameHeight(int frame) {
        return heights[frame];
    }

    /** Number of steps of animation anim (the pack gives every animation at least one). */
    int getAnimFrameCount(int anim) {
        return animations[anim].length;
    }

    /** Frame shown at step index of animation anim; the index wraps around the animation's length. */
    int findFrame(int anim, int index) {
        int[] steps = animations[anim];
        if ((index %= steps.length) < 0) {
            index += steps.length;
        }
        return steps[index];
    }

    /**
     * Flip flags a frame carries of its own. Frames in this layout carry none, so it is always
     * 0; the racer then mirrors its shell overlay (it passes the inverted value as flags).
     */
    int variantOf(int frame, int n) {
        return 0;
    }

    /** Fills out with {left, top, right, bottom} of frame drawn at (x, y) with flags. */
    void getFrameBounds(int[] out, int frame, int x, int y, int flags) {
        out[0] = x + getFrameOffset(frame, flags);
        out[1] = y + offsetY[frame];
        out[2] = out[0] + widths[frame];
        out[3] = out[1] + heights[frame];
    }

    /** Offset of the frame's left edge from the draw position, mirrored when flags bit 0 is set. */
    int getFrameOffset(int frame, int flags) {
        return (flags & 1) != 0 ? -offsetX[frame] - widths[frame] : offsetX[frame];
    }

    /**
     * Copies the colour indexes of frame, drawn at (dx, dy), into dst (w by h, row by row).
     * Colour 0 is transparent and leaves dst as it is; pixels outside dst are left out.
     */
    void copyFrameInto(byte[] dst, int w, int h, int frame, int dx, int dy) {
        int left = dx + offsetX[frame];
        int top = dy + offsetY[frame];
        int width = widths[frame];
        for (int row = 0; row < heights[frame]; row++) {
            int y = top + row;
            for (int col = 0; y >= 0 && y < h && col < width; col++) {
                int x = left + col;
                byte index = pixelData[pixelStart[frame] + row * width + col];
                if (x >= 0 && x < w && index != 0) {
                    dst[x + y * w] = index;
                }
            }
        }
    }

    /**
     * Encodes w by h colour indexes (from indexes[offset]) as an 8-bit indexed PNG with the given
     * ARGB colours: signature, IHDR, PLTE, tRNS (colour 0 transparent, or opaque when opaque is
     * set), IDAT (zlib stored blocks) and IEND. Sets pngLength to the byte length. The palette
     * number is not needed here, and indexed is always true at the call: only indexed images
     * are written.
     */
    byte[] encodePng(int[] colours, boolean opaque, int paletteNumber, byte[] indexes, int w, int h, boolean indexed,
            int offset) {
        int raw = (w + 1) * h;
        int blocks = (raw + 65534) / 65535;
        int idat = 2 + raw + blocks * 5 + 4;
        int plte = colours.length * 3;
        byte[] png = new byte[8 + 25 + 12 + plte + 13 + 12 + idat + 12];
        byte[] signature = {-119, 80, 78, 71, 13, 10, 26, 10};
        System.arraycopy(signature, 0, png, 0, 8);
        int pos = startChunk(png, 8, 13, 0x49484452);
        pos = putInt(png, pos, w);
        pos = putInt(png, pos, h);
        png[pos] = 8;
        png[pos + 1] = 3;
        pos = endChunk(png, 8, pos + 5);
        int start = pos;
        pos = startChunk(png, pos, plte, 0x504c5445);
        for (int c = 0; c < colours.length; c++, pos += 3) {
            png[pos] = (byte) (colours[c] >> 16);
            png[pos + 1] = (byte) (colours[c] >> 8);
            png[pos + 2] = (byte) colours[c];
        }
        pos = endChunk(png, start, pos);
        start = pos;
        pos = startChunk(png, pos, 1, 0x74524e53);
        png[pos++] = (byte) (opaque ? 255 : 0);
        pos = endChunk(png, start, pos);
        start = pos;
        pos = startChunk(png, pos, idat, 0x49444154);
        png[pos++] = 0x78;
        png[pos++] = 1;
        int a = 1;
        int b = 0;
        for (int done = 0, block = 0; block < blocks; block++) {
            int length = Math.min(65535, raw - done);
            png[pos] = (byte) (block == blocks - 1 ? 1 : 0);
            png[pos + 1] = (byte) length;
            png[pos + 2] = (byte) (length >> 8);
            png[pos + 3] = (byte) ~length;
            png[pos + 4] = (byte) (~length >> 8);
            pos += 5;
            for (int end = done + length; done < end; done++) {
                // Byte 0 of each row is the filter type (none); the rest are the row's indexes.
                int col = done % (w + 1);
                byte value = col == 0 ? 0 : indexes[offset + done / (w + 1) * w + col - 1];
                png[pos++] = value;
                a = (a + (value & 0xff)) % 65521;
                b = (b + a) % 65521;
            }
        }
        pos = endChunk(png, start, putInt(png, pos, b << 16 | a));
        endChunk(png, pos, startChunk(png, pos, 0, 0x49454e44));
        pngLength = png.length;
        return png;
    }

    private static int putInt(byte[] dst, int pos, int value) {
        dst[pos] = (byte) (value >> 24);
        dst[pos + 1] = (byte) (value >> 16);
        dst[pos + 2] = (byte) (value >> 8);
        dst[pos + 3] = (byte) value;
        return pos + 4;
    }

    /** Writes a chunk's length and type at pos; returns where its data goes. */
    private static int startChunk(byte[] dst, int pos, int length, int type) {
        return putInt(dst, putInt(dst, pos, length), type);
    }

    /** Appends the CRC-32 of the chunk that starts at start (type and data, up to end). */
    private static int endChunk(byte[] dst, int start, int end) {
        if (crcTable == null) {
            crcTable = new int[256];
            for (int n = 0; n < 256; n++) {
                int c = n;
                for (int k = 0; k < 8; k++) {
                    c = (c & 1) != 0 ? 0xedb88320 ^ c >>> 1 : c >>> 1;
                }
                crcTable[n] = c;
            }
        }
        int crc = -1;
        for (int i = start + 4; i < end; i++) {
            crc = crcTable[(crc ^ dst[i]) & 0xff] ^ crc >>> 8;
        }
        return putInt(dst, end, ~crc);
    }

    /** Fills a triangle in the current colour. */
    static void fillTriangle(Graphics g, int x1, int y1, int x2, int y2, int x3, int y3) {
        g.fillTriangle(x1, y1, x2, y2, x3, y3);
    }

    /** Glyph frame of character c, or -1 when it has none (space, or beyond glyphMap). */
    private int glyphOf(char c) {
        return c == ' ' || c >= glyphMap.length ? -1 : glyphMap[c] & 0xff;
    }

    /** Width of s from start to end: glyph width plus a 1-pixel gap (none in the timer font), 4 for space. */
    private int textWidth(String s, int start, int end) {
        lineHeight = fontMetrics[1] + fontMetrics[2];
        int width = 0;
        for (int i = start; i < end; i++) {
            int glyph = glyphOf(s.charAt(i));
            width += glyph < 0 ? 4 : widths[glyph] + (fontSize < 0 ? 1 : 0);
        }
        return width;
    }

    /** Sets lastTextWidth to the width of s from start to end. */
    void measureSpan(String s, int start, int end) {
        lastTextWidth = textWidth(s, start, end);
    }

    /**
     * Draws one line of text in the current palette (the text style) with its block placed by
     * the Graphics anchor bits: LEFT/HCENTER/RIGHT across, TOP/VCENTER/BOTTOM down (BASELINE as
     * BOTTOM). Sets lastTextWidth.
     */
    void drawString(Graphics g, String s, int x, int y, int anchor) {
        drawLine(g, s, 0, s.length(), x, verticalTop(y, anchor, fontMetrics[2]), anchor);
    }

    /**
     * Draws text whose lines are separated by '\n' as one block placed by the anchor bits; each
     * line is aligned across on its own. lastTextWidth is the widest line's width.
     */
    void drawLines(Graphics g, String s, int x, int y, int anchor) {
        int lines = 1;
        for (int i = s.indexOf('\n'); i >= 0; i = s.indexOf('\n', i + 1)) {
            lines++;
        }
        int pitch = fontMetrics[1] + fontMetrics[2];
        int top = verticalTop(y, anchor, (lines - 1) * pitch + fontMetrics[2]);
        int widest = 0;
        for (int start = 0, line = 0; line < lines; line++) {
            int end = s.indexOf('\n', start);
            if (end < 0) {
                end = s.length();
            }
            drawLine(g, s, start, end, x, top + line * pitch, anchor);
            widest = Math.max(widest, lastTextWidth);
            start = end + 1;
        }
        lastTextWidth = widest;
    }

    /** Top edge of a block of the given height placed at y by the vertical anchor bits. */
    private static int verticalTop(int y, int anchor, int height) {
        if ((anchor & (Graphics.BOTTOM | Graphics.BASELINE)) != 0) {
            return y - height;
        }
        return (anchor & Graphics.VCENTER) != 0 ? y - (height >> 1) : y;
    }

    /** Draws s from start to end with its top at top, placed across by the anchor bits. */
    private void drawLine(Graphics g, String s, int start, int end, int x, int top, int anchor) {
        int width = lastTextWidth = textWidth(s, start, end);
        if ((anchor & Graphics.RIGHT) != 0) {
            x -= width;
        } else if ((anchor & Graphics.HCENTER) != 0) {
            x -= width >> 1;
        }
        for (int i = start; i < end; i++) {
            int glyph = glyphOf(s.charAt(i));
            if (glyph < 0) {
                x += 4;
            } else {
                drawFrame(g, glyph, x, top, 0);
                x += widths[glyph] + (fontSize < 0 ? 1 : 0);
            }
        }
    }
}
