/*
 * The MIDlet. startApp creates the one GameCanvas, makes it current and starts the thread that
 * runs GameCanvas.run(); when that loop ends, run() calls destroyApp, which ends the MIDlet.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GloftNSR2 extends MIDlet {
    static GloftNSR2 instance;
    static MIDlet midlet;
    static Display display;
    static GameCanvas canvas;

    public GloftNSR2() {
        instance = this;
        midlet = this;
    }

    /** Called on the first start and again after each pause; only the first creates the canvas. */
    public void startApp() {
        display = Display.getDisplay(this);
        if (canvas == null) {
            canvas = new GameCanvas();
            display.setCurrent(canvas);
            new Thread(canvas).start();
        } else {
            display.setCurrent(canvas);
        }
    }

    public void pauseApp() {
    }

    /** Stops the canvas loop (harmless when it has already ended) and ends the MIDlet. */
    public void destroyApp(boolean unconditional) {
        GameCanvas.stopLoop();
        notifyDestroyed();
    }
}
