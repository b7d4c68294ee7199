package jdev;

import javax.microedition.lcdui.Graphics;

/**
 * Follows an actor, shakes, draws the cinema bars and the fade.
 */
final class Camera {
    // frames of shaking left; mode 0 shakes by 1 pixel, any other by 3
    short shakeTime;
    byte shakeMode;
    // the cinema bars move toward 40 while active and toward 0 when not; done once there
    boolean active;
    byte counter;
    boolean done;
    // percent of the fade, drawn while Config.loading
    int level;
    // set, the camera does not follow the hero
    boolean locked;
    int offsetX;
    int offsetY;
    private final GameCanvas game;

    Camera(GameCanvas game) {
        this.game = game;
    }

    void track(Actor actor) {
        game.targetX = actor.pos[0];
        game.targetY = actor.pos[1];
        game.moveCamera(game.targetX, game.targetY, false, false);
    }

    // one step of the shake and the bars
    void update() {
        offsetX = 0;
        offsetY = 0;
        if (shakeTime > 0) {
            shakeTime--;
            int amount = shakeMode == 0 ? 1 : 3;
            // offsetX flips sign every frame and offsetY every second frame, so the view jitters
            // diagonally. With mode 3 and shakeTime going 5 to 4, both offsets are +3.
            offsetX = shakeTime % 2 == 0 ? amount : -amount;
            offsetY = shakeTime % 4 < 2 ? amount : -amount;
        }
        if (active && counter < 40) {
            // Steps of 4 from 0 land exactly on 40 after ten frames, and back on 0 after ten more.
            counter += 4;
        } else if (!active && counter > 0) {
            counter -= 4;
        }
        done = active ? counter >= 40 : counter <= 0;
    }

    void paint(Graphics g) {
        int w = TextUtil.screenWidth;
        int h = TextUtil.screenHeight;
        if (counter > 0) {
            g.setColor(0);
            // Each bar is counter / 2 pixels high, so at most 20 at the top and 20 at the bottom.
            g.fillRect(0, 0, w, counter / 2);
            g.fillRect(0, h - counter / 2, w, counter / 2);
        }
        if (Config.loading) {
            int[] row = new int[w];
            for (int i = 0; i < w; i++) {
                // Level 0..100 becomes alpha 0..255 over black; 50 gives 127. Every pixel is the
                // same, so one row is drawn on every line.
                row[i] = (level * 255 / 100) << 24;
            }
            for (int y = 0; y < h; y++) {
                g.drawRGB(row, 0, w, 0, y, w, 1, true);
            }
        }
    }
}
