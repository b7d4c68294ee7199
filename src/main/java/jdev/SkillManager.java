/*
 * Keeps a list of live Skill effects and a queue of pending spawn records, and carries out
 * numbered script commands on the GameCanvas passed to the constructor. cast reuses a dead effect
 * (state[3] < 0) or builds a new one, and insertEffect files it into effects in ascending
 * shorts[1] order. scheduleSpawns queues short[5] records that toggleMount later hands to the
 * player's changeItem when the player overlaps them. handleCommand, executeAction and updateStatus
 * switch on numeric codes to move actors, change quest slots and overlays, or run loops that block
 * while scriptRunner.endTurn advances the game. effects is not set by the constructor, so it must
 * be assigned before cast, insertEffect or executeAction read it. The static toggled flag is
 * shared by every instance.
 */
package jdev;

import java.util.Vector;

public final class SkillManager {
    private GameCanvas game;
    private TextUtil util;
    /**
     * Skills kept in ascending shorts[1] order by insertEffect. An entry whose state[3] is
     * negative is dead, and cast reuses it before creating a new Skill.
     */
    protected Vector effects;
    /**
     * short[5] records queued by scheduleSpawns and taken out again by toggleMount once the player
     * overlaps one and changeItem accepts it.
     */
    protected Vector pendingSpawns = new Vector();
    /**
     * Each row is an {x, y} tile offset, indexed in scheduleSpawns by how many spawns the current
     * call has already placed. Row 0 is no offset.
     */
    protected byte[][] directions = new byte[][]{
        {0, 0},
        {0, 1},
        {1, 0},
        {0, -1},
        {-1, 0}
    };
    /**
     * Static, so it is shared by every instance. toggleMount flips it, executeAction case 4 sets
     * it when param2 is 11, and case 6 target 9 clears it. While it is set, executeAction case 2
     * swaps the player's action code for 12.
     */
    static boolean toggled = false;

    /**
     * Only caches game.util. It does not create effects.
     */
    public SkillManager(GameCanvas game) {
        this.game = game;
        this.util = game.util;
    }

    /**
     * Picks the effectIds[1] slot whose sprite type matches skillType, then restarts the first
     * dead Skill in effects or, if there is none, starts a new one. Either way the Skill goes
     * through insertEffect so that effects keeps its order.
     */
    protected final void cast(int x, int y, int level, int skillType, int duration, Actor owner) {
        // If no sprite matches skillType, slot 0 of effectIds[1] is used.
        int slotIdx = 0;
        for (int i = 0; i < this.game.effectIds[1].length; ++i) {
            // The sprite type is bits 4 to 9 of spriteAttrs. For example attrs 677 (0x2A5) gives
            // 677 >> 4 = 42, and 42 & 63 = 42.
            int type = (this.util.spriteAttrs[this.game.effectIds[1][i]] >> 4) & 63;
            if (type != skillType) continue;
            slotIdx = i;
            break;
        }
        boolean added = false;
        int i = 0;
        while (i < this.effects.size()) {
            Skill skill;
            if ((skill = (Skill)this.effects.elementAt(i)).state[3] < 0) {
                // The reused skill is removed before start so that insertEffect can place it again
                // by its new shorts[1]. If start leaves state[3] negative, insertEffect refuses it
                // and the skill drops out of the list.
                this.effects.removeElementAt(i);
                added = true;
                short id = this.game.effectIds[1][slotIdx];
                // A reused skill gets its old list index i as the last argument. A new one gets
                // effects.size() + 1.
                skill.start(x, y, this.util.animations[id], this.util.spriteAttrs[id], skillType, level, duration, owner, i);
                this.insertEffect(skill, true);
                break;
            }
            ++i;
        }
        if (!added) {
            Skill skill = new Skill(this.game);
            short id = this.game.effectIds[1][slotIdx];
            skill.start(x, y, this.util.animations[id], this.util.spriteAttrs[id], skillType, level, duration, owner, this.effects.size() + 1);
            this.insertEffect(skill, true);
        }
    }

    /**
     * Calls changeScene first, then either refuses on the listed maps, does nothing while
     * player.state[10] is 6 or 9, or switches state. In that last case toggled is flipped only
     * after its branch has fully run.
     */
    public final void toggleMount(byte action) {
        this.game.changeScene(2, 0, false);
        // && binds tighter than ||, so the difficulty and toggled tests apply only to map 43. Maps
        // 1 to 12 and the other listed ids always take the dialog branch. For example mapId 5
        // always shows it, and mapId 43 with difficulty 3 does not.
        if (this.game.mapId > 0 && this.game.mapId < 13 || this.game.mapId == 46 || this.game.mapId == 31 || this.game.mapId == 33 || this.game.mapId == 26 || this.game.mapId == 27 || this.game.mapId == 28 || this.game.mapId == 34 || this.game.mapId == 35 || this.game.mapId == 36 || this.game.mapId == 42 || this.game.mapId == 45 || this.game.mapId == 43 && this.game.difficulty != 3 && !toggled) {
            // Only shows the dialog. Nothing is changed and toggled stays as it was.
            MessageDispatcher.getDialog(this.game).show("Hoàn cảnh \u0111\u1eb7c th\u00f9 kh\u00f4ng th\u1ec3 s\u1eed d\u1ee5ng t\u1ecda k\u1ef5 \u0111\u01b0\u1ee3c", null, 2);
        } else if (this.game.player.state[10] != 6 && this.game.player.state[10] != 9) {
            this.game.player.state[6] = 0;
            if (toggled) {
                short[] arrs;
                // With toggled set, stepFrom gives the cell ahead of the player from pos,
                // state[22] and state[9]. If actorAt finds someone there, the method returns
                // before anything changes, so toggled is not flipped.
                short x = (arrs = this.game.stepFrom(this.game.player.pos[0], this.game.player.pos[1], this.game.player.state[22], this.game.player.state[9]))[0];
                short y = arrs[1];
                if (this.game.actorAt(x, y, this.game.player, true, null, 3) != null) {
                    return;
                }
                this.game.player.airborne = false;
                // Restores state[22] from the value kept in state[32].
                this.game.player.state[22] = this.game.player.state[32];
                this.game.player.setAction(action, action, 0);
                for (int i = 0; i < this.pendingSpawns.size(); ++i) {
                    arrs = (short[])this.pendingSpawns.elementAt(i);
                    // Box of 7 pixels on each side of the spawn's x and y. A spawn at (100, 60)
                    // gives {93, 53, 107, 67}.
                    short[] arrs3 = new short[]{(short)(arrs[1] - 7), (short)(arrs[2] - 7), (short)(arrs[1] + 7), (short)(arrs[2] + 7)};
                    // A pending spawn is removed only when the player overlaps it and changeItem
                    // accepts it. Otherwise it stays queued.
                    if (!this.game.player.overlaps(arrs3) || !this.game.player.changeItem(arrs[0], arrs[3], arrs[4], true)) continue;
                    this.pendingSpawns.removeElementAt(i);
                }
            } else {
                this.game.player.airborne = false;
                // The other direction only sets action 12 with the given facing. It touches no
                // pending spawns.
                this.game.player.setAction(action, action, 12);
            }
            toggled = !toggled;
        }
    }

    /**
     * Returns true when the cost is paid and the target's state[10] is 0, 1, 4 or 7. The cost is
     * taken before the target is checked, so an ineligible target still costs the player and gives
     * false.
     */
    public final boolean useSkill(Actor target, byte[] hitData, byte action) {
        // When paySkillCost fails, no status is applied and false is returned, whatever the
        // target's state.
        if (!this.game.player.paySkillCost()) {
            return false;
        }
        if (target.state[10] == 0 || target.state[10] == 1 || target.state[10] == 4 || target.state[10] == 7) {
            // Maps hitData[3] to an action code for the target, for example 9 to 31 and 28 to 25.
            // Values without a case leave the target untouched but still return true.
            switch (hitData[3]) {
                case 9: {
                    target.setAction(action, action, 31);
                    break;
                }
                case 10: {
                    target.setAction(action, action, 26);
                    break;
                }
                case 11: {
                    target.setAction(action, action, 19);
                    break;
                }
                case 12: {
                    target.setAction(action, action, 20);
                    break;
                }
                case 13: {
                    target.setAction(action, action, 15);
                    break;
                }
                case 14: {
                    target.setAction(action, action, 16);
                    break;
                }
                case 15: {
                    target.setAction(action, action, 18);
                    break;
                }
                case 16: {
                    target.setAction(action, action, 22);
                    break;
                }
                case 17: {
                    target.setAction(action, action, 21);
                    break;
                }
                case 18: {
                    target.setAction(action, action, 23);
                    break;
                }
                case 19: {
                    target.setAction(action, action, 27);
                    break;
                }
                case 20: {
                    target.setAction(action, action, 24);
                    break;
                }
                case 21: {
                    target.setAction(action, action, 69);
                    break;
                }
                case 22: {
                    target.setAction(action, action, 6);
                    break;
                }
                case 28: {
                    target.setAction(action, action, 25);
                    break;
                }
            }
            return true;
        }
        return false;
    }

    // Keeps effects ordered by shorts[1], using a binary search for the insert position.
    private boolean insertEffect(Skill skill, boolean random) {
        // Dead skills are never stored, and the caller gets false.
        if (skill.state[3] < 0) {
            return false;
        }
        if (this.effects.size() == 0) {
            this.effects.addElement(skill);
        } else {
            short key = skill.shorts[1];
            int low = 0;
            int high = this.effects.size() - 1;
            int mid = (high + 0) / 2;
            // A key equal to or below the first key goes to the front, ahead of any equal entries.
            if (key <= ((Skill)this.effects.elementAt(0)).shorts[1]) {
                this.effects.insertElementAt(skill, 0);
            } else if (key < ((Skill)this.effects.elementAt(high)).shorts[1]) {
                // Each step keeps the element at low below key and the one at high above it. An
                // equal key stops at that index. For keys [2, 5, 9] and key 6: mid 1 (key 5) sets
                // low to 1, the gap closes, and the skill goes in at 2, giving [2, 5, 6, 9].
                while (high - low > 1) {
                    short midKey = ((Skill)this.effects.elementAt(mid)).shorts[1];
                    if (key == midKey) {
                        low = mid;
                        break;
                    }
                    if (key > midKey) {
                        low = mid;
                    } else {
                        high = mid;
                    }
                    mid = (low + high) / 2;
                }
                this.effects.insertElementAt(skill, low + 1);
            } else {
                this.effects.insertElementAt(skill, high + 1);
            }
        }
        return true;
    }

    /**
     * Returns 1 for terrain 0, 3 or 10 and 0 for anything else.
     */
    static byte classifyCell(byte terrain) {
        switch (terrain) {
            case 0: 
            case 3: 
            case 10: {
                return 1;
            }
        }
        return 0;
    }

    /**
     * Tries to queue one spawn record on the actor's tile. A roll against state[14] to state[19]
     * chooses the value and kind.
     */
    final void scheduleSpawns(Actor input) {
        byte placed = 0;
        short[] result = new short[2];
        // The draw is made only when state[24] is not 3, and its result is not kept.
        if (input.state[24] != 3) {
            this.game.random(50);
        }
        // makes a single placement attempt per call
        for (int i = 0; i <= 0 && placed < 5; ++i) {
            // Bands of the roll: 25 or less reads state[14], 26 to 40 state[15], 41 to 45
            // state[16], 46 to 85 state[17], 86 to 95 state[18], and anything higher state[19]. If
            // the chosen field is 0 or less, continue ends the single attempt with nothing queued.
            int roll = this.game.random(100);
            int cellX = (short)input.state[0] + this.directions[placed][0];
            int extra = (short)input.state[1] + this.directions[placed][1];
            // The grid is indexed [row][column], so extra is the row (y) and cellX the column,
            // both checked against the grid's bounds.
            if (cellX >= 0 && cellX < this.game.grid[0].length && extra >= 0 && extra < this.game.grid.length) {
                // The terrain field is doubled, so terrain >= 2 means the field is nonzero.
                // cellFlags is then read at terrain - 1 and its low four bits must be clear. Field
                // 3 gives terrain 6 and checks cellFlags[5].
                int terrain = (this.game.grid[extra][cellX] >> this.game.shift[1] & this.game.mask[0]) << 1;
                int objectId = this.game.grid[extra][cellX] >> this.game.shift[2] & this.game.mask[1];
                // objectId 0 means the cell has no object. Otherwise the object's sprite type,
                // taken from effectIds[0][objectId - 1], must not be 10.
                if ((objectId <= 0 || ((this.util.spriteAttrs[this.game.effectIds[0][objectId - 1]] >> 4) & 63) != 10) && terrain >= 2 && (this.game.cellFlags[terrain - 1] & 15) == 0) {
                    short[] spawn = new short[5];
                    if (roll <= 25) {
                        if (input.state[14] <= 0) continue;
                        spawn[3] = 4;
                        // Kind 4 stores (state[14] + roll) * 10. For example state[14] = 3 and
                        // roll 20 give 230.
                        spawn[0] = (short)((input.state[14] + roll) * 10);
                    } else if (roll <= 40) {
                        if (input.state[15] <= 0) continue;
                        // A value below the player's skillLevel + 1 gives kind 0. For example
                        // skillLevel 4 and state[15] = 3 give kind 0 with value 2. The random(100)
                        // result is not kept.
                        if (input.state[15] < this.game.player.skillLevel + 1) {
                            this.game.random(100);
                            spawn[3] = 0;
                        } else if (input.state[15] < 128) {
                            spawn[3] = 6;
                        } else {
                            spawn[3] = 7;
                        }
                        spawn[0] = (short)(input.state[15] - 1);
                    } else if (roll <= 45) {
                        if (input.state[16] <= 0) continue;
                        if (input.state[16] < this.game.player.skillLevel + 1) {
                            this.game.random(100);
                            spawn[3] = 0;
                        } else if (input.state[16] < 128) {
                            spawn[3] = 6;
                        } else {
                            spawn[3] = 7;
                        }
                        spawn[0] = (short)(input.state[16] - 1);
                    } else if (roll <= 85) {
                        if (input.state[17] <= 0) continue;
                        // Bands 46 to 85, 86 to 95 and above 95 all give kind 5 and store their
                        // field minus 1.
                        spawn[3] = 5;
                        spawn[0] = (short)(input.state[17] - 1);
                    } else if (roll <= 95) {
                        if (input.state[18] <= 0) continue;
                        spawn[3] = 5;
                        spawn[0] = (short)(input.state[18] - 1);
                    } else {
                        if (input.state[19] <= 0) continue;
                        spawn[3] = 5;
                        spawn[0] = (short)(input.state[19] - 1);
                    }
                    // placed is capped at 5 by the loop test and also picks the directions row.
                    ++placed;
                    this.game.tileToPixel(cellX, extra, result);
                    spawn[1] = result[0];
                    spawn[2] = result[1];
                    // spawn holds the value, x, y, kind and 1, which is the layout toggleMount reads
                    // back as arrs[0] to arrs[4].
                    spawn[4] = 1;
                    this.pendingSpawns.addElement(spawn);
                }
            }
        }
    }

    /**
     * When stack is 7 or less, usedSlots moves by one in the sign's direction. When stack is above
     * 7, it changes only if bag[row][2] crosses zero. When removing is false, the count
     * is capped at bagSlots and false is returned on capping.
     */
    final boolean adjustUsedSlots(int row, int stack, int amount, boolean removing) {
        if (stack > 7) {
            if (amount > 0) {
                // A stacking item (stack > 7) takes a new slot only if its row held none
                // (bag[row][2] <= 0). It frees the slot only when the removal reaches zero. For
                // example a count of 3 with amount -3 frees the slot, and with -2 it does not.
                if (this.game.player.bag[row][2] <= 0) {
                    ++this.game.player.usedSlots;
                }
            } else if (amount < 0 && this.game.player.bag[row][2] + amount <= 0) {
                --this.game.player.usedSlots;
            }
        } else if (amount > 0) {
            ++this.game.player.usedSlots;
        } else {
            --this.game.player.usedSlots;
        }
        // With removing true the count is left above bagSlots. Otherwise it is clamped, and false
        // tells the caller the slot limit was hit.
        if (this.game.player.usedSlots > this.game.player.bagSlots && !removing) {
            this.game.player.usedSlots = this.game.player.bagSlots;
            return false;
        }
        return true;
    }

    /**
     * Only channel 2 does anything. It reads fields 8 and 2 of skillTable, and every other channel
     * returns at once.
     */
    final void notifyChannel(int channel) {
        if (channel == 2) {
            TextUtil.readField(this.game.util.skillTable, channel, 8, 0, null, false);
            TextUtil.readField(this.game.util.skillTable, channel, 2, 0, null, false);
        }
    }

    /**
     * Resolves the target first: for targetType above 1, the first unit with frames whose
     * state[13] equals it; for 1, the player; otherwise null. Cases 2 and 3 dereference entry, so
     * they need a resolved target.
     */
    final void handleCommand(int targetType, int data, byte aux, byte codeLen) {
        Actor entry = null;
        if (targetType > 1) {
            for (int i = 0; i < this.game.units.size(); ++i) {
                if (((Actor)this.game.units.elementAt(i)).frames == null || ((Actor)this.game.units.elementAt(i)).state[13] != targetType) continue;
                entry = (Actor)this.game.units.elementAt(i);
                break;
            }
        } else if (targetType == 1) {
            entry = this.game.player;
        }
        switch (data) {
            case 0: {
                // Places the player on tile (aux, codeLen) and converts that tile to pixels in
                // pos.
                this.game.player.state[0] = aux;
                this.game.player.state[1] = codeLen;
                this.game.tileToPixel(aux, codeLen, this.game.player.pos);
                break;
            }
            case 1: {
                // Here targetType indexes effectIds[1] directly. aux becomes state[13] and codeLen
                // becomes state[8].
                Actor inst = new Actor(this.game);
                short id = this.game.effectIds[1][targetType];
                int attrs = this.util.spriteAttrs[id];
                int type = (attrs >> 4) & 63;
                short[][] frames = this.util.animations[id];
                // Sprites without frames, or of type 50, are allocated with false.
                if (frames == null || type == 50) {
                    inst.allocate(false);
                } else {
                    inst.allocate(true);
                }
                inst.spawn(0, 0, frames, attrs, 0, id);
                this.game.units.addElement(inst);
                inst.state[8] = codeLen;
                inst.state[13] = aux;
                break;
            }
            case 2: {
                // Sets both tile pairs, state[0..1] and state[2..3], to the same tile, then moves
                // pos to match.
                entry.state[0] = entry.state[2] = aux;
                entry.state[1] = entry.state[3] = codeLen;
                this.game.tileToPixel(aux, codeLen, entry.pos);
                break;
            }
            case 3: {
                // Reloads stats from aux and codeLen, then resets to action 0.
                entry.loadStats(aux, codeLen, false);
                entry.setAction(0, 0, 0);
                break;
            }
        }
    }

    /**
     * Uses the same target resolution as handleCommand. Cases 0, 2 and 4 use entry, and only cases
     * 2 and 4 check it for null.
     */
    final void executeAction(int targetType, int actionType, byte target, byte param2) {
        Actor entry = null;
        if (targetType > 1) {
            for (int i = 0; i < this.game.units.size(); ++i) {
                if (((Actor)this.game.units.elementAt(i)).frames == null || ((Actor)this.game.units.elementAt(i)).state[13] != targetType) continue;
                entry = (Actor)this.game.units.elementAt(i);
                break;
            }
        } else if (targetType == 1) {
            entry = this.game.player;
        }
        switch (actionType) {
            case 0: {
                // For entry state[13] 1 with state[10] 12, player.dashing is set, and case 1
                // clears it later. busy is set here and is not cleared in this case.
                if (entry.state[13] == 1 && entry.state[10] == 12) {
                    this.game.player.dashing = true;
                }
                this.game.busy = true;
                this.game.scriptRunner.updateVisibility(entry, target, param2);
                break;
            }
            case 1: {
                this.game.busy = true;
                // For a unit target, animating is set and the unit is tracked, so the loop below
                // waits for it.
                if (targetType > 1) {
                    this.game.animating = true;
                    entry.tracked = true;
                }
                // Blocking loop. Each pass bumps ticks[0] and checks whether any live unit, or the
                // player, still has a path or sits in state 1. If one does, endTurn(false, false)
                // advances a turn. Once none does, tracking and dashing are cleared, dirty bit 2
                // is set, and busy and animating are released.
                do {
                    int i = 0;
                    ++this.game.ticks[0];
                    for (int i2 = 0; i2 < this.game.units.size(); ++i2) {
                        if (((Actor)this.game.units.elementAt(i2)).frames == null || ((Actor)this.game.units.elementAt(i2)).path.size() == 0 && ((Actor)this.game.units.elementAt(i2)).state[10] != 1) continue;
                        i = 1;
                        break;
                    }
                    // A player with an empty path still counts as moving while state[10] is 1.
                    if (this.game.player.path.size() == 0) {
                        byte by = this.game.player.state[10];
                        if (by == 1) {
                            i = 1;
                        }
                    } else {
                        i = 1;
                    }
                    if (i == 0) {
                        for (int i3 = 0; i3 < this.game.units.size(); ++i3) {
                            if (((Actor)this.game.units.elementAt(i3)).frames == null) continue;
                            ((Actor)this.game.units.elementAt(i3)).tracked = false;
                        }
                        this.game.player.tracked = false;
                        this.game.player.dashing = false;
                        this.game.dirty |= 2;
                        TextUtil.pause(50);
                        this.util.tick();
                        this.game.animating = false;
                        this.game.busy = false;
                        break;
                    }
                    this.game.scriptRunner.endTurn(false, false);
                } while (true);
                break;
            }
            case 2: {
                if (entry == null) break;
                this.game.busy = true;
                this.game.holdLastFrame = true;
                entry.finished = false;
                if (entry.state[13] == 1) {
                    // For entry state[13] 1 the given param2 is ignored: 12 while toggled is set,
                    // otherwise 0.
                    param2 = toggled ? (byte)12 : 0;
                }
                entry.setAction(target, target, param2);
                // run until the action has finished and no live effect is left
                boolean settled = false;
                // settled starts false, so endTurn runs at least once. The loop goes on while the
                // action is still running and unfinished, or while any effect is live. Effects
                // with state[3] -1 or state[4] 28 do not count. For example, a finished action
                // with one effect at state[3] 0 and state[4] 5 still takes another turn.
                while (entry.state[10] == param2 && !entry.finished || !settled) {
                    settled = true;
                    for (int i = 0; i < this.effects.size(); ++i) {
                        if (((Skill)this.effects.elementAt(i)).state[3] == -1 || ((Skill)this.effects.elementAt(i)).state[4] == 28) continue;
                        settled = false;
                        break;
                    }
                    this.game.scriptRunner.endTurn(true, false);
                }
                this.game.holdLastFrame = false;
                this.game.busy = false;
                entry.finished = false;
                TextUtil.pause(20);
                this.util.tick();
                break;
            }
            case 3: {
                short[] pos = new short[2];
                this.game.tileToPixel(target, param2, pos);
                // Casts an effect of sprite type targetType at the centre of tile (target,
                // param2), with level 0, duration 80 and no owner.
                this.cast(pos[0], pos[1], 0, targetType, 80, null);
                break;
            }
            case 5: {
                // targetType picks the subject: 0 shake (target 1 starts a 30000 shake and any
                // other value stops it, with param2 as the mode each time), 1 camera.active, 2 the
                // level ramp.
                if (targetType == 0) {
                    if (target == 1) {
                        this.game.camera.shakeTime = 30000;
                        this.game.camera.shakeMode = param2;
                    } else {
                        this.game.camera.shakeTime = 0;
                        this.game.camera.shakeMode = param2;
                    }
                }
                if (targetType == 1) {
                    if (target == 1) {
                        this.game.camera.active = true;
                    } else {
                        this.game.camera.active = false;
                    }
                }
                if (targetType == 2 && target == 1) {
                    int i = 0;
                    this.game.camera.level = 0;
                    // Steps camera.level 0, 10, ... 90 with a redraw for each. When the loop ends,
                    // level is left at 90, not 100.
                    for (i = 0; i < 100; i += 10) {
                        this.game.camera.level = i;
                        Config.loading = true;
                        this.game.dirty |= 1;
                        this.util.tick();
                    }
                    Config.loading = false;
                }
                break;
            }
            case 4: {
                if (entry == null) break;
                entry.setAction(target, target, param2);
                if (param2 == 11) {
                    toggled = true;
                }
                entry.finished = false;
                // state[46] is set only if the new action left state[10] at 5.
                if (entry.state[10] != 5) break;
                entry.state[46] = 4;
                break;
            }
            case 6: {
                // targetType 0 sets autoA from target == 1 and autoB from param2 == 1. targetType
                // 1 sets invert. targetType 2 runs the preset chosen by target.
                if (targetType == 0) {
                    if (target == 1) {
                        this.game.player.autoA = true;
                    } else {
                        this.game.player.autoA = false;
                    }
                    if (param2 == 1) {
                        this.game.player.autoB = true;
                    } else {
                        this.game.player.autoB = false;
                    }
                }
                if (targetType == 1) {
                    if (target == 1) {
                        this.game.invert = true;
                    } else {
                        this.game.invert = false;
                    }
                }
                if (targetType == 2) {
                    if (target == 0) {
                        this.game.paused = true;
                        break;
                    }
                    if (target == 1) {
                        this.game.player.equipment[0][4] = 8;
                        this.game.player.changeItem(129, 6, -1, false);
                        break;
                    }
                    if (target == 2) {
                        // Targets 2, 3 and 5 to 7 bind skill ids to skillKeys 0 to 3 and set
                        // skills[id][1] to 1 for each id bound. Target 3 also sets keys 1 to 3 to
                        // -1. Target 4 sets all four keys to -1 and zeroes skills[i][1] for every
                        // skill.
                        this.game.player.skillKeys[0] = 13;
                        this.game.player.skills[13][1] = 1;
                        break;
                    }
                    if (target == 3) {
                        this.game.player.skillKeys[0] = 16;
                        this.game.player.skillKeys[1] = -1;
                        this.game.player.skillKeys[2] = -1;
                        this.game.player.skillKeys[3] = -1;
                        this.game.player.changeItem(131, 6, 1, false);
                        break;
                    }
                    if (target == 4) {
                        this.game.player.skillKeys[0] = -1;
                        this.game.player.skillKeys[1] = -1;
                        this.game.player.skillKeys[2] = -1;
                        this.game.player.skillKeys[3] = -1;
                        for (int i = 0; i < this.game.player.skills.length; ++i) {
                            this.game.player.skills[i][1] = 0;
                        }
                        break;
                    }
                    if (target == 5) {
                        this.game.player.skillKeys[0] = 1;
                        this.game.player.skills[1][1] = 1;
                        this.game.player.skillKeys[1] = 6;
                        this.game.player.skills[6][1] = 1;
                        break;
                    }
                    if (target == 6) {
                        this.game.player.skillKeys[0] = 13;
                        this.game.player.skills[13][1] = 1;
                        this.game.player.skillKeys[1] = 6;
                        this.game.player.skills[6][1] = 1;
                        this.game.player.skillKeys[2] = 5;
                        this.game.player.skills[5][1] = 1;
                        break;
                    }
                    if (target == 7) {
                        this.game.player.skillKeys[0] = 13;
                        this.game.player.skills[13][1] = 1;
                        this.game.player.skillKeys[1] = 6;
                        this.game.player.skills[6][1] = 1;
                        this.game.player.skillKeys[2] = 5;
                        this.game.player.skills[5][1] = 1;
                        this.game.player.skillKeys[3] = 14;
                        this.game.player.skills[14][1] = 1;
                        break;
                    }
                    if (target == 8) {
                        this.game.player.changeItem(1, 0, 1, true);
                        this.game.player.changeItem(21, 0, 1, true);
                        this.game.player.changeItem(20, 0, 1, true);
                        this.game.player.changeItem(22, 0, 1, true);
                        this.game.player.changeItem(23, 0, 1, true);
                        break;
                    }
                    if (target != 9) break;
                    // Target 9 clears toggled and returns the player to action 0 facing state[9].
                    toggled = false;
                    this.game.player.setAction(this.game.player.state[9], this.game.player.state[9], 0);
                    break;
                }
                // Type 3 tears the session down. Effects are marked dead rather than removed, so
                // their slots can be reused by cast.
                if (targetType != 3) break;
                // The order matters: resources are released and the dialog closed while the player
                // still exists, and the player is nulled before effects are marked dead and
                // everything is cleared.
                this.util.pendingClear = false;
                this.util.release(this.game);
                if (this.game.camera != null) {
                    this.game.camera = null;
                }
                MessageDispatcher.getDialog(this.game).close();
                this.game.player = null;
                for (int i = 0; i < this.game.skillManager.effects.size(); ++i) {
                    ((Skill)this.game.skillManager.effects.elementAt(i)).state[3] = -1;
                }
                this.util.clearAll();
                System.gc();
                // Resets the screen and map to -1 and selects screen 4 so that the next frame
                // starts from there.
                GameScreen.current = -1;
                this.game.mapId = -1;
                this.util.select(4, this.util.cursor, false);
                this.util.refresh(true);
                TextUtil.delay = 100;
                this.util.setSelection(0, -1);
                break;
            }
            case 7: {
                // Takes 1-based values and passes them on 0-based. For example target 3 and param2
                // 1 become setSelection(2, 0).
                this.util.setSelection(target - 1, param2 - 1);
            }
        }
    }

    /**
     * statType chooses the change. 0 and 7 affect units matched by state[8] == targetIdx. 1, 3, 5
     * and 6 read or write the quest row slots[targetIdx], whose column 0 is the status, 1 the kind
     * and 4 the progress.
     */
    final void updateStatus(Actor actor, int statType, int targetIdx, int value1, int value2) {
        switch (statType) {
            case 0: {
                for (int i = 0; i < this.game.units.size(); ++i) {
                    Actor u;
                    if (((Actor)this.game.units.elementAt(i)).frames == null || (u = (Actor)this.game.units.elementAt(i)).state[8] != targetIdx) continue;
                    // Every matching unit is updated, not just the first. value1 below 5 selects
                    // that frame of the type-53 sprite, with slot 0 if none exists. 5 or more
                    // clears the overlay.
                    if (value1 < 5) {
                        int shadowIdx = 0;
                        for (int j = 0; j < this.game.effectIds[1].length; ++j) {
                            int type = (this.game.util.spriteAttrs[this.game.effectIds[1][j]] >> 4) & 63;
                            if (type != 53) continue;
                            shadowIdx = j;
                            break;
                        }
                        u.overlay = this.game.util.animations[this.game.effectIds[1][shadowIdx]][value1];
                        continue;
                    }
                    u.overlay = null;
                }
                break;
            }
            case 1: {
                if (value1 == 1) {
                    this.game.offeredQuest = (byte)targetIdx;
                    this.game.takenQuest = -1;
                    this.util.mode = 4;
                    // A MenuScreen is created only if no message is showing. Otherwise the loops
                    // drive the screen already at messages[0].
                    if (this.game.messages.size() == 0) {
                        GameScreen.current = 3;
                        MenuScreen.savedSelection = 3;
                        MenuScreen scr = new MenuScreen(this.game);
                        this.game.messages.addElement(scr);
                    }
                    // These key loops block until the menu resets offeredQuest and then takenQuest
                    // to -1.
                    while (this.game.offeredQuest != -1) {
                        ++this.game.ticks[0];
                        int keys = this.util.readKey();
                        ((MenuScreen)this.game.messages.elementAt(0)).handleKey(keys, 9);
                        this.util.tick();
                        TextUtil.pause(50);
                    }
                    // takenQuest was set to -1 above, so this loop waits only if the menu set it
                    // while the first loop was running. Keys are passed with code 10 instead of 9.
                    while (this.game.takenQuest != -1) {
                        ++this.game.ticks[0];
                        int keys = this.util.readKey();
                        ((MenuScreen)this.game.messages.elementAt(0)).handleKey(keys, 10);
                        this.util.tick();
                        TextUtil.pause(50);
                    }
                    // Progress is counted only for a taken quest (status 1). Kind 1 adds the
                    // player's rewardBonus to the item, kind 3 uses the other flags, and any other
                    // kind gets 0.
                    if (this.game.slots[targetIdx][0] == 1) {
                        if (this.game.slots[targetIdx][1] == 1) {
                            this.game.slots[targetIdx][4] = this.game.itemCount(this.game.slots[targetIdx][2] + this.game.player.rewardBonus, false, false);
                            this.game.refreshSlot(targetIdx);
                        } else if (this.game.slots[targetIdx][1] == 3) {
                            this.game.slots[targetIdx][4] = this.game.itemCount(this.game.slots[targetIdx][2], true, true);
                            this.game.refreshSlot(targetIdx);
                        } else {
                            this.game.slots[targetIdx][4] = 0;
                        }
                    }
                    break;
                }
                if (value1 == 6) {
                    // Any value1 other than 1 just stores it as the status and resets progress to
                    // 0.
                    this.game.slots[targetIdx][0] = (byte)value1;
                    this.game.slots[targetIdx][4] = 0;
                    break;
                }
                this.game.slots[targetIdx][0] = (byte)value1;
                this.game.slots[targetIdx][4] = 0;
                break;
            }
            case 3: {
                if (this.game.slots[targetIdx][0] != 1 && this.game.slots[targetIdx][0] != 2) break;
                // Progress changes only for status 1 or 2. For example progress 2 with value1 3
                // becomes 5.
                this.game.slots[targetIdx][4] += value1;
                this.game.refreshSlot(targetIdx);
                break;
            }
            case 5: {
                if (this.game.slots[targetIdx][0] != 1 && this.game.slots[targetIdx][0] != 2) break;
                int shadowIdx = 0;
                for (int i = 0; i < this.game.effectIds[1].length; ++i) {
                    int type = (this.game.util.spriteAttrs[this.game.effectIds[1][i]] >> 4) & 63;
                    if (type != 53) continue;
                    shadowIdx = i;
                    break;
                }
                // Kinds 1 and 3 show frame 4 of the type-53 sprite when the player has the items
                // and frame 3 when not. Other kinds show frame status + 2, so status 1 gives 3 and
                // status 2 gives 4.
                if (this.game.slots[targetIdx][1] == 1 || this.game.slots[targetIdx][1] == 3) {
                    if (this.game.player.hasItems(value2, value1, this.game.slots[targetIdx][3])) {
                        actor.overlay = this.game.util.animations[this.game.effectIds[1][shadowIdx]][4];
                        break;
                    }
                    actor.overlay = this.game.util.animations[this.game.effectIds[1][shadowIdx]][3];
                    break;
                }
                actor.overlay = this.game.util.animations[this.game.effectIds[1][shadowIdx]][this.game.slots[targetIdx][0] + 2];
                break;
            }
            case 6: {
                if (value1 == 1) {
                    this.game.slots[targetIdx][0] = 1;
                    break;
                }
                this.game.slots[targetIdx][0] = (byte)value1;
                break;
            }
            case 7: {
                int i;
                // targetIdx 1 sets the player's aura. Otherwise only the first live unit with
                // state[8] == targetIdx is changed. auraType is value1 + 1, so 0 becomes 1, and
                // auraLoop is set only when value2 is 1.
                if (targetIdx == 1) {
                    this.game.player.auraType = (byte)(value1 + 1);
                    if (value2 == 1) {
                        this.game.player.auraLoop = true;
                        break;
                    }
                    this.game.player.auraLoop = false;
                    break;
                }
                for (i = 0; i < this.game.units.size(); ++i) {
                    Actor u;
                    if (((Actor)this.game.units.elementAt(i)).frames == null || (u = (Actor)this.game.units.elementAt(i)).state[8] != targetIdx) continue;
                    u.auraType = (byte)(value1 + 1);
                    if (value2 == 1) {
                        u.auraLoop = true;
                        break;
                    }
                    u.auraLoop = false;
                    break;
                }
            }
        }
    }

    /**
     * With no sprite of the given type, slot 0 is used. Mode 1 links linkedId into the first empty
     * minionIds entry and starts action 64. Other modes set totemId only if it is unset.
     */
    final void summon(int type, int team, int level, int px, int py, int statValue, int mode, int linkedId) {
        // Builds a unit from the sprite whose type matches, spawns it at (px, py) and adds it to
        // units before setting its fields.
        Actor m = new Actor(this.game);
        int slot = 0;
        for (int i = 0; i < this.game.effectIds[1].length; ++i) {
            int slotType = (this.game.util.spriteAttrs[this.game.effectIds[1][i]] >> 4) & 63;
            if (slotType != type) continue;
            slot = i;
            break;
        }
        short id = this.game.effectIds[1][slot];
        int attrs = this.util.spriteAttrs[id];
        short[][] frames = null;
        if ((frames = this.util.animations[id]) == null) {
            m.allocate(false);
        } else {
            m.allocate(true);
        }
        m.spawn(px, py, frames, attrs, 0, id);
        this.game.units.addElement(m);
        // team and level are cast to byte, so 300 is stored as 44.
        m.state[8] = (byte)team;
        m.state[13] = (byte)level;
        m.loadStats(1, statValue, false);
        if (mode == 1) {
            if (linkedId > 0) {
                // Uses the first of three minionIds entries that still holds 0. If all three are
                // taken, linkedId is not stored.
                for (int i = 0; i < 3; ++i) {
                    if (m.minionIds[i] != 0) continue;
                    m.minionIds[i] = linkedId;
                    break;
                }
            }
            m.setAction(m.state[11], m.state[11], 64);
        } else {
            if (linkedId > 0 && m.totemId == 0) {
                m.totemId = linkedId;
            }
            m.setAction(m.state[11], m.state[11], 0);
        }
        // Sets dirty bits 1 and 2 so that the new unit is redrawn.
        this.game.dirty |= 3;
    }
}
