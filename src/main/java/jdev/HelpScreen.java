package jdev;

import javax.microedition.lcdui.Graphics;

/**
 * Page 4: how to play, from text block 5; up and down scroll it.
 */
class HelpScreen extends GameScreen {
    final String[] lines;

    HelpScreen(GameCanvas main) {
        this(main, 5);
    }

    // a page of the text of a block
    HelpScreen(GameCanvas main, int block) {
        super(main);
        lines = pageText(game.texts[block]);
    }

    void paint(Graphics g) {
        // Here selection is the first line shown, not a cursor; -1 draws no cursor.
        drawLines(g, lines, selection, -1);
    }

    void handleKey(int key, int count) {
        if (!back(key)) {
            selection = (byte) TextUtil.moveCursor(selection, lines.length, key, 6);
            game.clearKeys();
        }
    }
}
