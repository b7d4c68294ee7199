package jdev;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A screen of the menu. A page paints every frame and takes keys while MenuScreen.active; the
 * right soft key at its top level gives the focus back to the menu's list.
 */
abstract class GameScreen {
    // frames still to repaint
    static byte nextState;
    // the open top screen, -1 none
    static byte current = -1;
    GameCanvas main;
    TextUtil game;
    byte selection;
    short maxVisible;
    byte[] layout = new byte[3];
    byte inSub;

    GameScreen(GameCanvas main) {
        this.main = main;
        this.game = main.util;
    }

    abstract void paint(Graphics g);

    abstract void handleKey(int key, int count);

    void close() {
        main.messages.removeElement(this);
        main.dirty |= 1;
    }

    // the distance between two anchors of the menu sprite
    int getAreaHeight(int anim1, int part1, int anim2, int part2, boolean vertical) {
        // Both anchors share one origin, so only their difference matters.
        short[] a = game.getAnchor(null, game.sprites, TextUtil.screenWidth / 2, TextUtil.screenHeight / 2, anim1, part1);
        short[] b = game.getAnchor(null, game.sprites, TextUtil.screenWidth / 2, TextUtil.screenHeight / 2, anim2, part2);
        return vertical ? b[1] - a[1] : b[0] - a[0];
    }

    // a box with the key hints of text block 1, line style
    void drawBox(Graphics g, int x, int y, int style) {
        // The panel is 140 px wide and fits one line; the text is centred at x + 70, the panel's
        // middle.
        game.drawPanel(g, x, y, 140, TextUtil.font.getHeight() + 4, 0xFFFFFF, 4, 4, 0x102040, 0, 1);
        TextUtil.drawText(game.getString(1, style), x + 70, y + 2, g, 0xFFFFFF, 0, Graphics.TOP | Graphics.HCENTER);
    }

    // ---- what the pages share ----

    /**
     * Draws lines in the page's area from line first on; with a cursor, the view keeps it in
     * sight and the cursor sprite marks it while the page has the focus.
     */
    final void drawLines(Graphics g, String[] lines, int first, int cursor) {
        int cx = TextUtil.screenWidth / 2;
        int cy = TextUtil.screenHeight / 2;
        short[] left = game.getAnchor(null, game.sprites, cx, cy, 7, 19);
        short[] top = game.getAnchor(null, game.sprites, cx, cy, 7, 20);
        short[] bottom = game.getAnchor(null, game.sprites, cx, cy, 7, 21);
        int lineHeight = TextUtil.font.getHeight() + 2;
        // Whole lines only: an area of 100 px with 14 px lines shows 7 lines.
        int visible = (bottom[1] - top[1]) / lineHeight;
        if (cursor >= 0) {
            // With a cursor, the first argument is ignored and the view scrolls so the cursor is
            // the last row it shows: cursor 9 with 7 visible gives first 3.
            first = Math.max(0, cursor - visible + 1);
        }
        for (int i = first; i < lines.length && i < first + visible; i++) {
            int y = top[1] + (i - first) * lineHeight;
            TextUtil.drawText(lines[i], left[0], y, g, i == cursor ? 0xFFFF60 : 0xFFFFFF, 0x202040, Graphics.TOP | Graphics.LEFT);
            if (i == cursor && MenuScreen.active) {
                game.drawSprite(g, game.cursorSprite, left[0] - 6, y + lineHeight / 2, 5, 2, null);
            }
        }
    }

    // the width of the page's area
    final int areaWidth() {
        // Only the difference of the two x values is used.
        short[] left = game.getAnchor(null, game.sprites, 0, 0, 7, 19);
        short[] right = game.getAnchor(null, game.sprites, 0, 0, 7, 21);
        return right[0] - left[0];
    }

    /**
     * The keys every page shares: the right soft key gives the focus back; true when the key was
     * used so.
     */
    final boolean back(int key) {
        // Every key marks the screen for a repaint, even one the page ignores.
        main.dirty |= 1;
        if (key == -7) {
            MenuScreen.active = false;
            // Clearing the keys stops the same press from also acting on the menu's list.
            game.clearKeys();
            return true;
        }
        return false;
    }

    static boolean isFire(int key) {
        // 53 is the 5 key; -5 and -6 are device codes that also confirm.
        return key == -5 || key == -6 || key == 53;
    }

    // closes the whole menu and goes back to the world
    final void closeMenu() {
        main.messages.removeAllElements();
        main.inMenu = false;
        MenuScreen.active = false;
        // The next opening of the menu starts at its first entry.
        MenuScreen.savedSelection = 0;
        main.dirty |= 1;
    }

    // the words of a text in lines no wider than width; '\n' breaks too
    static Vector wrap(String text, int width) {
        Vector lines = new Vector();
        String[] paragraphs = TextUtil.split(text, '\n');
        for (int p = 0; p < paragraphs.length; p++) {
            String[] words = TextUtil.split(paragraphs[p], ' ');
            String line = "";
            for (int i = 0; i < words.length; i++) {
                String next = line.length() == 0 ? words[i] : line + " " + words[i];
                // A word is never split: a word wider than width gets a line of its own.
                if (line.length() > 0 && TextUtil.font.stringWidth(next) > width) {
                    lines.addElement(line);
                    line = words[i];
                } else {
                    line = next;
                }
            }
            // This always runs, so an empty paragraph still adds an empty line and "\n\n" keeps
            // its blank line.
            lines.addElement(line);
        }
        return lines;
    }

    // a text wrapped to the page's area
    final String[] pageText(String text) {
        Vector lines = wrap(text, areaWidth());
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }
}
