package jdev;

import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game once per test run in MicroEmulator's headless device, the way
 * org.microemu.app.Headless does, and presses its keys.
 */
final class Emulator {
    /**
     * Shared by all tests; the game is started only once.
     */
    static GameCanvas game;

    static synchronized GameCanvas start() {
        if (game == null) {
            Headless.main(new String[]{"--usesystemclassloader", "jdev.GameMIDlet"});
            waitFor(new Condition() {
                public boolean holds() {
                    game = (GameCanvas) Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
                    // Waits until the canvas is current and has a screen open.
                    return game != null && game.messages.size() > 0;
                }
            });
        }
        return game;
    }

    interface Condition {
        boolean holds();
    }

    static void waitFor(Condition condition) {
        // After 10 seconds a test fails instead of hanging.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            TextUtil.pause(10);
        }
    }

    // a tap: pressed and released, then taken by the game thread
    static void press(int key) {
        game.keyPressed(key);
        game.keyReleased(key);
        waitFor(new Condition() {
            public boolean holds() {
                // The key is back to 0 once the game thread has read the released key.
                return game.util.key == 0;
            }
        });
        TextUtil.pause(120);
    }

    static void pressAll(int[] keys) {
        for (int i = 0; i < keys.length; i++) {
            press(keys[i]);
        }
    }

    // stops the game thread, so that a test can step the frames itself
    static GameCanvas stop() {
        start();
        game.running = false;
        // Three frame delays plus 50 ms give the game thread time to see running false and end its
        // frame before a test steps frames.
        TextUtil.pause(3 * TextUtil.delay + 50);
        return game;
    }

    static void resume() {
        game.running = true;
        // A new thread is started on every resume.
        new Thread(game).start();
    }

    // with the thread stopped: a new game on a map, its entry scripts not run, no screen open
    static GameCanvas play(int map) {
        stop();
        game.newGame();
        // An earlier test may have changed the delay.
        TextUtil.delay = 50;
        game.loadMap(map, -1, -1, 0, false);
        // Loading is cleared and the screens are dropped so that frame runs play.
        game.loading = false;
        game.messages.removeAllElements();
        game.inMenu = false;
        game.frame();
        return game;
    }

    // the title: no game, the menu open on its list, the game thread running
    static GameCanvas title() {
        stop();
        game.player = null;
        game.mapId = -1;
        MenuScreen.savedSelection = 0;
        game.util.setSelection(0, -1);
        // a key an earlier test held and let go is still latched for one more read
        game.util.clearKeys();
        resume();
        return game;
    }

    static void waitForDialog() {
        waitFor(new Condition() {
            public boolean holds() {
                return MessageDispatcher.getDialog(game).open;
            }
        });
    }

    // answers the dialog that is or will be open
    static void answer(int key) {
        waitForDialog();
        press(key);
    }

    static void waitForNoDialog() {
        waitFor(new Condition() {
            public boolean holds() {
                return !MessageDispatcher.getDialog(game).open;
            }
        });
        TextUtil.pause(150);
    }

    // pressed and released, for the next frame to take
    static void tap(int key) {
        game.keyPressed(key);
        game.keyReleased(key);
    }

    // walks the hero from tile (x, y) with an arrow key held until a dialog opens
    static void bump(int x, int y, int key) {
        stop();
        game.tileToPixel(x, y, game.player.pos);
        game.player.state[0] = (byte) x;
        game.player.state[1] = (byte) y;
        game.player.setAction(0, 0, 0);
        resume();
        // The key stays held until a dialog opens, then is released.
        game.keyPressed(key);
        waitForDialog();
        game.keyReleased(key);
    }

    static void frames(int n) {
        for (int i = 0; i < n; i++) {
            game.frame();
        }
    }

    static Actor unit(int type) {
        for (int i = 0; i < game.units.size(); i++) {
            Actor actor = (Actor) game.units.elementAt(i);
            // Only actors with more than 14 state entries count. The result is null when none is
            // found.
            if (actor.typeId == type && actor.state.length > 14) {
                return actor;
            }
        }
        return null;
    }
}
