/*
 * Stand-in for the Nokia UI API's DirectUtils, which no registry serves: hands out a
 * DirectGraphics that draws on a MIDP 2.0 Graphics.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class DirectUtils {
    private DirectUtils() {
    }

    public static DirectGraphics getDirectGraphics(final Graphics g) {
        return new DirectGraphics() {
            public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
                g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform(manipulation), x, y,
                        anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
            }
        };
    }

    /** Turns a Nokia manipulation (flips, then a counter-clockwise rotation) into a MIDP transform. */
    static int transform(int manipulation) {
        boolean flipH = (manipulation & DirectGraphics.FLIP_HORIZONTAL) != 0;
        boolean flipV = (manipulation & DirectGraphics.FLIP_VERTICAL) != 0;
        int rotation = (manipulation & 0x1ff) % 360;
        if (flipH && flipV) {
            flipH = flipV = false;
            rotation = (rotation + 180) % 360;
        }
        if (flipV) {
            flipV = false;
            flipH = true;
            rotation = (rotation + 180) % 360;
        }
        switch (rotation) {
            case 90:
                return flipH ? Sprite.TRANS_MIRROR_ROT270 : Sprite.TRANS_ROT270;
            case 180:
                return flipH ? Sprite.TRANS_MIRROR_ROT180 : Sprite.TRANS_ROT180;
            case 270:
                return flipH ? Sprite.TRANS_MIRROR_ROT90 : Sprite.TRANS_ROT90;
            default:
                return flipH ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE;
        }
    }
}
