/*
 * Stand-in for the outside portal that the main menu's extra entry hands the whole screen to.
 * That service can't be had here: this plain stand-in offers the entry, shows the title it was
 * given on the Graphics it was given, and reports done on select (25) or back (26).
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class UiHelper {
    private static String title = "";
    private static Graphics graphics;

    private UiHelper() {
    }

    public static void init(MIDlet midlet, Display display) {
    }

    public static boolean hasExtraMenuItem() {
        return true;
    }

    public static void setTitle(String text) {
        title = text == null ? "" : text;
    }

    public static void setGraphics(Graphics g) {
        graphics = g;
    }

    /** Shows the title; true once the key is select (25) or back (26). */
    public static boolean processKey(byte key) {
        if (graphics != null) {
            graphics.setClip(0, 0, 128, 128);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 128, 128);
            graphics.setColor(0xffffff);
            graphics.setFont(Font.getDefaultFont());
            graphics.drawString(title, 64, 60, Graphics.HCENTER | Graphics.TOP);
        }
        return key == 25 || key == 26;
    }
}
