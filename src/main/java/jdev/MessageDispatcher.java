package jdev;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The dialog of an engine: messages, yes/no questions and choices, each modal until a key. They
 * run on the game thread and repaint through the engine, which draws the dialog on top.
 */
final class MessageDispatcher {
    private static MessageDispatcher dialog;
    byte speaker;
    String speakerName;
    private final GameCanvas game;
    boolean open;
    private String text;
    private short[] portrait;
    private int mode;
    private String[] options;
    private int choice;

    private MessageDispatcher(GameCanvas game) {
        this.game = game;
    }

    /**
     * One dialog is shared; it is replaced when the engine changes.
     */
    static MessageDispatcher getDialog(GameCanvas game) {
        if (dialog == null || dialog.game != game) {
            dialog = new MessageDispatcher(game);
        }
        return dialog;
    }

    /**
     * Shows a line until a key. Modes 1, 2 and 6 are dialogue, with the speaker's name and
     * portrait; 4 and 7 are narration. The right soft key in mode 1 skips the rest of the block.
     */
    void show(String text, short[] portrait, int mode) {
        this.text = text;
        this.portrait = portrait;
        this.mode = mode;
        options = null;
        open = true;
        // This blocks the calling thread until a key is pressed.
        int key = waitKey();
        if (key == -7 && mode == 1) {
            game.skipMessages = true;
        }
        open = false;
    }

    // ends a message block
    void flush() {
        speaker = 0;
        speakerName = null;
        game.textPending = false;
    }

    boolean confirm(String text, int n) {
        return choose(text, new String[]{game.util.getString(1, 0), game.util.getString(1, 1)}, n) == 0;
    }

    // the index of the chosen answer, -1 when cancelled with the right soft key
    int choose(String question, String[] answers) {
        return choose(question, answers, 0);
    }

    private int choose(String question, String[] answers, int first) {
        text = question;
        portrait = null;
        mode = 4;
        options = answers;
        choice = first;
        open = true;
        int result;
        while (true) {
            int key = waitKey();
            // These are the same fire keys as GameScreen.isFire.
            if (key == -5 || key == -6 || key == 53) {
                result = choice;
                break;
            } else if (key == -7) {
                result = -1;
                break;
            }
            choice = TextUtil.moveCursor(choice, answers.length, key, 6);
        }
        open = false;
        options = null;
        return result;
    }

    void close() {
        open = false;
        options = null;
    }

    // waits, repainting, for a new key
    private int waitKey() {
        // Clearing before keeps an earlier press from answering at once; clearing after keeps this
        // press from reaching the game.
        game.util.clearKeys();
        int key;
        while ((key = game.util.readKey()) == 0) {
            // tick keeps the screen painted while blocked; 50 ms between polls is about 20 checks
            // a second.
            game.util.tick();
            TextUtil.pause(50);
        }
        game.util.clearKeys();
        return key;
    }

    void paint(Graphics g) {
        if (!open) {
            return;
        }
        int w = TextUtil.screenWidth;
        int lineHeight = TextUtil.font.getHeight() + 1;
        boolean talk = mode == 1 || mode == 2 || mode == 6;
        // With a portrait, the text starts at 44 px to clear it; otherwise an 8 px margin. The
        // wrap width leaves 8 px on the right.
        int textX = talk && portrait != null ? 44 : 8;
        Vector lines = GameScreen.wrap(text, w - textX - 8);
        if (talk && speakerName != null) {
            lines.insertElementAt(speakerName + ":", 0);
        }
        int rows = lines.size() + (options == null ? 0 : options.length);
        // The height fits the text and options plus 12 px of padding, and is at least 48 px when a
        // portrait is shown.
        int h = Math.max(rows * lineHeight + 12, talk && portrait != null ? 48 : 0);
        // Dialogue sits 2 px above the bottom edge; narration is centred.
        int y = talk ? TextUtil.screenHeight - h - 2 : (TextUtil.screenHeight - h) / 2;
        game.util.drawPanel(g, 2, y, w - 4, h, 0xFFFFFF, 8, 8, 0x102040, 0, 2);
        if (talk && portrait != null) {
            game.util.drawFrame(g, portrait, 24, y + h / 2, 0, -1, null, TextUtil.screenWidth, TextUtil.screenHeight);
        }
        int ty = y + 6;
        for (int i = 0; i < lines.size(); i++, ty += lineHeight) {
            // The speaker's name, in the first line, is drawn in gold.
            int color = talk && speakerName != null && i == 0 ? 0xFFD060 : 0xFFFFFF;
            TextUtil.drawText((String) lines.elementAt(i), textX, ty, g, color, 0, Graphics.TOP | Graphics.LEFT);
        }
        for (int i = 0; options != null && i < options.length; i++, ty += lineHeight) {
            TextUtil.drawText((i == choice ? "> " : "  ") + options[i], textX, ty, g, i == choice ? 0xFFFF00 : 0xC0C0C0, 0, Graphics.TOP | Graphics.LEFT);
        }
    }
}
