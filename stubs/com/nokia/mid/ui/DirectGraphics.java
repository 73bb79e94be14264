/*
 * Stand-in for the Nokia UI API's DirectGraphics, which no registry serves: image drawing with
 * flips and rotations, done with MIDP 2.0's Graphics.drawRegion.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {
    int FLIP_HORIZONTAL = 0x2000;
    int FLIP_VERTICAL = 0x4000;
    int ROTATE_90 = 90;
    int ROTATE_180 = 180;
    int ROTATE_270 = 270;

    /** Draws img at (x, y) with the given anchor (0 = top left), flipped and rotated by manipulation. */
    void drawImage(Image img, int x, int y, int anchor, int manipulation);
}
