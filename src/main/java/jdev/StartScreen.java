package jdev;

import javax.microedition.lcdui.Graphics;

/**
 * Page 0: a new game, or the saved one.
 */
final class StartScreen extends GameScreen {
    StartScreen(GameCanvas main) {
        super(main);
    }

    void paint(Graphics g) {
        drawLines(g, TextUtil.split(game.texts[3], '\n'), 0, selection);
    }

    void handleKey(int key, int count) {
        if (back(key)) {
            return;
        }
        if (isFire(key)) {
            game.clearKeys();
            if (selection == 1 && !DelayActionHandler.exists()) {
                MessageDispatcher.getDialog(main).show(game.getString(4, 0), null, 4);
                return;
            }
            // The reset comes before both branches, so either load fills a fresh engine.
            main.newGame();
            TextUtil.delay = 50;
            if (selection == 0) {
                main.loadMap(0, -1, -1, 0, false);
            } else {
                new DelayActionHandler(main).run(false);
            }
            closeMenu();
        } else {
            selection = (byte) TextUtil.moveCursor(selection, 2, key, 6);
            game.clearKeys();
        }
    }
}
