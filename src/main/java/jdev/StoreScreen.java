/*
 * Builds the bag page's lines again on each paint and each key. The first line is the header, with
 * the hero's gold and used/total slots. After it comes one line per bag row whose count (column 2)
 * is above zero, named from the item table. The cursor wraps over these lines.
 */
package jdev;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Page 2: the bag, with the gold and each item held and its count.
 */
final class StoreScreen extends GameScreen {
    StoreScreen(GameCanvas main) {
        super(main);
    }

    private String[] lines() {
        Vector lines = new Vector();
        Hero hero = main.player;
        if (hero != null) {
            lines.addElement(game.getString(7, 8) + hero.gold + "   " + hero.usedSlots + "/" + hero.bagSlots);
            for (int i = 0; i < hero.bag.length; i++) {
                // A row's index in the bag is also its row in the item table.
                if (hero.bag[i][2] > 0) {
                    String[] name = {""};
                    TextUtil.readField(game.itemTable, i, 0, 0, name, false);
                    lines.addElement(name[0] + " x" + hero.bag[i][2]);
                }
            }
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    void paint(Graphics g) {
        drawLines(g, lines(), 0, MenuScreen.active ? selection : -1);
    }

    void handleKey(int key, int count) {
        if (!back(key)) {
            // With no hero the list is empty, so the count is kept at least 1 for moveCursor.
            selection = (byte) TextUtil.moveCursor(selection, Math.max(1, lines().length), key, 6);
            game.clearKeys();
        }
    }
}
