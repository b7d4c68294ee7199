package jdev;

import javax.microedition.lcdui.Graphics;

/**
 * Page 1: save the game, or leave it for the title.
 */
final class OptionsScreen extends GameScreen {
    OptionsScreen(GameCanvas main) {
        super(main);
    }

    void paint(Graphics g) {
        drawLines(g, TextUtil.split(game.texts[9], '\n'), 0, selection);
    }

    void handleKey(int key, int count) {
        if (back(key)) {
            return;
        }
        if (isFire(key)) {
            game.clearKeys();
            if (main.player == null) {
                MessageDispatcher.getDialog(main).show(game.getString(4, 2), null, 4);
            } else if (selection == 0) {
                new DelayActionHandler(main).run(true);
                MessageDispatcher.getDialog(main).show(game.getString(4, 1), null, 4);
            } else {
                main.skillManager.executeAction(3, 6, (byte) 0, (byte) 0);
            }
        } else {
            // With two lines, the cursor stays within 0 and 1.
            selection = (byte) TextUtil.moveCursor(selection, 2, key, 6);
            game.clearKeys();
        }
    }
}
