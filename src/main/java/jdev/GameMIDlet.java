package jdev;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The start: shows the engine full screen, so that the soft keys reach it as key codes, and
 * starts its game thread.
 */
public final class GameMIDlet extends MIDlet {
    private GameCanvas canvas;

    protected void startApp() {
        // startApp runs again after every pause; the null check keeps a single canvas and a single
        // game thread.
        if (canvas == null) {
            canvas = new GameCanvas(this);
            canvas.setFullScreenMode(true);
            Display.getDisplay(this).setCurrent(canvas);
            canvas.start();
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        // Clearing running is how the game thread is told to stop.
        canvas.running = false;
    }

    void exit() {
        destroyApp(true);
        notifyDestroyed();
    }
}
