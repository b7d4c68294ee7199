/*
 * Drives one animated attack effect. start sets its position, animation rows, kind and base damage
 * roll. update advances the animation each tick and then either hit-tests in place or moves the
 * effect a step, and render draws the current frame. A hit goes through applyToTarget, which
 * filters actors and decides per kind whether the effect ends, and then applyDamage, which scales
 * the base damage by stats, rolls a critical hit, lowers hit points and updates combo and boss bar
 * state. state[3] is the lifecycle flag, with -1 meaning idle: update reads and sets it, render
 * reads it and applyToTarget sets it.
 */
package jdev;

import javax.microedition.lcdui.Graphics;

public final class Skill
{
    /**
     * Byte slots: [0] and [1] hold converted coordinates, [2] the step speed, [3] the animation
     * row (-1 idle), [4] the kind, [5] the frame in the row, [8] the direction, [12] the side it
     * cannot hit, [13] the stamp written into hit actors' state[41], and [14] whether in-place hit
     * tests run.
     */
    protected byte[] state;
    /**
     * [0] and [1] are the position, [2] the travel limit (0 means the effect stays in place), [3]
     * the distance travelled so far, and [4] the base damage.
     */
    protected short[] shorts;
    private short[][] frames;
    /**
     * Low 4 bits are the frame delay used by update; bits 10 to 15 give the starting speed copied
     * into state[2].
     */
    private int animSpeed;
    private GameCanvas world;
    private Actor target;
    /**
     * Hit box edges relative to the position, filled by decodeFrame mode 1 and zeroed on every
     * decodeFrame call.
     */
    private byte[] offsets;
    protected byte[] extra;
    /**
     * Counts update calls, wrapping at 126, and is reset to 0 whenever a frame advances; tickRate
     * multiplies the delay and is set per frame by decodeFrame mode 0.
     */
    private byte tick;
    private byte tickRate;
    /**
     * Start and end points of the line that kind 23 follows toward the player.
     */
    private int startX;
    private int startY;
    private int endX;
    private int endY;
    
    public Skill(GameCanvas g) {
        super();
        this.world = g;
        this.state = new byte[15];
        // A new effect is idle until start sets a row.
        this.state[3] = -1;
        this.tickRate = 1;
        this.offsets = new byte[4];
        this.extra = new byte[4];
        this.shorts = new short[5];
    }
    
    /**
     * n and n2 are the position, n3 the kind, n4 both the starting row and the direction, n5 the
     * skillTable row (80 forces kind 80), target the actor whose side, stats and skills feed the
     * effect, and n6 the hit stamp.
     */
    final void start(final int n, final int n2, final short[][] frames, final int animSpeed, final int n3, final int n4, final int n5, final Actor target, final int n6) {
        this.animSpeed = animSpeed;
        this.frames = frames;
        this.target = target;
        this.shorts[3] = 0;
        this.shorts[2] = 0;
        this.shorts[0] = (short)n;
        this.shorts[1] = (short)n2;
        if (this.target != null) {
            this.state[10] = this.target.skills[n5][1];
        }
        // For example, animSpeed 0x1803 gives speed 6, because 0x1803 >> 10 is 6, and a frame
        // delay of 3.
        this.state[2] = (byte)(this.animSpeed >> 10 & 0x3F);
        this.state[8] = (this.state[3] = (byte)n4);
        if (n5 == 80) {
            this.state[4] = 80;
        }
        else {
            this.state[4] = (byte)n3;
        }
        this.state[5] = 0;
        this.state[6] = 0;
        this.state[9] = 1;
        this.state[7] = 0;
        this.state[11] = 0;
        this.state[12] = 0;
        final byte b = 0;
        this.tick = b;
        this.tickRate = 1;
        this.extra[3] = (this.extra[2] = (this.extra[1] = (this.extra[0] = b)));
        this.state[13] = (byte)n6;
        this.state[14] = 1;
        this.shorts[4] = 0;
        // Reads the mode 2 box of row 0, frame 0 into extra; the call also clears offsets and sets
        // tickRate back to 1.
        this.decodeFrame(0, 0, 2);
        // Actors whose state[13] == 1 test matches this flag are skipped by in-place hit tests, so
        // the effect never hits the target's own side.
        if (this.target != null && this.target.state[13] == 1) {
            this.state[12] = 1;
        }
        TextUtil.readField(this.world.util.skillTable, n5, 2, 0, null, false);
        switch (this.state[4]) {
            case 22: {
                // Kind 22 deals twice (pos[10] plus a roll of random(pos[11]-pos[10]+1)); with
                // pos[10] 10 and a roll of 3 that is 26. It travels 72 at speed 8, nine steps,
                // starting half the target's size out along DIRS, and odd directions are raised a
                // third of its height.
                this.shorts[4] = (short)((this.target.pos[10] << 1) + (this.world.random(this.target.pos[11] - this.target.pos[10] + 1) << 1));
                this.shorts[2] = (short)72;
                this.state[2] = 8;
                this.state[7] = 0;
                if (this.state[8] % 2 != 0) {
                    this.shorts[1] -= this.target.height / 3;
                }
                this.shorts[0] += GameCanvas.DIRS[this.state[8]][0] * this.target.width / 2;
                if (this.state[8] != 0) {
                    this.shorts[1] += GameCanvas.DIRS[this.state[8]][1] * this.target.height / 2;
                }
                this.state[3] = 0;
                this.state[11] = 1;
                break;
            }
            case 28: {
                // Kind 28 rewrites the target's own range: low = p21/2 + p21*p7/1300 + p7/3 and
                // high = p21/2 + p21 + p7/3, where p21 is pos[21] and p7 is pos[7]. With p21 40
                // and p7 30 that gives 30 and 70.
                this.target.pos[10] = (short)(this.target.pos[21] / 2 + this.target.pos[21] * this.target.pos[7] / 1300 + this.target.pos[7] / 3);
                this.target.pos[11] = (short)(this.target.pos[21] / 2 + this.target.pos[21] + this.target.pos[7] / 3);
                this.shorts[2] = (short)1200;
                this.state[7] = 0;
                this.state[11] = 0;
                if (this.target == this.world.player) {
                    // For the player, base and roll times (40 + skills[2][1]) / 2, so 50 with
                    // skill 0 gives 1000; the next line doubles it to 2000 and adds
                    // base*pos[8]/4000. Other actors get a flat 100.
                    this.shorts[4] = (short)((this.target.pos[10] + this.world.random(this.target.pos[11] - this.target.pos[10] + 1)) * (40 + this.world.player.skills[2][1]) / 2);
                    this.shorts[4] = (short)((this.shorts[4] << 1) + this.shorts[4] * this.world.player.pos[8] / 4000);
                    break;
                }
                this.shorts[4] = 100;
                break;
            }
            case 80: {
                this.shorts[2] = 0;
                this.state[7] = 0;
                this.state[14] = 0;
                break;
            }
            case 25: {
                if (this.target == this.world.player) {
                    this.target.pos[10] = (short)(this.target.pos[21] / 2 + this.target.pos[21] * this.target.pos[7] / 1300 + this.target.pos[7] / 3);
                    this.target.pos[11] = (short)(this.target.pos[21] / 2 + this.target.pos[21] + this.target.pos[7] / 3);
                    // Player damage is the roll times (5 + skills[13][1]) / 5 plus a pos[8]/4000
                    // share. Others get pos[11] plus twice random(pos[11]-pos[10]). Travel limit 0
                    // makes it an in-place effect.
                    this.shorts[4] = (short)((this.target.pos[10] + this.world.random(this.target.pos[11] - this.target.pos[10] + 1)) * (5 + this.world.player.skills[13][1]) / 5);
                    this.shorts[4] = (short)(this.shorts[4] + this.shorts[4] * this.world.player.pos[8] / 4000);
                }
                else {
                    this.shorts[4] = (short)(this.target.pos[11] + (this.world.random(this.target.pos[11] - this.target.pos[10]) << 1));
                }
                this.shorts[2] = 0;
                this.state[7] = 0;
                this.state[3] = 0;
                this.state[11] = 0;
                break;
            }
            case 3: 
            case 21:
            case 34:
            case 36:
            case 37:
            case 38: 
            case 39: 
            case 40: {
                this.shorts[2] = 0;
                this.state[7] = 0;
                this.state[3] = 0;
                this.state[11] = 0;
                // These kinds stay in place and roll pos[10] plus random(pos[11]-pos[10]+1) as
                // damage.
                this.shorts[4] = (short)(this.target.pos[10] + this.world.random(this.target.pos[11] - this.target.pos[10] + 1));
                break;
            }
            case 23: {
                // Kind 23 records a line from its start to the player's current position; update
                // then moves it along that line at speed 6 up to a travel limit of 1200.
                this.shorts[4] = (short)(this.target.pos[10] + this.world.random(this.target.pos[11] - this.target.pos[10] + 1));
                this.shorts[2] = (short)1200;
                this.state[7] = 0;
                this.startX = this.shorts[0];
                this.startY = this.shorts[1];
                this.endX = this.world.player.pos[0];
                this.endY = this.world.player.pos[1];
                this.state[3] = 0;
                this.state[2] = 6;
                this.state[11] = 1;
                break;
            }
        }
        final short[] locate = this.world.convertPosition(this.shorts[0], this.shorts[1], null, true);
        this.state[0] = (byte)locate[0];
        this.state[1] = (byte)locate[1];
    }
    
    final void update() {
        if (this.state[3] == -1) {
            this.target = null;
            this.world.dirty |= 2;
            return;
        }
        boolean b = false;
        // Advances a frame when the delay is below 2, or when tick is a multiple of
        // delay*tickRate. Delay 3 with tickRate 2 advances every 6th call. Wrapping to frame 0
        // sets b, marking a finished row.
        if (this.state[3] >= 0 && this.frames != null) {
            ++this.tick;
            this.tick %= 126;
            final int n = this.animSpeed & 0xF;
            if (n < 2 || this.tick % (n * this.tickRate) == 0) {
                this.tick = 0;
                final int length = this.frames[this.state[3]].length;
                if (this.state[5] + 1 < length) {
                    ++this.state[5];
                }
                else {
                    this.state[5] = 0;
                    b = true;
                }
                this.decodeFrame(this.state[3], this.state[5], 0);
                this.world.dirty |= 0x1;
            }
        }
        // On the last row with state[7] set to 1, the effect goes idle once that row finishes;
        // while the row is still playing nothing else runs.
        if (this.state[3] == this.frames.length - 1 && this.state[7] == 1) {
            if (b) {
                this.world.dirty |= 2;
                this.state[3] = -1;
                return;
            }
        }
        else if (this.shorts[2] == 0) {
            if (b) {
                // A finished row uses one of the target's queued repeats in state[42] and casts a
                // fresh effect from the target's position.
                if (this.target != null && this.target.state[42] > 0) {
                    --this.target.state[42];
                    this.world.skillManager.cast(this.target.pos[0], this.target.pos[1], this.target.state[9], this.target.skills[this.target.state[44]][3], 1, this.target);
                }
                // Clearing flagged lets kind 27 hit each actor again on the next row cycle.
                for (int i = 0; i < this.world.actors.size(); ++i) {
                    ((Actor)this.world.actors.elementAt(i)).flagged = false;
                }
                // Every kind but 28 goes idle once the row is done.
                if (this.state[4] != 28) {
                    this.world.dirty |= 2;
                    this.state[3] = -1;
                    return;
                }
                return;
            }
            else {
                if (this.state[4] == 13 && this.state[5] == 7) {
                    this.world.camera.shakeMode = 1;
                    this.world.camera.shakeTime = 4;
                }
                else if (this.state[4] == 11 && this.state[5] == 1) {
                    this.world.camera.shakeMode = 1;
                    this.world.camera.shakeTime = 6;
                }
                // hit test only on frames whose hit box flag is set
                if (this.state[4] != 80 && this.state[14] == 1 && (this.decodeFrame(this.state[3], this.state[5], 1) >> 1 & 0x1) == 0x1) {
                    // Box corners in world coordinates: each edge offset added to the position's x
                    // or y.
                    final short[] array = { (short)(this.offsets[0] + this.shorts[0]), (short)(this.offsets[1] + this.shorts[1]), (short)(this.offsets[2] + this.shorts[0]), (short)(this.offsets[3] + this.shorts[1]) };
                    for (int j = 0; j < this.world.actors.size(); ++j) {
                        final Actor unit = (Actor)this.world.actors.elementAt(j);
                        // An actor is skipped if it is hidden, inactive, on the excluded side or
                        // already carries this stamp. The stamp is written even when applyToTarget
                        // deals no damage, so that actor is passed over until its state[41]
                        // changes.
                        if (unit.visible && !unit.isInactive(true) && (unit.state[13] == 1 ? 1 : 0) != this.state[12] && unit.state[41] != this.state[13] && unit.overlaps(array) && unit.frames != null) {
                            this.applyToTarget(unit, this.target);
                            unit.state[41] = this.state[13];
                        }
                    }
                }
            }
        }
        else if (this.shorts[3] >= this.shorts[2]) {
            // Travelling effects go idle once the distance travelled reaches the limit; kind 22
            // does so after 9 steps of 8.
            this.state[3] = -1;
        }
        else {
            // Travelling branch. Every kind counts the distance travelled; kind 23 moves along a
            // line toward its end point, while other kinds step by their speed in a fixed direction.
            short[] array2 = null;
            int n4 = 3;
            // Distance is counted before the move, so the step that reaches the limit still runs.
            this.shorts[3] += this.state[2];
            if (this.state[4] == 23) {
                array2 = Actor.lineEndpoint(this.startX, this.startY, this.endX, this.endY, this.shorts[0], this.shorts[1], 8);
                n4 = 1;
            }
            else {
                array2 = this.world.stepFrom(this.shorts[0], this.shorts[1], this.state[2], this.state[8]);
            }
            final short n6 = array2[0];
            final short n7 = array2[1];
            final Actor findTarget = this.world.actorAt(n6, n7, this.target, true, this, n4);
            // Hitting another actor applies the effect, and kinds 22, 23 and 28 end there; meeting
            // the target itself ends the effect at once. In both cases the position is not
            // advanced this tick.
            if (findTarget != null && findTarget != this.target) {
                this.applyToTarget(findTarget, this.target);
            }
            else if (findTarget != null) {
                this.state[3] = -1;
            }
            if (findTarget == null) {
                this.shorts[0] = n6;
                this.shorts[1] = n7;
                final short[] locate = this.world.convertPosition(this.shorts[0], this.shorts[1], null, true);
                this.state[0] = (byte)locate[0];
                this.state[1] = (byte)locate[1];
                this.world.dirty |= 2;
            }
        }
    }
    
    /**
     * unit takes the hit and unit2 is passed on as the attacker whose crit chance and identity
     * shape the damage.
     */
    private void applyToTarget(final Actor unit, final Actor unit2) {
        if (unit == null) {
            return;
        }
        // The player is immune while stealth is positive.
        if (this.world.player.stealth > 0 && unit == this.world.player) {
            return;
        }
        // Actors in these state[10] values take nothing; value 16 shields every actor but the
        // player.
        if (unit.state[10] == 17 || (unit.state[10] == 16 && unit != this.world.player) || unit.state[10] == 31 || unit.state[10] == 27 || unit.state[10] == 28 || unit.state[10] == 39) {
            return;
        }
        // Set only by kind 27 and cleared by update at the end of each row, so kind 27 hits an
        // actor at most once per row.
        if (unit.flagged) {
            return;
        }
        final byte[] array = new byte[5];
        // Fills array with the direction from unit toward the target's position; element 4 becomes
        // the reaction argument passed to applyDamage.
        unit.directionTo(array, this.target.pos[0], this.target.pos[1]);
        // Cases that return keep the effect alive so it can hit further actors. Cases that break
        // fall through to state[3] = -1 and end it: kinds 22, 23, 28, 27 and 80, which deals no
        // damage. Unlisted kinds do nothing.
        switch (this.state[4]) {
            case 3:
            case 40: {
                this.applyDamage(unit, array[4], (short)0, unit2);
                return;
            }
            case 19: {
                // Kind 19 damage grows with player.state[5]; a value of 4 gives 140. Kind 30 below
                // gives 5*4+20 = 40.
                this.shorts[4] = (short)(10 * this.world.player.state[5] + 100);
                this.applyDamage(unit, array[4], (short)0, unit2);
                return;
            }
            case 21:
            case 25:
            case 34:
            case 36:
            case 37:
            case 38:
            case 39: {
                // Airborne actors are passed over by these kinds without ending the effect.
                if (unit.airborne) {
                    return;
                }
                this.applyDamage(unit, array[4], (short)0, unit2);
                return;
            }
            case 22:
            case 23:
            case 28: {
                if (unit.airborne) {
                    return;
                }
                this.applyDamage(unit, array[4], (short)0, unit2);
                break;
            }
            case 27: {
                unit.flagged = true;
                this.applyDamage(unit, array[4], (short)1, unit2);
                break;
            }
            case 30: {
                this.shorts[4] = (short)(5 * this.world.player.state[5] + 20);
                this.applyDamage(unit, array[4], (short)0, unit2);
                return;
            }
            case 80: {
                break;
            }
            default:
                return;
        }
        this.state[3] = -1;
    }
    
    final void render(final Graphics graphics, final short[] array) {
        if (this.state[3] < 0) {
            return;
        }
        // Screen position is the world position plus the view offsets in view[6] and view[7].
        final int n = this.shorts[0] + this.world.view[6];
        final int n2 = this.shorts[1] + this.world.view[7];
        final TextUtil textUtil = this.world.util;
        final short[] array2 = this.frames[this.state[3]];
        final int frame = TextUtil.clampIndex(this.state[5], this.frames[this.state[3]].length - 1);
        final short screenWidth = TextUtil.screenWidth;
        textUtil.drawFrame(graphics, array2, n, n2, frame, -1, array, screenWidth, TextUtil.screenHeight);
    }
    
    /**
     * n and n2 select the row and frame, and n3 selects what to unpack. Every call first zeroes
     * offsets and sets tickRate to 1, so the mode 1 call during a hit test also leaves tickRate at
     * 1 until the next mode 0 call. The return value is 0 when nothing was read, 1 in mode 0, 2
     * when a mode 1 box was found and 4 when a mode 2 box was found.
     */
    private int decodeFrame(final int n, final int n2, final int n3) {
        int n4 = 0;
        this.offsets[3] = (this.offsets[2] = (this.offsets[1] = (this.offsets[0] = 0)));
        this.tickRate = 1;
        final int n9 = this.world.util.frameInfo(this.frames[n][n2]);
        if (n9 == -1) {
            return 0;
        }
        switch (n3) {
            case 0: {
                // Bits 26 to 29 of the frame word give the delay multiplier used by update.
                this.tickRate = (byte)(n9 >> 26 & 0xF);
                n4 = 1;
                break;
            }
            case 1: {
                // packed hit box, one biased byte per edge
                final int box = this.world.util.hitbox(n9 >> 13 & 0x1FFF);
                if (box != 0) {
                    // Subtracting 128 maps each stored byte to a signed edge: 0x90 gives 16 and
                    // 0x70 gives -16.
                    this.offsets[0] = (byte)((byte)(box >>> 24) - 128);
                    this.offsets[1] = (byte)((byte)(box >> 16) - 128);
                    this.offsets[2] = (byte)((byte)(box >> 8) - 128);
                    this.offsets[3] = (byte)((byte)box - 128);
                    n4 = 2;
                    break;
                }
                break;
            }
            case 2: {
                // Mode 2 reads the box index from the low 13 bits rather than bits 13 to 25, and
                // stores it in extra.
                final int box2 = this.world.util.hitbox(n9 & 0x1FFF);
                if (box2 != 0) {
                    this.extra[0] = (byte)((byte)(box2 >>> 24) - 128);
                    this.extra[1] = (byte)((byte)(box2 >> 16) - 128);
                    this.extra[2] = (byte)((byte)(box2 >> 8) - 128);
                    this.extra[3] = (byte)((byte)box2 - 128);
                    n4 = 4;
                    break;
                }
                break;
            }
        }
        return n4;
    }
    
    /**
     * Builds the hit amount in unit.pos[13], then subtracts it from hp[0]; b is the reaction
     * argument and n == 1 skips the defender's pos[12] percentage cut.
     */
    private void applyDamage(final Actor unit, final byte b, final short n, final Actor unit2) {
        unit.state[41] = this.target.state[13];
        // the damage multiplier in tenths: 10 means ×1.0, 20 (a critical hit) ×2.0
        int random = 10;
        final int random2 = this.world.random(100);
        int n2 = 0;
        // Bonus crit chance from equipment[0][4] only when that value is a positive multiple of 3. For
        // example, 6 gives (1+2)×5 = 15.
        if (unit != this.world.player && this.world.player.equipment[0][4] % 3 == 0 && this.world.player.equipment[0][4] > 0) {
            n2 = (1 + this.world.player.equipment[0][4] / 3) * 5;
        }
        // critical hit doubles the damage
        if (random2 < unit2.critChance + unit2.pos[8] / 20 + unit2.modifiers[0] + n2) {
            random = 20;
        }
        unit.modifiers[11] = 0;
        if (unit2 == this.world.player) {
            if (n == 1) {
                unit.pos[13] = this.shorts[4];
            }
            else {
                // The defender's pos[12] acts as a percent cut: a base of 200 with pos[12] 25
                // gives 150.
                unit.pos[13] = (short)(this.shorts[4] - this.shorts[4] * unit.pos[12] / 100);
            }
            // Adds twice skills[3][1] percent. For example, 10 gives +20%.
            unit.pos[13] = (short)(unit.pos[13] + (unit.pos[13] << 1) * this.world.player.skills[3][1] / 100);
            // A remainder of 1 adds (2 + value/3) * 5 percent: a value of 4 gives 15%, so 150
            // becomes 172. A remainder of 0 feeds the crit bonus instead.
            if (this.world.player.equipment[0][4] % 3 == 1) {
                final int n3 = this.world.player.equipment[0][4] / 3;
                unit.pos[13] += (short)(unit.pos[13] * (2 + n3) * 5 / 100);
            }
            // Each bonuses row whose [1] is 1 adds twice its [0] percent against actors whose
            // 6-bit field at bits 4 to 9 of flags matches the listed values; bonuses[4] applies to
            // every actor.
            if (this.world.bonuses[0][1] == 1 && ((unit.flags >> 4 & 0x3F) == 2 || (unit.flags >> 4 & 0x3F) >= 4 && (unit.flags >> 4 & 0x3F) <= 7 || (unit.flags >> 4 & 0x3F) == 22)) {
                unit.pos[13] += (short)((unit.pos[13] << 1) * this.world.bonuses[0][0] / 100);
            }
            if (this.world.bonuses[1][1] == 1 && ((unit.flags >> 4 & 0x3F) == 20 || (unit.flags >> 4 & 0x3F) == 31)) {
                unit.pos[13] += (short)((unit.pos[13] << 1) * this.world.bonuses[1][0] / 100);
            }
            if (this.world.bonuses[2][1] == 1 && ((unit.flags >> 4 & 0x3F) == 12 || (unit.flags >> 4 & 0x3F) == 13)) {
                unit.pos[13] += (short)((unit.pos[13] << 1) * this.world.bonuses[2][0] / 100);
            }
            if (this.world.bonuses[4][1] == 1) {
                unit.pos[13] += (short)((unit.pos[13] << 1) * this.world.bonuses[4][0] / 100);
            }
        }
        else {
            // Damage from other attackers: the base minus pos[9]/5, then cut by (pos[8]+pos[12])
            // per thousand, then by twice player.skills[0][1] percent. A base of 100, pos[9] 50, a
            // sum of 100 and skill 5 gives 90, then 81, then 73.
            unit.pos[13] = (short)(this.shorts[4] - unit.pos[9] / 5 - (this.shorts[4] - unit.pos[9] / 5) * (unit.pos[8] + unit.pos[12]) / 1000);
            unit.pos[13] = (short)(unit.pos[13] - (unit.pos[13] << 1) * this.world.player.skills[0][1] / 100);
        }
        // Applies the multiplier, so a crit turns 73 into 146.
        unit.pos[13] = (short)(unit.pos[13] * random / 10);
        // The record holds the amount, the length of element 1 of the crit or hit font, and the
        // multiplier; it is made before the clamp below.
        final short[] damageInfo = { unit.pos[13], (random > 10) ? ((short)((short[])this.world.util.critFont.elementAt(1)).length) : ((short)((short[])this.world.util.hitFont.elementAt(1)).length), (short)random };
        unit.damageNumbers.addElement(damageInfo);
        if (unit.state[10] == 11) {
            unit.state[21] = unit.state[31];
            unit.state[22] = unit.state[32];
        }
        if (unit != this.world.player) {
            // Each hit on a non-player actor adds to the player's combo count and restarts its
            // timer at 20.
            ++this.world.player.comboCount;
            this.world.player.comboTimer = 20;
        }
        // Actors in these state[10] values keep their current action and queued repeats unless the
        // hit brings their hp to 0.
        if (unit.state[10] != 18 && unit.state[10] != 19 && unit.state[10] != 20 && unit.state[10] != 21 && unit.state[10] != 22 && unit.state[10] != 23 && unit.state[10] != 24 && unit.state[10] != 25 && unit.state[10] != 69 && unit.state[10] != 76 && unit.state[10] != 32 && unit.state[10] != 45) {
            unit.setAction(b, b, 8);
            unit.state[42] = 0;
        }
        // Keeps the hit within 0 to 9999, so it never raises hp.
        if (unit.pos[13] > 9999) {
            unit.pos[13] = 9999;
        }
        else if (unit.pos[13] < 0) {
            unit.pos[13] = 0;
        }
        if (unit.state[39] == 1) {
            unit.state[39] = 2;
        }
        // On map 45, actors whose state[13] is 1 take a third of the hit: 146 becomes 48.
        if (this.world.mapId == 45 && unit.state[13] == 1) {
            unit.hp[0] -= unit.pos[13] / 3;
        }
        else {
            unit.hp[0] -= unit.pos[13];
        }
        if (unit.hp[0] <= 0) {
            unit.hp[0] = 0;
            unit.state[42] = 0;
            // A killing hit clears queued repeats and forces the reaction action, even for the
            // states exempted above.
            unit.setAction(b, b, 8);
        }
        if (random > 10) {
            unit.state[43] = 6;
            unit.state[45] = 4;
        }
        else {
            unit.state[43] = 5;
            unit.state[45] = 0;
        }
        // Actors with state[13] above 1 drive the boss bar. The first such hit fills bossInfo and
        // reads the name from actorTable by typeId; later hits on an actor with the same state[13]
        // only refresh the timer and the hp shown.
        if (unit.state[13] > 1) {
            if (!this.world.bossBarShown) {
                this.world.bossBarShown = true;
                this.world.player.bossBarTimer = 30;
                this.world.player.bossInfo[0] = unit.hp[1];
                this.world.player.bossInfo[1] = unit.hp[0];
                this.world.player.bossInfo[2] = unit.state[5];
                this.world.player.bossInfo[3] = unit.state[13];
                this.world.player.bossInfo[4] = unit.state[24];
                final String[] array = { "" };
                TextUtil.readField(this.world.util.actorTable, unit.typeId, 0, 0, array, false);
                this.world.player.bossName = array[0];
            }
            else if (unit.state[13] == this.world.player.bossInfo[3]) {
                this.world.player.bossBarTimer = 30;
                this.world.player.bossInfo[1] = unit.hp[0];
            }
        }
    }
}
