/*
 * Saves the game by writing every field through a DataOutputStream into a byte array, which
 * becomes the one record of the "save" store. Loading reads that record back field by field in
 * exactly the order save writes it, so the two methods must change together. Load fills the
 * GameCanvas and its existing hero, reloads the map while keeping the unit list, and then rebuilds
 * the units from the stream.
 */
package jdev;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Saves the game in the record store (run(true)) and loads it back (run(false)): the engine's
 * state, the hero and the units of the map.
 */
final class DelayActionHandler {
    private static final String STORE = "save";
    private final GameCanvas game;

    DelayActionHandler(GameCanvas game) {
        this.game = game;
    }

    static boolean exists() {
        // True only when the store opens and holds at least one record.
        return read(STORE) != null;
    }

    void run(boolean save) {
        try {
            if (save) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                save(new DataOutputStream(bytes));
                write(STORE, bytes.toByteArray());
            } else {
                load(read(STORE));
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void save(DataOutputStream out) throws IOException {
        GameCanvas g = game;
        Hero h = g.player;
        out.writeInt(g.mapId);
        out.writeByte(g.difficulty);
        for (int i = 0; i < 6; i++) {
            // With write false, changeScene only reads the slot, so this copies the six scene
            // values unchanged.
            out.writeInt(g.changeScene(i, 0, false));
        }
        for (int i = 0; i < g.cells.length; i++) {
            // A length of -1 marks a map never entered (null); load restores the null, so loadMap
            // later seeds that map's variables from its "var" lines.
            out.writeInt(g.cells[i] == null ? -1 : g.cells[i].length);
            if (g.cells[i] != null) {
                out.write(g.cells[i]);
            }
        }
        // Slots, bonuses, skill keys, items seen, bag and equipment are written with no length;
        // load reads them into arrays already allocated, so their sizes must match between saving
        // and loading.
        for (int i = 0; i < g.slots.length; i++) {
            out.write(g.slots[i]);
        }
        for (int i = 0; i < g.bonuses.length; i++) {
            out.write(g.bonuses[i]);
        }
        out.writeInt(g.killCount);
        out.writeInt(g.beastKills);
        out.writeInt(g.spiritKills);
        out.writeInt(g.golemKills);
        out.writeBoolean(SkillManager.toggled);
        out.writeInt(h.gold);
        out.writeInt(h.experience[0]);
        out.writeInt(h.experience[1]);
        out.writeShort(h.statPoints);
        out.writeShort(h.bagSlots);
        out.writeShort(h.usedSlots);
        // These four bytes and the four flag bytes below are read back by load as one 8-byte
        // block.
        out.write(new byte[]{h.skillLevel, h.rewardBonus, h.rank, h.stage});
        out.write(new byte[]{(byte) (h.unlockedA ? 1 : 0), (byte) (h.unlockedB ? 1 : 0), (byte) (h.unlockedC ? 1 : 0), (byte) (h.unlockedD ? 1 : 0)});
        out.write(h.skillKeys);
        out.write(h.itemsSeen);
        for (int i = 0; i < h.bag.length; i++) {
            out.write(h.bag[i]);
        }
        for (int i = 0; i < h.equipment.length; i++) {
            out.write(h.equipment[i]);
        }
        h.save(out);
        out.writeInt(g.units.size());
        for (int i = 0; i < g.units.size(); i++) {
            ((Actor) g.units.elementAt(i)).save(out);
        }
    }

    // into a fresh game (GameCanvas.newGame), in the order save writes
    private void load(DataInputStream in) throws IOException {
        GameCanvas g = game;
        Hero h = g.player;
        int map = in.readInt();
        // The map id is held in a local because loadMap, run later, sets mapId and needs the
        // hero's loaded tile and facing.
        g.difficulty = in.readByte();
        for (int i = 0; i < 6; i++) {
            g.changeScene(i, in.readInt(), true);
        }
        for (int i = 0; i < g.cells.length; i++) {
            int length = in.readInt();
            g.cells[i] = length < 0 ? null : new byte[length];
            if (length >= 0) {
                in.readFully(g.cells[i]);
            }
        }
        for (int i = 0; i < g.slots.length; i++) {
            in.readFully(g.slots[i]);
        }
        for (int i = 0; i < g.bonuses.length; i++) {
            in.readFully(g.bonuses[i]);
        }
        g.killCount = in.readInt();
        g.beastKills = in.readInt();
        g.spiritKills = in.readInt();
        g.golemKills = in.readInt();
        SkillManager.toggled = in.readBoolean();
        h.gold = in.readInt();
        h.experience[0] = in.readInt();
        h.experience[1] = in.readInt();
        h.statPoints = in.readShort();
        h.bagSlots = in.readShort();
        h.usedSlots = in.readShort();
        byte[] values = new byte[8];
        in.readFully(values);
        h.skillLevel = values[0];
        h.rewardBonus = values[1];
        h.rank = values[2];
        h.stage = values[3];
        // Any byte other than 1 reads as false.
        h.unlockedA = values[4] == 1;
        h.unlockedB = values[5] == 1;
        h.unlockedC = values[6] == 1;
        h.unlockedD = values[7] == 1;
        in.readFully(h.skillKeys);
        in.readFully(h.itemsSeen);
        for (int i = 0; i < h.bag.length; i++) {
            in.readFully(h.bag[i]);
        }
        for (int i = 0; i < h.equipment.length; i++) {
            in.readFully(h.equipment[i]);
        }
        h.load(in);
        // The hero is placed on tile (state[0], state[1]) facing state[9]; keep is true, so the
        // map's own actors are not spawned and the unit list is cleared just below.
        g.loadMap(map, h.state[0], h.state[1], h.state[9], true);
        g.units.removeAllElements();
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            Actor actor = new Actor(g);
            actor.load(in);
            // A negative spawnId gets no frames, and such a unit draws nothing.
            actor.frames = actor.spawnId >= 0 ? g.util.animations[actor.spawnId] : null;
            g.units.addElement(actor);
        }
    }

    // the record of a store, as a stream; null when there is none
    static DataInputStream read(String name) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, false);
            // Only record 1 is used, so an empty store reads as no save.
            byte[] data = store.getNumRecords() > 0 ? store.getRecord(1) : null;
            store.closeRecordStore();
            return data == null ? null : new DataInputStream(new ByteArrayInputStream(data));
        } catch (RecordStoreException e) {
            // Opening with create false throws when the store does not exist, which also yields
            // null.
            return null;
        }
    }

    static void write(String name, byte[] data) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, true);
            // The first save adds the record and every later save overwrites record 1.
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }
    }
}
