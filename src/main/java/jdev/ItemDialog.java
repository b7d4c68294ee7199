/*
 * Writes util.purchased as raw bytes, then each cooldown as a four-byte int, into the one record
 * named STORE. load reads them back in that same order, so the two methods must agree on the
 * layout and on both array lengths.
 */
package jdev;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Records what the shop sold (purchased) and its cooldowns in the record store, from where they
 * come back when the game starts.
 */
final class ItemDialog {
    private static final String STORE = "shop";
    private final GameCanvas game;

    ItemDialog(GameCanvas game) {
        this.game = game;
    }

    void show() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.write(game.util.purchased);
            for (int i = 0; i < game.util.cooldowns.length; i++) {
                out.writeInt(game.util.cooldowns[i]);
            }
            DelayActionHandler.write(STORE, bytes.toByteArray());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    static void load(TextUtil util) {
        // With no record, in is null and the arrays keep their values. A read that runs short
        // throws, is printed, and leaves the fields read before it already filled.
        DataInputStream in = DelayActionHandler.read(STORE);
        try {
            if (in != null) {
                in.readFully(util.purchased);
                for (int i = 0; i < util.cooldowns.length; i++) {
                    util.cooldowns[i] = in.readInt();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
