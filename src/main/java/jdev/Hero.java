package jdev;

/**
 * The hero: the actor of type 0 that the keys drive, with his level, gold, bag and equipment.
 */
public final class Hero extends Actor {
    // set when an attack starts; a fire press during the attack clears it and chains the combo
    boolean comboQueued;
    short comboCount;
    byte comboTimer;
    byte bossBarTimer;
    // the last boss hit: max hp, hp, level, id, style
    int[] bossInfo = new int[5];
    String bossName = "";
    // repeats left of action 2, each pushing the hero back by pushSpeed pixels
    byte charges;
    short pushSpeed;
    // the side a wall lets the hero slide to, -1 none
    byte pushDir = -1;
    // a row per slot: [0] item, [3] item type, [4] weapon level, [9] item column 16
    byte[][] equipment = new byte[6][10];
    byte[] itemsSeen;
    byte hitFlash;
    short regenTimer;
    short statPoints;
    int gold;
    // experience in this level, experience the next level needs
    int[] experience = {0, 100};
    short bagSlots = 20;
    // bag slots in use
    short usedSlots;
    // the bag, a record per item: [0] type, [2] count
    byte[][] bag;
    byte skillLevel;
    // the skills on keys 1, 3, 7 and 9, -1 none
    byte[] skillKeys = {13, 6, 5, 14};
    byte rewardBonus;
    byte rank;
    byte stage;
    boolean sneaking;
    boolean unlockedA;
    boolean unlockedB;
    boolean unlockedC;
    boolean unlockedD;
    boolean autoA;
    boolean autoB;

    /**
     * Creates the hero of actor type 0, from the sprite of kind 1, and makes him the player.
     */
    Hero(GameCanvas game) {
        super(game);
        game.player = this;
        TextUtil util = game.util;
        itemsSeen = new byte[util.itemTable.length];
        bag = new byte[util.itemTable.length][3];
        allocate(true);
        // The kind is bits 4 to 9 of the attributes; break keeps the first sprite of kind 1. With
        // none, spawn never runs.
        for (short id = 0; id < util.spriteAttrs.length; id++) {
            if ((util.spriteAttrs[id] >> 4 & 0x3F) == 1) {
                spawn(0, 0, util.animations[id], util.spriteAttrs[id], 0, id);
                break;
            }
        }
        state[13] = 1;
        loadStats(1, 0, false);
        setAction(0, 0, 0);
    }

    void onUpdate(final int key, final boolean advanced) {
        // The combo count resets only on the frame the timer reaches 0.
        if (comboTimer > 0 && --comboTimer == 0) {
            comboCount = 0;
        }
        if (bossBarTimer > 0) {
            bossBarTimer--;
        }
        if (hitFlash > 0) {
            hitFlash--;
        }
        if (dodgeTimer > 0) {
            dodgeTimer--;
        }
        if (guardTime > 0) {
            guardTime--;
        }
        if (stealth > 0) {
            stealth--;
        }
        // one hp and one pos[4] back every 60 frames
        if (++regenTimer >= 60) {
            regenTimer = 0;
            if (hp[0] > 0 && hp[0] < hp[1]) {
                hp[0]++;
            }
            if (pos[4] < pos[6]) {
                pos[4]++;
            }
        }
        final boolean mounted = SkillManager.toggled;
        final int action = state[10];
        // Actions 0 and 1 (standing, walking) and their mounted forms 12 and 11 are the ones a key
        // may interrupt.
        final boolean free = action == 0 || action == 1 || action == 11 || action == 12;
        int dir = -1;
        // The arrows and the keys 8, 6, 2 and 4 give the same directions 0 to 3.
        switch (key) {
            case -2:
            case 56:
                dir = 0;
                break;
            case -4:
            case 54:
                dir = 1;
                break;
            case -1:
            case 50:
                dir = 2;
                break;
            case -3:
            case 52:
                dir = 3;
                break;
            default:
                break;
        }
        // the arrows walk (mounted: ride, action 11); with no arrow a walk stops
        if (dir >= 0) {
            // setAction is called only when the action or the facing changes, not on every frame
            // an arrow is held.
            if (free && (action != (mounted ? 11 : 1) || state[9] != dir)) {
                setAction(dir, dir, mounted ? 11 : 1);
            }
        } else if (action == 1 || action == 11) {
            // Stopping keeps the facing; 12 is the mounted form of standing.
            setAction(state[9], state[11], mounted ? 12 : 0);
        }
        switch (key) {
            case -5:
            case 53:
                // A fire press during an attack (3, mounted 37) advances the combo only if
                // comboQueued is set, and never past step 3.
                if (action == 3 || action == 37) {
                    if (comboQueued && state[12] < 3) {
                        comboQueued = false;
                        ++state[12];
                    }
                } else if (free) {
                    // A new attack always starts the combo at step 0.
                    state[12] = 0;
                    setAction(state[9], state[9], mounted ? 37 : 3);
                }
                game.util.clearKeys();
                break;
            case 49:
            case 51:
            case 55:
            case 57: {
                // Keys 1, 3, 7 and 9 pick skillKeys[0] to [3].
                final byte skill = skillKeys[key == 49 ? 0 : key == 51 ? 1 : key == 55 ? 2 : 3];
                if (skill >= 0) {
                    state[44] = skill;
                    game.skillManager.useSkill(this, skills[skill], state[9]);
                }
                game.util.clearKeys();
                break;
            }
            case 48:
                game.skillManager.toggleMount(state[9]);
                game.util.clearKeys();
                break;
            default:
                break;
        }
    }

    /**
     * The mounted charge: rides on at twice the walking step and runs the touch event of an
     * actor in the way.
     */
    boolean handleChannel(final int kind) {
        // The charge step is twice state[32]: a step of 3 rides 6 pixels.
        state[22] = (byte) (state[32] << 1);
        final short[] next = game.stepFrom(pos[0], pos[1], state[22], state[9]);
        final Actor obstacle = game.actorAt(next[0], next[1], this, true, null, 3);
        if (obstacle == null) {
            moveTo(state[22], state[9]);
            game.dirty |= 2;
        } else if (obstacle != this && obstacle.frames != null && obstacle.update(4, 0)) {
            return true;
        }
        return false;
    }

    /**
     * May the skill state[44] start now? Only from actions 0, 1, 4 and 7, and only when pos[4]
     * covers its cost, which is then paid.
     */
    boolean paySkillCost() {
        final int action = state[10];
        final int cost = TextUtil.readField(game.util.skillTable, state[44], 3, 0, null, false);
        // && binds tighter than ||: this refuses when the action is not 0, 1, 4 or 7, or when
        // pos[4] is below the cost. The cost is paid only on success.
        if (action != 0 && action != 1 && action != 4 && action != 7 || pos[4] < cost) {
            return false;
        }
        pos[4] -= cost;
        return true;
    }

    // one repeat of action 2: pushed back by pushSpeed pixels
    void useCharge() {
        // (state[9] + 2) % 4 is the opposite side: facing 1, the hero is pushed toward 3.
        moveTo(pushSpeed, (state[9] + 2) % 4);
    }

    /**
     * Adds experience (unless exact, times the shop's multiplier) and levels up while it reaches
     * the next level, up to 99.
     */
    void addExperience(final int amount, final boolean exact) {
        // With purchased[1] = 1, experience that is not exact counts double.
        experience[0] += exact ? amount : amount * (game.util.purchased[1] + 1);
        // One gain may cross several levels; the rest carries over. Level n needs n * 100, so
        // level 3 needs 300. At 99 the experience keeps piling up.
        while (experience[0] >= experience[1] && state[5] < 99) {
            experience[0] -= experience[1];
            loadStats(state[5] + 1, typeId, true);
            experience[1] = state[5] * 100;
        }
    }

    /**
     * Adds (amount > 0) or takes items; type 4 is gold, with id the sum. False when the bag has
     * no room or too few to take.
     */
    boolean changeItem(final int id, final int type, final int amount, final boolean b) {
        if (type == 4) {
            // For gold, id is the sum and amount is ignored.
            gold += id;
            return true;
        }
        final int row = id - 1;
        // Ids are 1-based; taking more than the bag holds fails and changes nothing.
        if (row < 0 || row >= bag.length || bag[row][2] + amount < 0) {
            return false;
        }
        // items of a stack above 7 share a slot; others take one each
        final int stack = TextUtil.readField(game.util.itemTable, row, 18, 0, null, false);
        // A stack above 7 makes one call; otherwise one call per item, so adding 3 makes 3 calls.
        final int steps = stack > 7 ? 1 : Math.abs(amount);
        for (int i = 0; i < steps; i++) {
            if (!game.skillManager.adjustUsedSlots(row, stack, amount, amount < 0)) {
                usedSlots -= i * (amount > 0 ? 1 : -1);
                return false;
            }
        }
        // The record stays after its count drops to 0.
        bag[row][0] = (byte) type;
        bag[row][2] += amount;
        itemsSeen[row] = 1;
        game.refreshQuests();
        return true;
    }

    boolean hasItems(final int type, final int id, final int count) {
        if (type == 4) {
            return gold >= count;
        }
        // Ids are 1-based, as in changeItem.
        return id >= 1 && id <= bag.length && bag[id - 1][2] >= count;
    }

    /**
     * The hero's death ends the game and goes back to the title menu.
     */
    void finish() {
        super.finish();
        MessageDispatcher.getDialog(game).show(game.util.getString(7, 7), null, 4);
        // This is the same action the options page uses to leave for the title.
        game.skillManager.executeAction(3, 6, (byte) 0, (byte) 0);
    }
}
