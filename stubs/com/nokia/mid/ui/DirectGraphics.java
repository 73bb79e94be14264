/*
 * Stand-in for the Nokia UI API's DirectGraphics, which no registry serves: image drawing,
 * mirrored or not, done with MIDP 2.0's Graphics.drawRegion.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {
    int FLIP_HORIZONTAL = 0x2000;

    /** Draws img with its top left at (x, y) (the game passes anchor 0), mirrored by FLIP_HORIZONTAL. */
    void drawImage(Image img, int x, int y, int anchor, int manipulation);
}
