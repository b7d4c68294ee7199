package jdev;

import javax.microedition.lcdui.Graphics;

/**
 * Page 6: who made the game, from text block 6; up and down scroll it.
 */
final class CreditScreen extends GameScreen {
    final String[] lines;

    CreditScreen(GameCanvas main) {
        super(main);
        lines = pageText(game.texts[6]);
    }

    void paint(Graphics g) {
        drawLines(g, lines, selection, -1);
    }

    void handleKey(int key, int count) {
        if (!back(key)) {
            selection = (byte) TextUtil.moveCursor(selection, lines.length, key, 6);
            game.clearKeys();
        }
    }
}
