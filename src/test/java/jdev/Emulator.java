package jdev;

import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game once per test run in MicroEmulator's headless device, the way
 * org.microemu.app.Headless does, and presses its keys.
 */
final class Emulator {
    static GameCanvas game;

    static synchronized GameCanvas start() {
        if (game == null) {
            Headless.main(new String[]{"--usesystemclassloader", "jdev.GameMIDlet"});
            waitFor(new Condition() {
                public boolean holds() {
                    game = (GameCanvas) Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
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
}
