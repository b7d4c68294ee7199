/*
 * Lists four kill counters, each after a line of text block 7. Then, for each achievement whose
 * category has the flag bonuses[c][1] set to 1, it adds the achievement's line from block 8 with
 * that category's bonus percent.
 */
package jdev;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Page 5: the kill counters and the achievements reached.
 */
final class ScoreScreen extends GameScreen {
    ScoreScreen(GameCanvas main) {
        super(main);
    }

    void paint(Graphics g) {
        Vector lines = new Vector();
        int[] counts = {main.beastKills, main.spiritKills, main.golemKills, main.killCount};
        for (int i = 0; i < counts.length; i++) {
            lines.addElement(game.getString(7, i) + counts[i]);
        }
        for (int i = 0; i < main.achievements.length; i++) {
            int category = main.achievements[i][0];
            if (main.bonuses[category][1] == 1) {
                lines.addElement(game.getString(8, i) + " +" + main.bonuses[category][0] + "%");
            }
        }
        String[] text = new String[lines.size()];
        lines.copyInto(text);
        drawLines(g, text, 0, -1);
    }

    void handleKey(int key, int count) {
        // Only the right soft key acts here; back also marks the frame dirty.
        back(key);
    }
}
