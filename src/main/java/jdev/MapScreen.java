/*
 * Builds the quest page's lines anew on every paint from the engine's offeredQuest, takenQuest and
 * slots, in that priority. handleKey follows the same priority, so an offer takes precedence over
 * a confirmation, and both take precedence over the list.
 */
package jdev;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Page 3: the quests and their progress. While the engine offers a quest (offeredQuest), the page
 * shows it: fire takes it, the right soft key declines; a taken quest is confirmed
 * (takenQuest) until a key, and the page then closes the menu.
 */
final class MapScreen extends GameScreen {
    MapScreen(GameCanvas main, MenuScreen menu) {
        super(main);
    }

    void paint(Graphics g) {
        Vector lines = new Vector();
        if (main.offeredQuest >= 0) {
            lines.addElement(game.getString(30, main.offeredQuest));
            String[] about = pageText(game.getString(31, main.offeredQuest));
            for (int i = 0; i < about.length; i++) {
                lines.addElement(about[i]);
            }
            lines.addElement(game.getString(7, 10));
        } else if (main.takenQuest >= 0) {
            lines.addElement(game.getString(30, main.takenQuest));
            lines.addElement(game.getString(7, 9));
        } else {
            for (int i = 0; i < main.slots.length; i++) {
                byte[] slot = main.slots[i];
                if (slot[0] != 0) {
                    // Each active slot gives two lines: the quest name with progress slot[4] out
                    // of slot[3], e.g. "2/5", then an indented text from block 10 chosen by
                    // slot[0].
                    lines.addElement(game.getString(30, i) + " " + slot[4] + "/" + slot[3]);
                    lines.addElement("  " + game.getString(10, slot[0]));
                }
            }
        }
        String[] text = new String[lines.size()];
        lines.copyInto(text);
        drawLines(g, text, main.offeredQuest >= 0 || main.takenQuest >= 0 ? 0 : selection, -1);
    }

    void handleKey(int key, int count) {
        if (main.offeredQuest >= 0) {
            if (isFire(key)) {
                byte slot = main.offeredQuest;
                // Taking a quest marks its slot active with progress 0 and turns the page into the
                // confirmation.
                main.slots[slot][0] = 1;
                main.slots[slot][4] = 0;
                main.takenQuest = slot;
                main.offeredQuest = -1;
            } else if (key == -7) {
                main.offeredQuest = -1;
                closeMenu();
            }
            game.clearKeys();
        } else if (main.takenQuest >= 0) {
            // Any nonzero key dismisses the confirmation, since 0 means no key is pending.
            if (key != 0) {
                main.takenQuest = -1;
                closeMenu();
            }
            game.clearKeys();
        } else if (!back(key)) {
            // The cursor ranges over two lines per slot, and at least one line.
            selection = (byte) TextUtil.moveCursor(selection, Math.max(1, main.slots.length * 2), key, 6);
            game.clearKeys();
        }
    }
}
