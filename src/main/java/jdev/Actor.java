/*
 * Actor is one map entity, such as the hero, an enemy, a summon or a frameless object, and it
 * keeps its data in packed arrays: hp for hit points, pos for pixel position and stats, state for
 * tile, animation and action bytes. Calling update with n >= 0 runs the actor's script through
 * ScriptRunner, while n < 0 advances the animation, ticks the status timers, and runs the handler
 * for the current action in state[10]. setAction turns an action, a direction and a variant into
 * an animation index in state[7]. Attack frames turn attackBox into a world rectangle and call
 * hitTargets, which works out damage, lowers the victims' hp and queues the damage numbers that
 * draw shows. save and load write and read the same field sequence; the extended part is present
 * only when state was fully allocated.
 */
package jdev;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A light allocation leaves hp, skills, effects, damageNumbers and modifiers null, and several
 * paths test state.length > 14 before touching the extended fields.
 */
public class Actor {
	/**
	 * update runs this script when state[8] is zero or negative, passing offset 1 in place of a
	 * per-script offset.
	 */
	private static int[] DEFAULT_SCRIPT = {273678753, 689963808, -1991245422};
	protected int[] hp; // [0] current, [1] maximum
	/**
	 * A full allocation has 24 entries, a light one 3. [0],[1] are the pixel position and [2]
	 * counts down to reset(). [4] is refilled from [6] whenever hp is refilled, and [5]..[9] hold
	 * stats from table columns 3..6 plus item bonuses. [10],[11] are the min/max damage, [12] a
	 * resist percent, [13] the damage last taken, [14] the experience granted, [20] energy, [21]
	 * weapon damage, and [22],[23] the position saved when the camera locks.
	 */
	protected short[] pos;
	// state[0], state[1] - tile position
	// state[5] - level
	// state[6] - animation frame
	// state[7] - animation index (-1 when none)
	// state[8] - script
	// state[9] - direction
	// state[10] - action
	// state[13] - 1 for the hero
	protected byte[] state;
	/**
	 * Set on a victim by hitTargets (1, 2 or 3 picks the push pattern) and used up in update's
	 * action 8; knockbackDir holds the push direction 0..3.
	 */
	private byte knockbackType = 0;
	private byte knockbackDir = 0;
	/**
	 * Set by some hits in hitTargets; while it is true, victims whose state[41] equals this
	 * actor's state[13] are skipped, so one swing does not hit the same victim again. setAction
	 * clears it on full actors.
	 */
	private boolean hitTracking = false;
	protected boolean flagged = false;
	/**
	 * Counts ticks modulo 126; a frame advances when it is a multiple of the frame delay, and it
	 * is reset to 0 on each advance.
	 */
	private byte animTimer;
	protected GameCanvas game;
	private ScriptRunner scriptRunner;
	private SkillManager skillManager;
	protected boolean visible;
	/**
	 * One frame-id array per animation, indexed by state[7]. A null value marks a frameless object
	 * that uses tile-based visibility and a default body box.
	 */
	protected short[][] frames;
	/**
	 * An extra frame sequence drawn above the actor by drawOverlay; if it is longer than the
	 * current animation it also sets the cycle length in update.
	 */
	protected short[] overlay;
	// (flags >> 4 & 0x3F) is the actor kind, 1 being the hero
	protected int flags;
	/**
	 * Rows are indexed by skill id. [1] is the level, [3] is the skill id passed to cast, [2] and
	 * [4] are the computed power and [5] the growth value read in loadStats.
	 */
	protected byte[][] skills;
	/**
	 * Each row is a drop group: byte 0 is the chance, followed by pairs of item id and count.
	 */
	protected byte[][] extraTable;
	protected short typeId;
	protected Vector effects;
	/**
	 * Entries are {value, remaining ticks, multiplier}. A multiplier of 20 marks a critical hit
	 * and picks the crit font in draw.
	 */
	protected Vector damageNumbers;
	protected byte[] buffer;
	/**
	 * A queue of byte[] tile nodes; action 1 walks toward the first node and removes it on
	 * arrival.
	 */
	protected Vector path;
	private byte frameSpeed;
	/**
	 * Offsets left, top, right, bottom from pos, refilled by loadFrameData mode 1 and zeroed on
	 * every loadFrameData call.
	 */
	private byte[] attackBox;
	/**
	 * Same layout as attackBox, loaded from frame data by mode 2; overlaps uses it to build the
	 * hit rectangle.
	 */
	protected byte[] bodyBox;
	protected short height;
	protected short width;
	/**
	 * [0] adds crit chance and [1] is an evade chance. [2], [3] and [6] are on-hit status chances,
	 * and [4] is a lifesteal percent. [8]..[13] are status timers, lowered every second tick in
	 * update; draw shows icons for [9], [11], [12] and [13], and [9] > 0 also blocks the hero's
	 * onUpdate hook.
	 */
	protected byte[] modifiers;
	protected byte critChance;
	protected boolean finished;
	protected boolean tracked;
	protected boolean hidden;
	protected int spawnId;
	/**
	 * Mirrors whether state has the full layout; save writes it first so that load knows which
	 * arrays to allocate.
	 */
	private boolean extended;
	/**
	 * A positive value picks animation row auraType-1 of the aura sprite; drawAura advances
	 * auraFrame, and unless auraLoop is set it clears auraType after the last frame.
	 */
	protected byte auraType = 0;
	private byte auraFrame = 0;
	protected boolean auraLoop = false;
	protected byte stealth = 0;
	protected byte tier = 0;
	protected short cooldown = 0;
	protected short charge = 0;
	protected short dodgeTimer = 0;
	protected short blockTimer = 0;
	private boolean questFlag = false;
	/**
	 * Stored by save and load only; the player's copy is what actions 13 and 5 change.
	 */
	byte summonCount = 0;
	/**
	 * Number of minions this actor has summoned alive; chooseAttack summons only while it is below
	 * 2, and minion deaths lower it.
	 */
	byte minionCount = 0;
	/**
	 * Shared across all actors, it gives each three-way summon from action 44 a distinct tag,
	 * which is kept in minionIds.
	 */
	private static int summonSerial = 0;
	int[] minionIds = new int[3];
	/**
	 * Shared counter that tags each totem from action 46; the owner keeps the tag in totemId so
	 * that the totem's death can clear it.
	 */
	private static int totemSerial = 0;
	int totemId;
	protected byte guardTime = 0;
	/**
	 * Used up one per parried hit in hitTargets; at zero, the parry recoil in action 30 ends
	 * through the idle reset.
	 */
	private byte parryCharges = 0;
	/**
	 * Projectile pixel position, -1 while none is in flight; updateProjectile moves it toward
	 * targetX/targetY.
	 */
	private short projectileX = -1;
	private short projectileY = -1;
	private short targetX;
	private short targetY;
	private boolean projectileActive = false;
	/**
	 * Static, so one guard flag is shared by every actor; action 29 sets it and the parry test in
	 * hitTargets reads it for any victim.
	 */
	private static boolean guarding;
	protected boolean airborne = false;
	protected boolean dashing = false;
	/**
	 * Static and reset by load; once a kind-10 actor enrages it stays set for all actors until the
	 * next load.
	 */
	private static byte enraged;
	/**
	 * While it is 0 a kind-9 actor idles on animation 7; the end of its idle loop sets it back to
	 * 1.
	 */
	private byte awake = 1;
	/**
	 * Chosen by chooseAttack (1 when the hero is off to the side, 2 when in line) and used up by
	 * setAction action 3 for kind 9, then cleared.
	 */
	private byte dodgeSide = 0;
	/**
	 * chooseAttack picks an action only while this is 0 and then sets it to 1.
	 */
	byte decided = 0;

	/**
	 * State arrays are not created here, so allocate (or load, which calls it) must run before
	 * spawn, loadStats or update.
	 */
	public Actor(GameCanvas game) {
		this.game = game;
		scriptRunner = game.scriptRunner;
		skillManager = game.skillManager;
		path = new Vector();
		attackBox = new byte[4];
		bodyBox = new byte[4];
		frameSpeed = 1;
	}

	/**
	 * The full layout gives the hero and combatants stats, skills and effect lists; the light
	 * layout keeps only position and the first 14 state bytes. state[7] = -1 means no animation,
	 * so the new actor is inactive and not drawn until setAction picks one.
	 */
	final void allocate(boolean full) {
		if (full) {
			hp = new int[2];
			skills = new byte[26][6];
			pos = new short[24];
			state = new byte[49];
			effects = new Vector();
			damageNumbers = new Vector();
			modifiers = new byte[14];
		} else {
			pos = new short[3];
			state = new byte[14];
		}
		state[7] = -1;
	}

	/**
	 * state[10] == 5 is the death action, so a dying actor stops counting as a target. With
	 * checkKind, kinds 40 and above are excluded too, which is how hitTargets skips them.
	 */
	final boolean isInactive(boolean checkKind) {
		if (state[7] < 0) {
			return true;
		}
		if (state[10] == 5) {
			return true;
		}
		if (checkKind && (flags >> 4 & 0x3F) >= 40) {
			return true;
		}
		return false;
	}

	/**
	 * A frameless object has no body box, so a square of half the cell metrics plus 2 px is used.
	 * For example, metrics[10] = 16 gives left -10 and right +10.
	 */
	final boolean overlaps(short[] rect) {
		int left = bodyBox[0];
		int top = bodyBox[1];
		int right = bodyBox[2];
		int bottom = bodyBox[3];
		if (frames == null) {
			left = -((game.metrics[10] >> 1) + 2);
			top = -((game.metrics[11] >> 1) + 2);
			right = (game.metrics[10] >> 1) + 2;
			bottom = (game.metrics[11] >> 1) + 2;
		} else if (isInactive(false)) {
			return false;
		}
		// The body box is relative to the screen position, so pos is converted before the
		// intersection test.
		short[] screen = game.convertPosition(pos[0], pos[1], null, false);
		return TextUtil.intersects(rect,
				new short[]{(short) (screen[0] + left), (short) (screen[1] + top), (short) (screen[0] + right), (short) (screen[1] + bottom)});
	}

	/**
	 * Takes direction, variant and action, and stores them in state[9], state[11] and state[10].
	 * The animation index is the variant plus an offset chosen per action and, for some actions,
	 * per kind. For example, walking (action 1) with variant 2 gives 2 + 4 = 6, and a hero attack
	 * (action 3) at combo step 1 with variant 3 gives 3 + 16 + 4 = 23.
	 */
	final void setAction(final int n, final int n2, final int n3) {
		state[9] = (byte)n;
		state[10] = (byte)n3;
		state[11] = (byte)n2;
		// A new action may hit again, so the last-attacker tag and hitTracking are cleared on full
		// actors.
		if (state.length > 14) {
			state[41] = -1;
			hitTracking = false;
		}
		frameSpeed = 1;
		// Frameless objects never get an animation index.
		if (frames == null) {
			state[7] = -1;
		} else {
			switch (state[10]) {
				case 1: {
					state[6] = 0;
					state[7] = (byte)(n2 + (state[10] << 2));
					break;
				}
				case 2: {
					state[6] = 0;
					state[7] = (byte)(n2 + 56);
					break;
				}
				case 3: {
					state[6] = 0;
					if (state[13] == 1) {
						// Starting a hero swing sets comboQueued; when the swing ends, action 3
						// repeats only if that flag was cleared in the meantime.
						game.player.comboQueued = true;
						state[7] = (byte)(n2 + 16 + (state[12] << 2));
						break;
					}
					switch (flags >> 4 & 0x3F) {
						case 2:
						case 4:
						case 5:
						case 6:
						case 7: {
							state[7] = (byte)(n2 + 16);
							break;
						}
						case 8: {
							state[7] = (byte)(n2 + 20);
							break;
						}
						case 10: {
							state[7] = (byte)(n2 + 15);
							break;
						}
						case 12:
						case 13:
						case 17:
						case 20:
						case 31: {
							state[7] = (byte)(n2 + 12);
							break;
						}
						case 9: {
							// For kind 9 the side chosen by chooseAttack picks animation 2 or 3;
							// with dodgeSide 0 state[7] stays as it was.
							switch (dodgeSide) {
								case 1: {
									state[7] = 2;
									break;
								}
								case 2: {
									state[7] = 3;
									break;
								}
							}
							dodgeSide = 0;
							break;
						}
						default: {
							state[7] = (byte)(n2 + 12 + (state[12] << 2));
							break;
						}
					}
					break;
				}
				case 5: {
					state[6] = 0;
					if (state[13] == 1) {
						state[7] = (byte)(n2 + 12);
						break;
					}
					switch (flags >> 4 & 0x3F) {
						case 9: {
							state[7] = 0;
							break;
						}
						default: {
							state[7] = (byte)(n2 + 8);
							break;
						}
					}
					break;
				}
				case 6: {
					state[6] = 0;
					if (state[13] == 1) {
						state[7] = (byte)(n2 + 16);
						break;
					}
					state[7] = (byte)(n2 + 20);
					break;
				}
				case 8: {
					state[6] = 0;
					// While the stance toggle is on, the hero's hurt reaction uses its own
					// animation block at +113.
					if (state[13] == 1 && SkillManager.toggled) {
						state[7] = (byte)(n2 + 113);
						break;
					}
					switch (flags >> 4 & 0x3F) {
						case 9: {
							state[7] = 1;
							break;
						}
						default: {
							state[7] = (byte)(n2 + 8);
							break;
						}
					}
					break;
				}
				case 9: {
					state[6] = 0;
					state[7] = (byte)(n2 + 12);
					break;
				}
				case 10: {
					state[6] = 0;
					state[7] = (byte)(n2 + 117);
					break;
				}
				case 11: {
					state[7] = (byte)(n2 + 36);
					break;
				}
				case 12: {
					state[7] = (byte)(n2 + 32);
					break;
				}
				case 13: {
					state[6] = 0;
					state[7] = 20;
					break;
				}
				case 30: {
					state[6] = 0;
					// Action 30 is the parry recoil; the hero and others use different blocks.
					if (state[13] == 1) {
						state[7] = (byte)(n2 + 36);
						break;
					}
					state[7] = (byte)(n2 + 20);
					break;
				}
				case 14: {
					state[6] = 0;
					switch (flags >> 4 & 0x3F) {
						case 23: {
							state[7] = 12;
							break;
						}
						default: {
							state[7] = (byte)(n2 + 12);
							break;
						}
					}
					break;
				}
				// Idle (0) and action 7 also reset the combo step in state[12]. An asleep kind-9
				// actor shows animation 7.
				case 7:
				case 0: {
					state[12] = 0;
					state[6] = 0;
					if ((flags >> 4 & 0x3F) == 9) {
						if (awake == 0) {
							state[7] = 7;
							break;
						}
						state[7] = 0;
						break;
					} else {
						state[7] = (byte)n2;
						break;
					}
				}
				case 15: {
					state[6] = 0;
					state[7] = (byte)(n2 + 44);
					break;
				}
				case 16: {
					state[6] = 0;
					state[7] = (byte)(n2 + 48);
					break;
				}
				case 17: {
					state[6] = 0;
					state[7] = (byte)(n2 + 52);
					break;
				}
				case 18: {
					state[6] = 0;
					state[7] = (byte)(n2 + 60);
					break;
				}
				// For actions 19 to 25 only the hero changes animation; other actors restart the
				// frame counter but keep their previous state[7].
				case 19: {
					state[6] = 0;
					if (state[13] == 1) {
						state[7] = (byte)(n2 + 64);
						break;
					}
					break;
				}
				case 20: {
					state[6] = 0;
					if (state[13] == 1) {
						state[7] = (byte)(n2 + 68);
						break;
					}
					break;
				}
				case 21: {
					state[6] = 0;
					if (state[13] == 1) {
						state[7] = (byte)(n2 + 72);
						break;
					}
					break;
				}
				case 22: {
					state[6] = 0;
					if (state[13] == 1) {
						state[7] = (byte)(n2 + 76);
						break;
					}
					break;
				}
				case 23: {
					state[6] = 0;
					if (state[13] == 1) {
						state[7] = (byte)(n2 + 97);
						break;
					}
					break;
				}
				case 24: {
					state[6] = 0;
					if (state[13] == 1) {
						state[7] = (byte)(n2 + 88);
						break;
					}
					break;
				}
				case 25: {
					state[6] = 0;
					if (state[13] == 1) {
						state[7] = (byte)(n2 + 80);
						break;
					}
					break;
				}
				// Unlike 19 to 25, action 26 also gives non-heroes an animation, at variant + 12.
				case 26: {
					state[6] = 0;
					if (state[13] == 1) {
						state[7] = (byte)(n2 + 84);
						break;
					}
					state[7] = (byte)(n2 + 12);
					break;
				}
				case 27: {
					state[6] = 0;
					state[7] = 96;
					break;
				}
				case 28:
				case 69: {
					state[6] = 0;
					if (state[13] == 1) {
						state[7] = (byte)(n2 + 40);
						break;
					}
					break;
				}
				// Unlike the neighbouring cases, 11, 12 and 29 do not reset state[6]. Calling
				// setAction(…, 29) again each tick while guarding therefore keeps the guard
				// animation running instead of restarting it.
				case 29: {
					state[7] = (byte)(n2 + 32);
					break;
				}
				case 31: {
					state[6] = 0;
					state[7] = (byte)(n2 + 92);
					break;
				}
				case 32: {
					state[6] = 0;
					if ((flags >> 4 & 0x3F) == 9) {
						state[7] = 5;
						break;
					}
					state[7] = (byte)(n2 + 25);
					break;
				}
				case 33: {
					state[6] = 0;
					state[7] = (byte)(n2 + 28);
					break;
				}
				case 34: {
					state[6] = 0;
					state[7] = 12;
					break;
				}
				case 35: {
					state[6] = 0;
					state[7] = 19;
					break;
				}
				case 36: {
					state[6] = 0;
					state[7] = 20;
					break;
				}
				case 37: {
					state[6] = 0;
					if (state[13] == 1) {
						game.player.comboQueued = true;
						state[7] = (byte)(n2 + 101 + (state[12] << 2));
						break;
					}
					break;
				}
				case 38: {
					state[6] = 0;
					switch (flags >> 4 & 0x3F) {
						case 12:
						case 13:
						case 17: {
							state[7] = (byte)(n2 + 16);
							break;
						}
						default: {
							state[7] = (byte)(n2 + 20);
							break;
						}
					}
					break;
				}
				case 39: {
					state[6] = 0;
					state[7] = (byte)(n2 + 20);
					break;
				}
				case 40: {
					state[6] = 0;
					state[7] = (byte)(n2 + 20);
					break;
				}
				case 41: {
					state[6] = 0;
					state[7] = (byte)(n2 + 20);
					break;
				}
				case 42: {
					state[6] = 0;
					state[7] = (byte)(n2 + 20);
					break;
				}
				case 43: {
					state[6] = 0;
					state[7] = 6;
					break;
				}
				case 44: {
					state[6] = 0;
					state[7] = 12;
					break;
				}
				case 45: {
					state[6] = 0;
					state[7] = (byte)(n2 + 16);
					break;
				}
				case 46: {
					state[6] = 0;
					state[7] = (byte)(n2 + 16);
					break;
				}
				case 57: {
					state[6] = 0;
					state[7] = (byte)(n2 + 102);
					break;
				}
				case 58: {
					state[6] = 0;
					state[7] = (byte)(n2 + 20);
					break;
				}
				case 64: {
					state[6] = 0;
					switch (flags >> 4 & 0x3F) {
						case 12: {
							state[7] = 24;
							break;
						}
						case 14:
						case 15:
						case 16: {
							state[7] = 16;
							break;
						}
						default: {
							state[7] = 20;
							break;
						}
					}
					break;
				}
				case 65: {
					state[6] = 0;
					state[7] = 13;
					break;
				}
				case 66: {
					state[6] = 0;
					state[7] = 14;
					break;
				}
				case 76: {
					state[6] = 0;
					state[7] = (byte)(n2 + 16);
					break;
				}
				case 78: {
					state[6] = 0;
					if ((flags >> 4 & 0x3F) == 9) {
						state[7] = 4;
						break;
					}
					state[7] = (byte)(n2 + 32);
					break;
				}
				// Any other action plays the bare variant index and resets the combo step.
				default: {
					state[12] = 0;
					state[6] = 0;
					state[7] = (byte)n2;
					break;
				}
			}
		}
	}

	/**
	 * Arguments are level, actor type row and a level-up flag. Frameless actors and kind 50 keep
	 * no stats.
	 */
	final void loadStats(final int n, final int n2, final boolean b) {
		if (frames == null || (flags >> 4 & 0x3F) == 50) {
			return;
		}
		state[5] = (byte)n;
		// Level-up path: above 99 it clamps and grants nothing. Otherwise it raises max hp by 10,
		// refills hp and pos[4], and gives the player 10 stat points.
		if (b) {
			if (state[5] > 99) {
				state[5] = 99;
				return;
			}
			game.updateAchievement(6, true);
			if (state[5] <= 99) {
				hp[1] += 10;
			}
			hp[0] = hp[1];
			pos[4] = pos[6];
			game.player.statPoints += 10;
			return;
		}
		// A level of 0 or less follows the player's level plus game.random(5) minus one, clamped
		// to 1..99.
		if (state[5] <= 0) {
			state[5] = game.player.state[5];
			state[5] += game.random(5) - 1;
			if (state[5] <= 0) {
				state[5] = 1;
			} else if (state[5] > 99) {
				state[5] = 99;
			}
		}
		typeId = (short)n2;
		// state[31] and state[32] keep base copies of state[21] and state[22]; status timers
		// change the working values and restore them from these.
		state[20] = (byte)TextUtil.readField(game.util.actorTable, n2, 10, 0, null, false);
		state[21] = (byte)TextUtil.readField(game.util.actorTable, n2, 11, 0, null, false);
		state[31] = state[21];
		state[22] = (byte)TextUtil.readField(game.util.actorTable, n2, 12, 0, null, false);
		state[32] = state[22];
		state[30] = (byte)TextUtil.readField(game.util.actorTable, n2, 21, 0, null, false);
		// Columns 13..18 go to state[14..19]; for the hero these are the equipped item ids read
		// below.
		for (int i = 0; i < 6; ++i) {
			state[i + 14] = (byte)TextUtil.readField(game.util.actorTable, n2, i + 13, 0, null, false);
		}
		// four decimal digits, stored from state[23] on
		short digits = (short)TextUtil.readField(game.util.actorTable, n2, 1, 0, null, false);
		// Splits the value into thousands, hundreds, tens and units. For example, 1234 gives
		// state[23..26] = 1, 2, 3, 4, and state[39] takes the hundreds digit, here 2.
		int n4 = 1000;
		for (int j = 0; j < 4; ++j) {
			state[j + 23] = (byte)(digits / n4);
			digits -= state[j + 23] * n4;
			n4 /= 10;
		}
		state[39] = state[24];
		// Column 20 has the form "ids%chances", each side a '/' list. For example, "3/5%50/20"
		// makes two rows whose items come from drop table rows 3 and 5, with chances 50 and 20.
		// Empty text leaves extraTable as it was.
		String[] array = {""};
		TextUtil.readField(game.util.actorTable, n2, 20, 0, array, false);
		if (!array[0].equals("")) {
			array = TextUtil.split(array[0], '%');
			final String[] dropIds = TextUtil.split(array[0], '/');
			final String[] dropChances = TextUtil.split(array[1], '/');
			String[] itemIds = {""};
			String[] itemCounts = {""};
			extraTable = new byte[dropIds.length][];
			for (int k = 0; k < dropIds.length; ++k) {
				TextUtil.readField(game.util.dropTable, Integer.parseInt(dropIds[k]), 0, 0, itemIds, false);
				TextUtil.readField(game.util.dropTable, Integer.parseInt(dropIds[k]), 1, 0, itemCounts, false);
				itemIds = TextUtil.split(itemIds[0], '/');
				itemCounts = TextUtil.split(itemCounts[0], '/');
				// Row size is 1 + 2 × item count: the chance byte, then an id and count pair for
				// each item.
				extraTable[k] = new byte[1 + (itemIds.length << 1)];
				extraTable[k][0] = (byte) Integer.parseInt(dropChances[k]);
				for (int l = 0; l < itemIds.length; ++l) {
					extraTable[k][1 + (l << 1)] = (byte) Integer.parseInt(itemIds[l]);
					extraTable[k][1 + (l << 1) + 1] = (byte) Integer.parseInt(itemCounts[l]);
				}
			}
		}
		array[0] = "";
		TextUtil.readField(game.util.actorTable, n2, 22, 0, array, false);
		// Column 22 lists skill ids and levels in the same "ids%levels" form. Each skill row is
		// filled from the skill table.
		if (!array[0].equals("")) {
			final String[] parts = TextUtil.split(array[0], '%');
			final String[] skillIds = TextUtil.split(parts[0], '/');
			final String[] skillLevels = TextUtil.split(parts[1], '/');
			for (int n5 = 0; n5 < skillIds.length; ++n5) {
				final byte skill = (byte) Integer.parseInt(skillIds[n5]);
				skills[skill][0] = SkillManager.classifyCell(skill);
				skills[skill][1] = (byte) Integer.parseInt(skillLevels[n5]);
				skills[skill][3] = (byte) TextUtil.readField(game.util.skillTable, skill, 1, 0, null, false);
				skills[skill][5] = (byte) TextUtil.readField(game.util.skillTable, skill, 8, 0, null, false);
				final byte basePower = (byte) TextUtil.readField(game.util.skillTable, skill, 4, 0, null, false);
				// Power = base + base × (level − 1) × growth / 2 / 100 in integer math. For
				// example, base 20, level 3 and growth 50 give 20 + 2000/2/100 = 30; the same
				// value goes to [2] and [4].
				skills[skill][4] = (skills[skill][2] = (byte)(basePower + basePower * (skills[skill][1] - 1) * skills[skill][5] / 2 / 100));
				skillManager.notifyChannel((int) skill);
			}
		}
		// Type 1 marks a flying actor, which ground-only attacks in hitTargets cannot hit.
		final byte moveType = (byte) TextUtil.readField(game.util.actorTable, n2, 23, 0, null, false);
		if (moveType == 1) {
			airborne = true;
		}
		// Column 2 sets max hp and columns 3..6 fill pos[6..9].
		for (int n6 = 0; n6 < 5; ++n6) {
			if (n6 == 0) {
				hp[1] = TextUtil.readField(game.util.actorTable, n2, n6 + 2, 0, null, false);
			} else {
				pos[n6 + 5] = (short)TextUtil.readField(game.util.actorTable, n2, n6 + 2, 0, null, false);
			}
		}
		pos[10] = (short)TextUtil.readField(game.util.actorTable, n2, 7, 0, null, false);
		pos[12] = (short)TextUtil.readField(game.util.actorTable, n2, 9, 0, null, false);
		// Hero only: each equipment row is rebuilt from game.player's item ids, with the item
		// table giving [3] and [9], and each equipped id is marked in itemsSeen.
		if (state[13] == 1) {
			for (int n7 = 0; n7 < game.player.equipment.length; ++n7) {
				game.player.equipment[n7][0] = game.player.state[n7 + 14];
				game.player.equipment[n7][1] = 0;
				game.player.equipment[n7][2] = 1;
				game.player.equipment[n7][3] = (byte)TextUtil.readField(game.util.itemTable, game.player.state[n7 + 14] - 1, 1, 0, null, false);
				game.player.equipment[n7][4] = 0;
				game.player.equipment[n7][5] = 0;
				game.player.equipment[n7][6] = 0;
				game.player.equipment[n7][7] = 0;
				game.player.equipment[n7][8] = 0;
				game.player.equipment[n7][9] = (byte)TextUtil.readField(game.util.itemTable, game.player.state[n7 + 14] - 1, 16, 0, null, false);
				if (game.player.state[n7 + 14] > 0 && game.player.state[n7 + 14] - 1 < game.player.itemsSeen.length) {
					game.player.itemsSeen[game.player.state[n7 + 14] - 1] = 1;
				}
			}
			// A bonus applies when slots 15..18 hold items of the same nonzero set; here it only
			// decides whether items outside slots 0 and 5 apply their effects.
			int setBonus = 0;
			if (state[15] != 0 && game.itemSet(state[15]) > 0 && game.itemSet(state[15]) == game.itemSet(state[16]) && game.itemSet(state[15]) == game.itemSet(state[17]) && game.itemSet(state[15]) == game.itemSet(state[18])) {
				setBonus = 25;
			}
			// Per slot, the item resist adds to pos[12] and slot 0 also adds weapon damage to
			// pos[21]. Each set bit of statMask takes the next item column from 3 on. For example,
			// mask 5 (bits 0 and 2) adds column 3 to pos[5] and hp[1], and column 4 to pos[7].
			for (int n8 = 0; n8 < 6; ++n8) {
				if (state[n8 + 14] != 0) {
					final byte statMask = (byte)TextUtil.readField(game.util.itemTable, state[n8 + 14] - 1, 2, 0, null, false);
					final byte resist = (byte)TextUtil.readField(game.util.itemTable, state[n8 + 14] - 1, 7, 0, null, false);
					pos[12] += resist;
					if (n8 == 0) {
						final short damage = (short)TextUtil.readField(game.util.itemTable, state[n8 + 14] - 1, 6, 0, null, false);
						pos[21] += damage;
					}
					byte n9 = 0;
					if (statMask > 0) {
						for (int n10 = 0; n10 < 5; ++n10) {
							if ((statMask >> n10 & 0x1) == 0x1) {
								final byte b5 = (byte)TextUtil.readField(game.util.itemTable, state[n8 + 14] - 1, n9 + 3, 0, null, false);
								pos[n10 + 5] += b5;
								if (n10 == 0) {
									hp[1] += b5;
								}
								++n9;
							}
						}
					}
					// Effect bits 0..7 add to modifiers[0..7], reading item columns from 9 on in
					// bit order. Only slots 0 and 5 count, unless the set bonus is active.
					final byte effectMask = (byte)TextUtil.readField(game.util.itemTable, state[n8 + 14] - 1, 8, 0, null, false);
					if (effectMask > 0 && (n8 == 0 || n8 == 5 || setBonus > 0)) {
						byte b7 = 0;
						for (int n11 = 0; n11 < 8; ++n11) {
							if ((effectMask >> n11 & 0x1) == 0x1) {
								final byte value = (byte)TextUtil.readField(game.util.itemTable, state[n8 + 14] - 1, b7 + 9, 0, null, false);
								modifiers[n11] += value;
								++b7;
							}
						}
					}
				}
			}
		} else {
			// Non-heroes read max damage from the table; the hero's pos[11] is recomputed from the
			// weapon in hitTargets.
			pos[11] = (short)TextUtil.readField(game.util.actorTable, n2, 8, 0, null, false);
		}
		pos[14] = (short)TextUtil.readField(game.util.actorTable, n2, 19, 0, null, false);
		critChance = (byte)TextUtil.readField(game.util.actorTable, n2, 24, 0, null, false);
		// Stats are final here, so hp and pos[4] start full and energy starts empty.
		hp[0] = hp[1];
		pos[4] = pos[6];
		pos[20] = 0;
	}

	/**
	 * Arguments: spawn tile, animations, kind flags, script index and spawn id. state[2] and
	 * state[3] keep the spawn tile, and state[27] and state[28] (walk target) start at -1, meaning
	 * no target.
	 */
	final void spawn(final int n, final int n2, final short[][] frames, final int flags, final int n3, final int n4) {
		state[0] = (state[2] = (byte)n);
		state[1] = (state[3] = (byte)n2);
		if (state.length > 14) {
			state[27] = -1;
			state[28] = -1;
			extended = true;
		} else {
			extended = false;
		}
		visible = false;
		// The pixel position is derived from the tile, so pos[0] and pos[1] stay in step with
		// state[0] and state[1].
		game.tileToPixel(state[2], state[3], pos);
		state[8] = (byte)n3;
		state[7] = -1;
		spawnId = -1;
		// The field must be set before loadFrameData, which reads this.frames to load animation
		// 0's first body box. width and height come from that frame's bounds.
		if (frames != null) {
			this.flags = flags;
			this.frames = frames;
			spawnId = n4;
			loadFrameData(0, 0, 2);
			final short[] array = new short[4];
			final short[] array2 = this.frames[0];
			game.util.frameBounds(n, n2, array2[0], array, -1);
			width = (short)(array[2] - array[0]);
			height = (short)(array[3] - array[1]);
		}
		pos[2] = 0;
		finished = false;
		tracked = false;
		hidden = false;
	}

	/**
	 * A mode below 2 sorts by pixel y. Otherwise it sorts by tile row, and within a row a higher x
	 * sorts lower. For example, tile (3,5) gives 500 + 100 − 3 = 597.
	 */
	final int getSortKey(final int a) {
		if (a < 2) {
			return pos[1];
		}
		return state[1] * 100 + 100 - state[0];
	}

	/**
	 * Frameless objects are visible when their tile lies inside view[2..5] with a one-tile margin;
	 * animated actors when the current frame's screen bounds meet the given rectangle. Actors with
	 * frames but no animation are invisible. A change sets bit 2 of game.dirty.
	 */
	final boolean updateVisibility(final short[] array) {
		boolean n = state[7] >= 0 || frames == null;
		if (n) {
			if (frames == null) {
				n = (state[0] >= game.view[2] - 1 && state[0] < game.view[4] + 1 && state[1] >= game.view[3] - 1 && state[1] < game.view[5] + 1);
			} else {
				final short[] array2 = new short[4];
				final int n2 = pos[0] + game.view[6];
				final int n3 = pos[1] + game.view[7];
				final short[] array3 = frames[state[7]];
				final int e = TextUtil.clampIndex(state[6], array3.length - 1);
				game.util.frameBounds(n2, n3, array3[e], array2, -1);
				n = TextUtil.intersects(array, array2);
			}
		}
		if (visible != n) {
			game.dirty |= 2;
			visible = n;
		}
		return n;
	}

	/**
	 * view[6] and view[7] shift world pixels to screen. The body is not drawn during the death
	 * action, except for the hero.
	 */
	final void draw(final Graphics graphics, final short[] array) {
		if (state[7] < 0) {
			return;
		}
		final int n = pos[0] + game.view[6];
		final int n2 = pos[1] + game.view[7];
		if (state[10] != 5 || state[13] == 1) {
			final TextUtil util = game.util;
			final short[] array2 = frames[state[7]];
			final int e = TextUtil.clampIndex(state[6], frames[state[7]].length - 1);
			final short anchor = TextUtil.screenWidth;
			util.drawFrame(graphics, array2, n, n2, e, -1, array, anchor, TextUtil.screenHeight);
		}
		if (state.length > 14) {
			// state[43] counts down a hit effect and the frame is length − counter, so it plays
			// forward as the count falls. state[45] 4 or 5 picks effect set 1, otherwise set 0.
			// When a non-hero's counter reads 5 on the crit set, the player's hitFlash is set.
			if (state[43] > 0) {
				int n3 = 0;
				int n4 = 0;
				if (state[45] == 4) {
					n3 = 1;
					n4 = 0;
				} else if (state[45] == 5) {
					n3 = 1;
					n4 = 1;
				}
				final TextUtil util = game.util;
				final short[] array3 = game.util.animations[game.effectIds[0][n3]][n4];
				final int n5 = game.util.animations[game.effectIds[0][n3]][n4].length - state[43];
				final short anchor = TextUtil.screenWidth;
				util.drawFrame(graphics, array3, n, n2 - 5, n5, -1, array, anchor, TextUtil.screenHeight);
				if (n3 == 1 && this != game.player && state[43] == 5) {
					game.player.hitFlash = 10;
				}
				// Actors with state[13] above 1 also draw a ring frame from the row for their
				// direction, clamped at frame 0 when the counter exceeds the row length.
				if (state[13] > 1) {
					final TextUtil ringUtil = game.util;
					final short[] array4 = game.util.animations[game.effectIds[0][2]][state[9]];
					final int n7 = game.util.animations[game.effectIds[0][2]][state[9]].length - state[43] >= 0
							? game.util.animations[game.effectIds[0][2]][state[9]].length - state[43] : 0;
					final short ringAnchor = TextUtil.screenWidth;
					ringUtil.drawFrame(graphics, array4, n, n2, n7, -1, array, ringAnchor, TextUtil.screenHeight);
				}
			}
			// Crit numbers (multiplier 20) use critFont and a base of 8, others hitFont and 12,
			// minus the remaining ticks. Kinds 8..10 draw 50 px up, other actors at their own
			// height.
			if (damageNumbers != null) {
				for (int i = 0; i < damageNumbers.size(); ++i) {
					final short[] array5 = (short[])damageNumbers.elementAt(i);
					if (array5[2] == 20) {
						if ((flags >> 4 & 0x3F) >= 8 && (flags >> 4 & 0x3F) <= 10) {
							game.util.drawNumber(graphics, game.util.critFont, n, n2 - 50, 8 - array5[1], new StringBuffer(String.valueOf(array5[0])).toString(), array, 1);
						} else {
							game.util.drawNumber(graphics, game.util.critFont, n, n2 - height, 8 - array5[1], new StringBuffer(String.valueOf(array5[0])).toString(), array, 1);
						}
					} else if ((flags >> 4 & 0x3F) >= 8 && (flags >> 4 & 0x3F) <= 10) {
						game.util.drawNumber(graphics, game.util.hitFont, n, n2 - 50, 12 - array5[1], new StringBuffer(String.valueOf(array5[0])).toString(), array, 0);
					} else {
						game.util.drawNumber(graphics, game.util.hitFont, n, n2 - height, 12 - array5[1], new StringBuffer(String.valueOf(array5[0])).toString(), array, 0);
					}
				}
			}
			// The sprite for this effect, and for each status icon below, is found by scanning
			// effectIds[1] for a sprite kind. If none matches, index 0 is used. Death counter
			// state[46] runs 4→0, so the frame is 4 − state[46]; the hero does not show it.
			if (state[46] > 0) {
				int n8 = 0;
				for (int j = 0; j < game.effectIds[1].length; ++j) {
					final short n9 = game.effectIds[1][j];
					if ((game.util.spriteAttrs[n9] >> 4 & 0x3F) == 27) {
						n8 = j;
						break;
					}
				}
				if (state[13] != 1) {
					final TextUtil util = game.util;
					final short[] array6 = game.util.animations[game.effectIds[1][n8]][0];
					final int n10 = 4 - state[46];
					final short anchor = TextUtil.screenWidth;
					util.drawFrame(graphics, array6, n, n2, n10, -1, array, anchor, TextUtil.screenHeight);
				}
			}
			// state[47] is lowered in update; the frame is 17 − state[47].
			if (state[47] > 0) {
				final TextUtil util = game.util;
				final short[] array7 = game.util.animations[game.effectIds[0][1]][1];
				final int n11 = 17 - state[47];
				final short anchor = TextUtil.screenWidth;
				util.drawFrame(graphics, array7, n, n2, n11, -1, array, anchor, TextUtil.screenHeight);
			}
			// Status icons for modifiers[9], [11], [12] and [13] loop on the global tick; [9] and
			// [12] sit at the top of the body, [11] and [13] at the feet.
			if (modifiers != null && modifiers[9] > 0) {
				int n12 = 0;
				for (int k = 0; k < game.effectIds[1].length; ++k) {
					final short n13 = game.effectIds[1][k];
					if ((game.util.spriteAttrs[n13] >> 4 & 0x3F) == 54) {
						n12 = k;
						break;
					}
				}
				final TextUtil util = game.util;
				final short[] array8 = game.util.animations[game.effectIds[1][n12]][0];
				final int n14 = n2 - height;
				final int n15 = game.ticks[0];
				final short anchor = TextUtil.screenWidth;
				util.drawFrame(graphics, array8, n, n14, n15, -1, array, anchor, TextUtil.screenHeight);
			}
			if (modifiers != null && modifiers[11] > 0) {
				int n16 = 0;
				for (int l = 0; l < game.effectIds[1].length; ++l) {
					final short n17 = game.effectIds[1][l];
					if ((game.util.spriteAttrs[n17] >> 4 & 0x3F) == 59) {
						n16 = l;
						break;
					}
				}
				final TextUtil util = game.util;
				final short[] array9 = game.util.animations[game.effectIds[1][n16]][0];
				final int n18 = game.ticks[0];
				final short anchor = TextUtil.screenWidth;
				util.drawFrame(graphics, array9, n, n2, n18, -1, array, anchor, TextUtil.screenHeight);
			}
			if (modifiers != null && modifiers[12] > 0) {
				int n19 = 0;
				for (int n20 = 0; n20 < game.effectIds[1].length; ++n20) {
					final short n21 = game.effectIds[1][n20];
					if ((game.util.spriteAttrs[n21] >> 4 & 0x3F) == 60) {
						n19 = n20;
						break;
					}
				}
				final TextUtil util = game.util;
				final short[] array10 = game.util.animations[game.effectIds[1][n19]][0];
				final int n22 = n2 - height;
				final int n23 = game.ticks[0];
				final short anchor = TextUtil.screenWidth;
				util.drawFrame(graphics, array10, n, n22, n23, -1, array, anchor, TextUtil.screenHeight);
			}
			if (modifiers != null && modifiers[13] > 0) {
				int n24 = 0;
				for (int n25 = 0; n25 < game.effectIds[1].length; ++n25) {
					final short n26 = game.effectIds[1][n25];
					if ((game.util.spriteAttrs[n26] >> 4 & 0x3F) == 61) {
						n24 = n25;
						break;
					}
				}
				final TextUtil util = game.util;
				final short[] array11 = game.util.animations[game.effectIds[1][n24]][0];
				final int n27 = game.ticks[0];
				final short anchor = TextUtil.screenWidth;
				util.drawFrame(graphics, array11, n, n2, n27, -1, array, anchor, TextUtil.screenHeight);
			}
		}
	}

	/**
	 * Drawn at the top of the body plus half a cell, using the body's frame counter clamped to the
	 * overlay length.
	 */
	final void drawOverlay(final Graphics graphics, final short[] array) {
		if (overlay != null) {
			final TextUtil util = game.util;
			final short[] array2 = overlay;
			final int n = pos[0] + game.view[6];
			final int n2 = pos[1] + game.view[7] - height + game.cellSize[1] / 2;
			final int e = TextUtil.clampIndex(state[6], overlay.length - 1);
			final short anchor = TextUtil.screenWidth;
			util.drawFrame(graphics, array2, n, n2, e, -1, array, anchor, TextUtil.screenHeight);
		}
	}

	/**
	 * auraFrame moves once per call, so the aura's speed follows how often this is drawn, not the
	 * animation delay. It is drawn without a clip rectangle.
	 */
	final void drawAura(final Graphics graphics) {
		if (auraType > 0) {
			int n = 0;
			for (int i = 0; i < game.effectIds[1].length; ++i) {
				final short n2 = game.effectIds[1][i];
				if ((game.util.spriteAttrs[n2] >> 4 & 0x3F) == 52) {
					n = i;
					break;
				}
			}
			final TextUtil util = game.util;
			final short[] array = game.util.animations[game.effectIds[1][n]][auraType - 1];
			final int n3 = pos[0] + game.view[6];
			final int n4 = pos[1] + game.view[7] - height;
			final byte frame = auraFrame;
			final short anchor = TextUtil.screenWidth;
			util.drawFrame(graphics, array, n3, n4, frame, -1, null, anchor, TextUtil.screenHeight);
			++auraFrame;
			// A one-shot aura clears itself after its last frame; a looping one wraps to frame 0.
			if (!auraLoop && auraFrame > game.util.animations[game.effectIds[1][n]][auraType - 1].length - 1) {
				auraFrame = 0;
				auraType = 0;
				return;
			}
			if (auraLoop && auraFrame > game.util.animations[game.effectIds[1][n]][auraType - 1].length - 1) {
				auraFrame = 0;
			}
		}
	}

	/**
	 * Each call (every second tick from update) moves half the remaining distance. For example,
	 * from 40 px away the gaps are 20, 10, 5, 3, 2. The < 3 test is needed because integer halving
	 * stops moving at a gap of 1.
	 */
	private void updateProjectile() {
		if (projectileActive) {
			final int n = targetX - projectileX;
			final int n2 = targetY - projectileY;
			projectileX += n / 2;
			projectileY += n2 / 2;
			if (Math.abs(targetX - projectileX) < 3 && Math.abs(targetY - projectileY) < 3) {
				// On landing the camera shakes and a skill is cast at the target point, using
				// skill slot 25 stored in state[44]: skill 30 for kinds 20 and 31, otherwise 19.
				game.camera.shakeMode = 1;
				game.camera.shakeTime = 15;
				int skill;
				switch (flags >> 4 & 0x3F) {
					case 20:
					case 31: {
						skill = 30;
						break;
					}
					default: {
						skill = 19;
						break;
					}
				}
				state[44] = 25;
				game.skillManager.cast(targetX, targetY, 0, skill, state[44], this);
				projectileX = -1;
				projectileY = -1;
				projectileActive = false;
			}
		}
	}

	/**
	 * Frame = global tick / 2, clipped to game.clip.
	 */
	final void drawProjectile(final Graphics graphics) {
		if (projectileActive) {
			int n = 0;
			for (int i = 0; i < game.effectIds[1].length; ++i) {
				final short n2 = game.effectIds[1][i];
				if ((game.util.spriteAttrs[n2] >> 4 & 0x3F) == 24) {
					n = i;
					break;
				}
			}
			final int n3 = projectileX + game.view[6];
			final int n4 = projectileY + game.view[7];
			final TextUtil util = game.util;
			final short[] array = game.util.animations[game.effectIds[1][n]][0];
			final int n5 = game.ticks[0] / 2;
			final short[] clip = game.clip;
			final short anchor = TextUtil.screenWidth;
			util.drawFrame(graphics, array, n3, n4, n5, -1, clip, anchor, TextUtil.screenHeight);
		}
	}

	/**
	 * Hook called at the end of update for the hero (state[13] == 1) when the game is not busy and
	 * modifiers[9] is not active. advanced is true when a frame stepped and the current action
	 * kept that flag.
	 */
	void onUpdate(final int n, final boolean advanced) {
	}

	/**
	 * Hook polled every tick of action 11; returning true makes update return true at once.
	 */
	boolean handleChannel(final int n) {
		return false;
	}

	/**
	 * Runs the actor's script in mode 2 if it has one, then resets to idle. state[7] = -1 comes
	 * after setAction so that the actor ends with no animation and counts as inactive.
	 */
	void finish() {
		if (state[8] > 0) {
			final ScriptRunner runner = game.scriptRunner;
			final int[] script = game.scripts[state[8]];
			runner.runScript(script, 2, game.scriptOffset(-1, state[8], 0, false), game.scriptOffset(-1, 0, 0, false), game.scriptTexts[state[8]], this);
		}
		setAction(state[9], state[11], 0);
		state[7] = -1;
	}

	/**
	 * Reads fields in exactly the order save writes them. allocate sizes state, attackBox and
	 * bodyBox from the extended flag, and hp and pos are then replaced by the stored arrays.
	 */
	final void load(final DataInputStream dataInputStream) throws IOException {
		enraged = 0;
		extended = dataInputStream.readBoolean();
		allocate(extended);
		hp = (int[]) TextUtil.readArray(dataInputStream, 0, 1);
		pos = (short[]) TextUtil.readArray(dataInputStream, 0, 2);
		overlay = (short[]) TextUtil.readArray(dataInputStream, 0, 2);
		dataInputStream.read(state);
		dataInputStream.read(attackBox);
		dataInputStream.read(bodyBox);
		height = dataInputStream.readShort();
		width = dataInputStream.readShort();
		spawnId = dataInputStream.readInt();
		flags = dataInputStream.readInt();
		if (state.length > 14) {
			typeId = dataInputStream.readShort();
			// Non-hero actors come back at full hp; only the hero keeps its saved current hp.
			if (state[13] != 1) {
				hp[0] = hp[1];
			}
			dataInputStream.read(modifiers);
			final int skillCount = dataInputStream.readInt();
			// The skill array is rebuilt at the saved row count, not the 26 rows made by allocate.
			skills = new byte[skillCount][6];
			for (int i = 0; i < skillCount; ++i) {
				dataInputStream.read(skills[i]);
			}
			final byte dropCount;
			// A zero count means "no rows" and leaves extraTable null, matching save.
			if ((dropCount = dataInputStream.readByte()) != 0) {
				extraTable = new byte[dropCount][];
				for (int j = 0; j < dropCount; ++j) {
					final byte length = dataInputStream.readByte();
					extraTable[j] = new byte[length];
					dataInputStream.read(extraTable[j]);
				}
			}
			auraType = dataInputStream.readByte();
			auraFrame = dataInputStream.readByte();
			auraLoop = dataInputStream.readBoolean();
			tier = dataInputStream.readByte();
			cooldown = dataInputStream.readShort();
			charge = dataInputStream.readShort();
			questFlag = dataInputStream.readBoolean();
			summonCount = dataInputStream.readByte();
			dodgeTimer = dataInputStream.readShort();
		}
	}

	/**
	 * Any field added here must be added to load at the same position, or every later read shifts.
	 * The extended block depends on state.length > 14, which holds only for a full allocation.
	 */
	final void save(final DataOutputStream dataOutputStream) throws IOException {
		dataOutputStream.writeBoolean(extended);
		TextUtil.writeArray(dataOutputStream, hp, 1);
		TextUtil.writeArray(dataOutputStream, pos, 2);
		TextUtil.writeArray(dataOutputStream, overlay, 2);
		dataOutputStream.write(state);
		dataOutputStream.write(attackBox);
		dataOutputStream.write(bodyBox);
		dataOutputStream.writeShort(height);
		dataOutputStream.writeShort(width);
		dataOutputStream.writeInt(spawnId);
		dataOutputStream.writeInt(flags);
		if (state.length > 14) {
			dataOutputStream.writeShort(typeId);
			dataOutputStream.write(modifiers);
			dataOutputStream.writeInt(skills.length);
			for (int i = 0; i < skills.length; ++i) {
				dataOutputStream.write(skills[i]);
			}
			if (extraTable != null) {
				dataOutputStream.writeByte(extraTable.length);
				for (int j = 0; j < extraTable.length; ++j) {
					dataOutputStream.writeByte(extraTable[j].length);
					dataOutputStream.write(extraTable[j]);
				}
			} else {
				dataOutputStream.writeByte(0);
			}
			dataOutputStream.writeByte(auraType);
			dataOutputStream.writeByte(auraFrame);
			dataOutputStream.writeBoolean(auraLoop);
			dataOutputStream.writeByte(tier);
			dataOutputStream.writeShort(cooldown);
			dataOutputStream.writeShort(charge);
			dataOutputStream.writeBoolean(questFlag);
			dataOutputStream.writeByte(summonCount);
			dataOutputStream.writeShort(dodgeTimer);
		}
	}

	// fills array with preferred directions toward the given pixel position
	final void directionTo(final byte[] array, final int i, final int j) {
		final int farX = (i - pos[0]) * 10 + pos[0];
		final int farY = (j - pos[1]) * 10 + pos[1];
		final short[] tile = game.convertPosition(farX, farY, null, true);
		final int n = tile[0] - state[0];
		final int n2 = tile[1] - state[1];
		if (Math.abs(n2) > Math.abs(n)) {
			if (n2 > 0) {
				array[0] = 0;
				array[4] = 0;
				array[3] = 2;
			} else {
				array[0] = 2;
				array[4] = 2;
				array[3] = 0;
			}
			if (n > 0) {
				array[1] = 1;
				array[2] = 3;
				if (state[23] != 2 && state[23] == 3 && array[0] == 2) {
					array[4] = 1;
				}
			} else {
				array[1] = 3;
				array[2] = 1;
				if (state[23] == 2) {
					if (array[0] == 0) {
						return;
					}
				} else if (state[23] == 3 && array[0] == 0) {
					array[4] = 3;
				}
			}
		} else {
			if (n > 0) {
				array[0] = 1;
				array[4] = 1;
				array[3] = 3;
			} else {
				array[0] = 3;
				array[4] = 3;
				array[3] = 1;
			}
			if (n2 > 0) {
				array[1] = 0;
				array[2] = 2;
			} else {
				array[1] = 2;
				array[2] = 0;
			}
		}
	}

	/**
	 * Kinds 2..44 are faction 1; the hero (kind 1), kind 0 and kinds 45 and up are faction 0. Hits
	 * and pushes only cross factions.
	 */
	private int getFaction() {
		final int n = flags >> 4 & 0x3F;
		if (n > 1 && n < 45) {
			return 1;
		}
		return 0;
	}

	/**
	 * With n >= 0, it runs a script in mode n and returns its result; kind 0 actors with frames
	 * never run scripts. With n < 0, it performs one tick of animation and action logic and
	 * returns true only when walking is blocked or action 11 ends early.
	 */
	final boolean update(final int n, final int n2) {
		final int n3 = flags >> 4 & 0x3F;
		if (n >= 0) {
			if (n3 <= 0 && frames != null) {
				return false;
			}
			if (state[8] > 0) {
				return game.scriptRunner.runScript(game.scripts[state[8]], n, game.scriptOffset(-1, state[8], 0, false), game.scriptOffset(-1, 0, 0, false), game.scriptTexts[state[8]], this);
			}
			return game.scriptRunner.runScript(DEFAULT_SCRIPT, n, 1, game.scriptOffset(-1, 0, 0, false), game.scriptTexts[0], this);
		}
		boolean b2 = false;
		int b = 0;
		if (state[7] >= 0 && frames != null) {
			animTimer++;
			animTimer %= 126;
			// Kind 50 keeps its fixed delay from the low four flag bits; all other kinds use
			// state[21] × frameSpeed.
			int n4 = flags & 0xF;
			if (n3 != 50) {
				if (state[43] > 0) {
					--state[43];
					// A crit flash (set 4) shakes the camera briefly when its counter reaches 3.
					if (state[45] == 4 && state[43] == 3) {
						game.camera.shakeTime = 3;
						game.camera.shakeMode = 0;
					}
				}
				if (state[47] > 0) {
					--state[47];
				}
				if (state[48] > 0) {
					--state[48];
				}
				// On even ticks each active timer in modifiers[8..13] counts down. modifiers[8]
				// halves the frame delay and [10] doubles it, both from the base in state[31].
				// When both are active, [10] wins because it is applied later. When any timer
				// reaches zero, both delays go back to base.
				if (game.ticks[0] % 2 == 0) {
					for (int i = 0; i < 6; ++i) {
						if (modifiers[i + 8] > 0) {
							if (i == 0) {
								state[21] = (byte)(state[31] / 2);
								state[22] = state[32];
							} else if (i == 2) {
								state[21] = (byte)(state[31] << 1);
								state[22] = state[32];
							}
							--modifiers[i + 8];
							if (modifiers[i + 8] <= 0) {
								state[21] = state[31];
								state[22] = state[32];
							}
						}
					}
					updateProjectile();
				}
				// Each number loses one tick, then spent ones are removed; k-- keeps the loop from
				// skipping the element that shifts into the removed slot.
				if (damageNumbers != null && damageNumbers.size() != 0) {
					for (int j = 0; j < damageNumbers.size(); ++j) {
						final short[] array = (short[])damageNumbers.elementAt(j);
						if (array[1] > 0) {
							array[1]--;
						}
					}
					for (int k = 0; k < damageNumbers.size(); ++k) {
						if (((short[])damageNumbers.elementAt(k))[1] <= 0) {
							damageNumbers.removeElementAt(k--);
						}
					}
				}
				n4 = state[21] * frameSpeed;
			}
			// A delay below 2 steps every tick. Otherwise it steps when animTimer is a multiple of
			// the delay; for example, state[21] = 3 and frameSpeed = 2 step once every 6 ticks.
			if (n4 < 2 || animTimer % n4 == 0) {
				animTimer = 0;
				// The cycle runs to the longer of animation and overlay. Wrapping sets b = 1,
				// which the action handlers below read as "animation finished". With holdLastFrame
				// set, the counter stays on the last frame and only finished is raised.
				int length = frames[state[7]].length;
				if (overlay != null && length < overlay.length) {
					length = overlay.length;
				}
				if (state[6] + 1 < length) {
					++state[6];
					if (overlay != null && state[6] == (overlay.length << 1) / 3) {
					}
				} else if (!game.holdLastFrame) {
					state[6] = 0;
					b = 1;
				} else {
					finished = true;
				}
				// When the overlay is longer, frames past the animation's end load no frame data.
				if (state[6] < frames[state[7]].length) {
					loadFrameData(state[7], state[6], 0);
				}
				game.dirty |= 0x1;
				b2 = true;
			}
		}
		// Handlers that use break actions skip the idle reset; a plain break falls through to
		// setAction(…, 0) after the switch.
		actions: {
			switch (state[10]) {
				case 0: {
					// state[4] is a countdown ticked during idle and action 7.
					if (state[4] > 0) {
						state[4]--;
					}
					if (b != 0) {
						// An asleep kind-9 actor wakes after one idle loop and is reset to idle.
						// Other non-hero actors report event 0 to the script runner.
						if (n3 == 9 && awake == 0) {
							awake = 1;
							break;
						}
						if (n3 > 1) {
							scriptRunner.onEvent(this, 0, 0, n3);
						}
						finished = true;
					}
					break actions;
				}
				case 1: {
					if (frames != null) {
						byte result = 0;
						final byte[] dirs = new byte[5];
						final short[] target = new short[2];
						int blocked = 0;
						// Arrival means within one step (state[22] px) on both axes, which then
						// removes the node. Otherwise the facing is re-aimed and the walk
						// animation is dirs[4] + 4 (or + 28 when dashing), and state[11] is kept
						// as the index modulo 4.
						if (path != null && path.size() > 0) {
							final byte[] node = (byte[]) path.firstElement();
							game.tileToPixel(node[0], node[1], target);
							if (Math.abs(pos[0] - target[0]) <= state[22] && Math.abs(pos[1] - target[1]) <= state[22]) {
								path.removeElement(node);
							} else {
								directionTo(dirs, target[0], target[1]);
								state[9] = dirs[0];
								if (dashing) {
									state[7] = (byte)(dirs[4] + 28);
								} else {
									state[7] = (byte)(dirs[4] + 4);
								}
								state[11] = (byte)(state[7] % 4);
								game.scriptRunner.checkStuck(this);
							}
							// When the path empties, the hero goes idle, or into stance 12 if it
							// was dashing. result = 1 tells the script the walk ended.
							if (path.size() == 0) {
								if (n3 == 1) {
									if (dashing) {
										dashing = false;
										setAction(state[9], state[11], 12);
									} else {
										setAction(state[9] % 4, state[11], 0);
									}
								}
								result = 1;
								state[40] = 0;
							}
						} else if (n3 > 1) {
							if (state[27] == -1 || state[28] == -1) {
								setAction(state[9] % 4, state[11], 0);
								scriptRunner.onEvent(this, 1, 1, n3);
								game.dirty |= 2;
								return false;
							}
							game.tileToPixel(state[27], state[28], target);
							if (Math.abs(pos[0] - target[0]) <= state[22] && Math.abs(pos[1] - target[1]) <= state[22]) {
								if (n3 > 1) {
									state[27] = -1;
									state[28] = -1;
									result = 1;
									state[40] = 0;
								}
							} else {
								directionTo(dirs, target[0], target[1]);
								state[9] = dirs[0];
								state[7] = (byte)(dirs[4] + 4);
								state[11] = (byte)(state[7] % 4);
								game.scriptRunner.checkStuck(this);
							}
						}
						// stepFrom gives the next pixel one step in direction state[9]. Other
						// actors are checked for collision only when no path is being followed.
						final short[] next = game.stepFrom(pos[0], pos[1], state[22], state[9]);
						final short nextX = next[0];
						final short nextY = next[1];
						Actor obstacle = null;
						if (path == null || path.size() <= 0) {
							obstacle = game.actorAt(nextX, nextY, this, true, null, 3);
						}
						if (obstacle != null && obstacle != this) {
							// The hero is stopped by a frameless object, or by an actor whose
							// script mode 4 returns true; update then returns true. A non-hero
							// blocked by an animated actor reports result bit 2 and does not move.
							if (n3 == 1) {
								if (obstacle.frames == null) {
									return true;
								}
								if (obstacle.update(4, 0)) {
									return true;
								}
							} else if (obstacle.frames != null) {
								result |= 2;
								blocked = 1;
								scriptRunner.onEvent(this, 1, result, n3);
							}
							// Frameless obstacles that did not stop the walk are ignored, so
							// non-heroes move over them.
							if (obstacle.frames == null) {
								obstacle = null;
							}
						} else if (obstacle != null) {
							if (n3 > 1) {
								result |= 2;
								blocked = 1;
								scriptRunner.onEvent(this, 1, result, n3);
							} else if (game.player.pushDir >= 0) {
								moveTo(state[22] / 2, game.player.pushDir);
								game.player.pushDir = -1;
							}
						}
						if (obstacle == null) {
							pos[0] = nextX;
							pos[1] = nextY;
							final short[] tile = game.convertPosition(pos[0], pos[1], null, true);
							state[0] = (byte)tile[0];
							state[1] = (byte)tile[1];
							game.dirty |= 2;
						}
						if (n3 > 1) {
							if (tracked && game.animating) {
								game.camera.track(this);
							}
							// The script gets a progress event on even frames, unless a blocked
							// event was already sent this tick.
							if (state[6] % 2 == 0 && blocked == 0) {
								scriptRunner.onEvent(this, 1, result, n3);
							}
						}
					}
					break actions;
				}
				case 2: {
					b2 = false;
					// Each loop of action 2 uses one player charge; with none left the plain break
					// drops it to idle.
					if (b != 0) {
						if (game.player.charges <= 0) {
							break;
						}
						game.player.charges--;
						game.player.useCharge();
						setAction(state[9], state[11], 2);
					}
					break actions;
				}
				case 3: {
					b2 = false;
					// loadFrameData mode 1 returns 2 when the frame has an attack box. Frame 0
					// never hits, and hits follow the same delay cadence as frame steps.
					if (state[6] != 0 && (loadFrameData(state[7], state[6], 1) >> 1 & 0x1) == 0x1) {
						final short[] array3 = new short[4];
						array3[0] = (short)(attackBox[0] + pos[0]);
						array3[1] = (short)(attackBox[1] + pos[1]);
						array3[2] = (short)(attackBox[2] + pos[0]);
						array3[3] = (short)(attackBox[3] + pos[1]);
						final int n10 = state[21] * frameSpeed;
						if (n10 < 2 || animTimer % n10 == 0) {
							hitTargets(array3, 3, 0);
						}
					}
					if (b != 0) {
						if (n3 > 1) {
							scriptRunner.onEvent(this, 3, 0, n3);
						} else {
							// Animations 44..47 end the hero's chain by setting step 4. The swing
							// repeats only while a step is set and comboQueued was cleared during
							// it; otherwise the hero goes idle.
							if (state[7] >= 44 && state[7] <= 47) {
								game.player.comboQueued = false;
								state[12] = 4;
							}
							if (state[12] != 0 && !game.player.comboQueued) {
								setAction(state[9], state[11], 3);
							} else {
								setAction(state[9], state[11], 0);
							}
						}
						finished = true;
					}
					break actions;
				}
				case 4: {
					if (b != 0 && n3 > 1) {
						scriptRunner.onEvent(this, 4, 0, n3);
					}
					break actions;
				}
				case 5: {
					b2 = false;
					// state[46] counts down the death effect drawn by draw.
					--state[46];
					// When the death animation ends, the freeze and burn timers are cleared and
					// finish() hides the actor. Rewards and bookkeeping run only for non-heroes
					// while the game is not busy.
					if (b != 0) {
						if (state[13] == 1) {
							state[6] = 4;
						}
						modifiers[9] = 0;
						modifiers[11] = 0;
						finish();
						if (state[13] != 1 && !game.busy) {
							skillManager.scheduleSpawns(this);
							final short experience = pos[14];
							game.player.addExperience(experience, false);
							// Each dead minion kind frees a slot in its summoner: kind 11 lowers
							// the player's summonCount, 12 and 13 lower the minionCount of the
							// first matching summoner, kinds 14..16 clear the shared tag in a
							// kind-18 actor's minionIds, and 23 clears the totemId held by kinds
							// 20 and 31.
							switch (flags >> 4 & 0x3F) {
								case 11: {
									--game.player.summonCount;
									break;
								}
								case 12: {
									for (int m = 0; m < game.units.size(); ++m) {
										final Actor actor = (Actor)game.units.elementAt(m);
										if ((actor.flags >> 4 & 0x3F) == 9 && actor.minionCount > 0) {
											--actor.minionCount;
											break;
										}
									}
									break;
								}
								case 13: {
									for (int n31 = 0; n31 < game.units.size(); ++n31) {
										final Actor actor2 = (Actor)game.units.elementAt(n31);
										if ((actor2.flags >> 4 & 0x3F) == 12 && actor2.minionCount == 1) {
											--actor2.minionCount;
											break;
										}
									}
									break;
								}
								case 14:
								case 15:
								case 16: {
									for (int n32 = 0; n32 < game.units.size(); ++n32) {
										final Actor actor3 = (Actor)game.units.elementAt(n32);
										if ((actor3.flags >> 4 & 0x3F) == 18) {
											for (int n33 = 0; n33 < 3; ++n33) {
												if (minionIds[0] != 0 && minionIds[0] == actor3.minionIds[n33]) {
													minionIds[0] = 0;
													actor3.minionIds[n33] = 0;
													break;
												}
											}
										}
									}
									break;
								}
								case 23: {
									for (int n34 = 0; n34 < game.units.size(); ++n34) {
										final Actor actor4 = (Actor)game.units.elementAt(n34);
										if (((actor4.flags >> 4 & 0x3F) == 20 || (actor4.flags >> 4 & 0x3F) == 31) && actor4.totemId == totemId) {
											actor4.totemId = 0;
										}
									}
									break;
								}
								default: {
									break;
								}
							}
							state[46] = 0;
							if ((flags >> 4 & 0x3F) == 2 || (flags >> 4 & 0x3F) == 6 || (flags >> 4 & 0x3F) == 7 || (flags >> 4 & 0x3F) == 4 || (flags >> 4 & 0x3F) == 5) {
								++game.beastKills;
								game.updateAchievement(0, true);
							}
							if ((flags >> 4 & 0x3F) == 20 || (flags >> 4 & 0x3F) == 31) {
								++game.spiritKills;
								game.updateAchievement(1, true);
							}
							if ((flags >> 4 & 0x3F) == 12 || (flags >> 4 & 0x3F) == 13) {
								++game.golemKills;
								game.updateAchievement(2, true);
							}
							// Map 139 does not add to killCount, though achievement 4 still
							// updates.
							if (game.mapId != 139) {
								++game.killCount;
							}
							game.updateAchievement(4, true);
						}
						finished = true;
					}
					break actions;
				}
				case 6: {
					b2 = false;
					// When the cast animation ends, the skill in slot state[44] fires. Action 9
					// follows while state[42] is positive.
					if (b != 0) {
						skillManager.cast(pos[0], pos[1], state[9], skills[state[44]][3], state[44], this);
						if (state[42] > 0) {
							setAction(state[9], state[11], 9);
						} else {
							setAction(state[9], state[11], 0);
						}
					}
					break actions;
				}
				case 7: {
					if (state[4] > 0) {
						state[4]--;
					}
					if (b != 0 && n3 > 1) {
						scriptRunner.onEvent(this, 7, 0, n3);
					}
					break actions;
				}
				case 8: {
					b2 = false;
					// Runs once per new frame (animTimer is 0 right after a step) while the hurt
					// animation is still running.
					if (state[6] != 0 && b == 0 && animTimer == 0) {
						switch (n3) {
							case 10: {
								knockbackType = 0;
								// A kind-10 actor below 30% of max hp enrages once (action 34);
								// kind 10 also ignores knockback.
								if (hp[0] < hp[1] * 3 / 10 && enraged == 0) {
									setAction(state[9], state[11], 34);
									enraged = 1;
								}
								break;
							}
							default: {
								break;
							}
						}
						// Type 1 pushes 5 × 10 px and type 2 5 × 5 px along knockbackDir. Type 3
						// pushes 5 × 5 px back and then 5 × 5 px to a random side; every step is
						// skipped where another actor blocks.
						if (knockbackType > 0) {
							switch (knockbackType) {
								case 1: {
									for (int step = 0; step < 5; step++) {
										moveTo(10, knockbackDir);
									}
									break;
								}
								case 2: {
									for (int step = 0; step < 5; step++) {
										moveTo(5, knockbackDir);
									}
									break;
								}
								case 3: {
									final int roll = game.random(10);
									for (int step = 0; step < 5; step++) {
										moveTo(5, knockbackDir);
									}
									switch (knockbackDir) {
										case 0:
										case 2: {
											for (int step = 0; step < 5; step++) {
												moveTo(5, roll < 5 ? 1 : 3);
											}
											break;
										}
										case 1:
										case 3: {
											for (int step = 0; step < 5; step++) {
												moveTo(5, roll < 5 ? 0 : 2);
											}
											break;
										}
										default: {
											break;
										}
									}
									break;
								}
								default: {
									break;
								}
							}
							knockbackType = 0;
						}
					}
					if (b != 0) {
						// A death here is undone on maps 42..44 for the hero and on map 45 for
						// kind 8. Kind 11 dying sets the player's modifiers[13]. Any actor still
						// at 0 starts the death action with the effect counter at 4.
						if (hp[0] <= 0) {
							hp[0] = 0;
							switch (n3) {
								case 1: {
									if (game.mapId >= 42 && game.mapId <= 44 && hp[0] == 0) {
										hp[0] = hp[1];
									}
									break;
								}
								case 8: {
									if (game.mapId == 45 && hp[0] == 0) {
										hp[0] = hp[1];
									}
									break;
								}
								case 11: {
									game.player.modifiers[13] = 1;
									break;
								}
								default: {
									break;
								}
							}
							if (hp[0] == 0) {
								state[46] = 4;
								setAction(state[9], state[11], 5);
							}
						} else if (modifiers[9] <= 0) {
							if (n3 == 1 && SkillManager.toggled) {
								setAction(state[9], state[11], 12);
							} else {
								setAction(state[9], state[11], 0);
							}
							if (n3 > 1) {
								scriptRunner.onEvent(this, 8, 0, n3);
							}
						} else if (n3 == 1 && SkillManager.toggled) {
							setAction(state[9], state[11], 12);
						} else {
							setAction(state[9], state[11], 0);
						}
						finished = true;
					}
					break actions;
				}
				case 9: {
					b2 = false;
					// Action 9 loops while state[42] is positive and goes idle when it has run
					// out.
					if (b != 0 && state[42] <= 0) {
						break;
					}
					break actions;
				}
				case 10: {
					b2 = false;
					if (b != 0) {
						setAction(state[9], state[11], 0);
					}
					break actions;
				}
				case 11: {
					// This is the only action that keeps the frame-advanced flag for the hero's
					// onUpdate hook.
					b2 = true;
					if (state[6] != 0 && (loadFrameData(state[7], state[6], 1) >> 1 & 0x1) == 0x1) {
						final short[] array7 = new short[4];
						array7[0] = (short)(attackBox[0] + pos[0]);
						array7[1] = (short)(attackBox[1] + pos[1]);
						array7[2] = (short)(attackBox[2] + pos[0]);
						array7[3] = (short)(attackBox[3] + pos[1]);
						final int n16 = state[21] * frameSpeed;
						if (n16 < 2 || animTimer % n16 == 0) {
							hitTargets(array7, 11, 0);
						}
					}
					if (handleChannel(n3)) {
						return true;
					}
					break actions;
				}
				case 12: {
					b2 = false;
					break actions;
				}
				case 13: {
					b2 = false;
					if (b != 0) {
						// When the animation ends, a kind-11 summon appears on this tile, the
						// player's summonCount rises, and the actor goes idle.
						game.skillManager.summon(11, 5, 5, state[0], state[1], 15, 2, 0);
						++game.player.summonCount;
						break;
					}
					break actions;
				}
				case 14: {
					b2 = false;
					if (state[6] != 0 && (loadFrameData(state[7], state[6], 1) >> 1 & 0x1) == 0x1) {
						final short[] array9 = new short[4];
						array9[0] = (short)(attackBox[0] + pos[0]);
						array9[1] = (short)(attackBox[1] + pos[1]);
						array9[2] = (short)(attackBox[2] + pos[0]);
						array9[3] = (short)(attackBox[3] + pos[1]);
						final int n19 = state[21] * frameSpeed;
						if (n19 < 2 || animTimer % n19 == 0) {
							hitTargets(array9, 14, 0);
						}
					}
					// Action 14 leads into the death action when it ends.
					if (b != 0) {
						setAction(state[9], state[11], 5);
					}
					break actions;
				}
				case 15: {
					b2 = false;
					if (state[6] != 0 && (loadFrameData(state[7], state[6], 1) >> 1 & 0x1) == 0x1) {
						final short[] array11 = new short[4];
						// Actions 15 and 16 also lunge 10 px forward on each attack frame.
						moveTo(10, state[9]);
						array11[0] = (short)(attackBox[0] + pos[0]);
						array11[1] = (short)(attackBox[1] + pos[1]);
						array11[2] = (short)(attackBox[2] + pos[0]);
						array11[3] = (short)(attackBox[3] + pos[1]);
						final int n20 = state[21] * frameSpeed;
						if (n20 < 2 || animTimer % n20 == 0) {
							hitTargets(array11, 15, 0);
						}
					}
					if (b != 0) {
						setAction(state[9], state[11], 0);
					}
					break actions;
				}
				case 16: {
					b2 = false;
					if (state[6] != 0 && (loadFrameData(state[7], state[6], 1) >> 1 & 0x1) == 0x1) {
						final short[] array12 = new short[4];
						moveTo(10, state[9]);
						array12[0] = (short)(attackBox[0] + pos[0]);
						array12[1] = (short)(attackBox[1] + pos[1]);
						array12[2] = (short)(attackBox[2] + pos[0]);
						array12[3] = (short)(attackBox[3] + pos[1]);
						final int n21 = state[21] * frameSpeed;
						if (n21 < 2 || animTimer % n21 == 0) {
							hitTargets(array12, 16, 0);
						}
						if (n3 != 1) {
							game.camera.shakeMode = 1;
							game.camera.shakeTime = 10;
						}
						// A hero lunge that hit something (hitTracking set by hitTargets) chains
						// into action 17. The frame delay drops to 0 so the follow-up plays every
						// tick, and the camera locks with the start position saved in pos[22] and
						// pos[23].
						if (hitTracking && n3 == 1) {
							state[21] = 0;
							game.camera.locked = true;
							pos[22] = pos[0];
							pos[23] = pos[1];
							setAction(state[9], state[11], 17);
						}
					}
					if (b != 0) {
						setAction(state[9], state[11], 0);
					}
					break actions;
				}
				case 17: {
					b2 = false;
					if (state[6] != 0 && (loadFrameData(state[7], state[6], 1) >> 1 & 0x1) == 0x1) {
						final short[] array13 = new short[4];
						array13[0] = (short)(attackBox[0] + pos[0]);
						array13[1] = (short)(attackBox[1] + pos[1]);
						array13[2] = (short)(attackBox[2] + pos[0]);
						array13[3] = (short)(attackBox[3] + pos[1]);
						final int n23 = state[21] * frameSpeed;
						if (n23 < 2 || animTimer % n23 == 0) {
							hitTargets(array13, 17, 0);
						}
					}
					// Ending action 17 unlocks the camera and restores the base frame delay before
					// the idle reset.
					if (b != 0) {
						game.camera.locked = false;
						state[21] = state[31];
						break;
					}
					break actions;
				}
				case 18:
				case 19:
				case 20:
				case 21:
				case 22:
				case 23: {
					b2 = false;
					if (state[6] != 0 && (loadFrameData(state[7], state[6], 1) >> 1 & 0x1) == 0x1) {
						final short[] array15 = new short[4];
						array15[0] = (short)(attackBox[0] + pos[0]);
						array15[1] = (short)(attackBox[1] + pos[1]);
						array15[2] = (short)(attackBox[2] + pos[0]);
						array15[3] = (short)(attackBox[3] + pos[1]);
						final int n25 = state[21] * frameSpeed;
						if (n25 < 2 || animTimer % n25 == 0) {
							// Actions 18..23 pass their own action number so that hitTargets can
							// apply the matching skill formula.
							hitTargets(array15, state[10], 0);
						}
					}
					if (b != 0) {
						setAction(state[9], state[11], 0);
					}
					break actions;
				}
				case 24: {
					b2 = false;
					// Fills the player's energy to full (the full flag sets 100) and then goes
					// idle.
					if (b != 0) {
						((Actor) game.player).addEnergy((short) 0, true);
						break;
					}
					break actions;
				}
				case 25: {
					b2 = false;
					if (b != 0) {
						// Non-heroes always cast from skill slot 2.
						if (n3 != 1) {
							state[44] = 2;
						}
						skillManager.cast(pos[0], pos[1], 0, skills[state[44]][3], state[44], this);
						break;
					}
					break actions;
				}
				case 26: {
					b2 = false;
					final int n26;
					// On each timed frame, every actor of the other faction within 30 tiles on
					// both axes is pushed 30 px away on each axis where the tiles differ. Actors
					// not on animation 0 are first reset to idle.
					if (state[6] != 0 && ((n26 = state[21] * frameSpeed) < 2 || animTimer % n26 == 0)) {
						for (int a = 0; a < game.actors.size(); a++) {
							final Actor other = (Actor) game.actors.elementAt(a);
							if (Math.abs(other.state[0] - state[0]) < 30
									&& Math.abs(other.state[1] - state[1]) < 30 && getFaction() != other.getFaction() && canBeStatused(other)) {
								if (other.state[7] != 0) {
									other.setAction(other.state[9], other.state[11], 0);
								}
								if (other.state[0] - state[0] < 0) {
									other.moveTo(30, 1);
								} else if (other.state[0] - state[0] > 0) {
									other.moveTo(30, 3);
								}
								if (other.state[1] - state[1] < 0) {
									other.moveTo(30, 0);
								} else if (other.state[1] - state[1] > 0) {
									other.moveTo(30, 2);
								}
							}
						}
					}
					// Action 26 leads into action 76 when it ends.
					if (b != 0) {
						setAction(state[9], state[11], 76);
					}
					break actions;
				}
				case 27:
				case 38:
				case 42:
				case 58: {
					b2 = false;
					if (state[6] != 0 && (loadFrameData(state[7], state[6], 1) >> 1 & 0x1) == 0x1) {
						final short[] array27 = new short[4];
						array27[0] = (short)(attackBox[0] + pos[0]);
						array27[1] = (short)(attackBox[1] + pos[1]);
						array27[2] = (short)(attackBox[2] + pos[0]);
						array27[3] = (short)(attackBox[3] + pos[1]);
						final int n43 = state[21] * frameSpeed;
						if (n43 < 2 || animTimer % n43 == 0) {
							hitTargets(array27, state[10], 0);
						}
					}
					if (b != 0) {
						setAction(state[9], state[11], 0);
					}
					break actions;
				}
				case 28: {
					b2 = false;
					if (b != 0) {
						setAction(state[9], state[11], 0);
					}
					break actions;
				}
				case 29: {
					b2 = false;
					// While guardTime is positive the guard re-enters itself each tick. When it
					// runs out, guarding is cleared for all actors and the plain break goes idle.
					guarding = true;
					if (guardTime > 0) {
						setAction(state[9], state[11], 29);
						break actions;
					}
					guarding = false;
					break;
				}
				case 30: {
					b2 = false;
					// The hero leaves the recoil at once when no guard time remains. At the end of
					// the recoil animation it guards again while parry charges remain, otherwise
					// it goes idle.
					if (n3 == 1 && guardTime == 0) {
						guarding = false;
						setAction(state[9], state[11], 0);
					}
					if (b != 0) {
						if (parryCharges == 0) {
							guarding = false;
							break;
						}
						setAction(state[9], state[11], 29);
					}
					break actions;
				}
				case 31: {
					b2 = false;
					if (state[6] != 0 && (loadFrameData(state[7], state[6], 1) >> 1 & 0x1) == 0x1) {
						final short[] array31 = new short[4];
						array31[0] = (short)(attackBox[0] + pos[0]);
						array31[1] = (short)(attackBox[1] + pos[1]);
						array31[2] = (short)(attackBox[2] + pos[0]);
						array31[3] = (short)(attackBox[3] + pos[1]);
						final int n31 = state[21] * frameSpeed;
						if (n31 < 2 || animTimer % n31 == 0) {
							// Passing 2 lets this attack hit both ground and flying targets.
							hitTargets(array31, 31, 2);
						}
					}
					if (b != 0) {
						setAction(state[9], state[11], 0);
					}
					break actions;
				}
				case 32:
				case 45: {
					b2 = false;
					// When the animation ends, a projectile starts 5 px above this actor aimed at
					// the player's position at that moment, and the actor goes idle.
					if (b != 0) {
						projectileX = pos[0];
						projectileY = (short)(pos[1] - 5);
						targetX = game.player.pos[0];
						targetY = game.player.pos[1];
						projectileActive = true;
						break;
					}
					break actions;
				}
				case 33: {
					b2 = false;
					if (b != 0) {
						// Action 33 leads into 78, and action 34 into 65 and then 66, whose end
						// restores full hp.
						setAction(state[9], state[11], 78);
					}
					break actions;
				}
				case 34: {
					b2 = false;
					if (b != 0) {
						setAction(state[9], state[11], 65);
					}
					break actions;
				}
				case 35:
				case 76:
				case 78: {
					b2 = false;
					// Unlike other attacks, these hit on every flagged frame without the delay
					// cadence check.
					if (state[6] != 0 && (loadFrameData(state[7], state[6], 1) >> 1 & 0x1) == 0x1) {
						final short[] array35 = new short[4];
						array35[0] = (short)(attackBox[0] + pos[0]);
						array35[1] = (short)(attackBox[1] + pos[1]);
						array35[2] = (short)(attackBox[2] + pos[0]);
						array35[3] = (short)(attackBox[3] + pos[1]);
						hitTargets(array35, state[10], 0);
					}
					if (b != 0) {
						setAction(state[9], state[11], 0);
					}
					break actions;
				}
				case 36: {
					b2 = false;
					if (b != 0) {
						skillManager.cast(game.player.pos[0], game.player.pos[1], 0, 34, state[44], this);
						break;
					}
					break actions;
				}
				case 37: {
					b2 = false;
					if (state[6] != 0 && (loadFrameData(state[7], state[6], 1) >> 1 & 0x1) == 0x1) {
						final short[] array5 = new short[4];
						array5[0] = (short)(attackBox[0] + pos[0]);
						array5[1] = (short)(attackBox[1] + pos[1]);
						array5[2] = (short)(attackBox[2] + pos[0]);
						array5[3] = (short)(attackBox[3] + pos[1]);
						final int n13 = state[21] * frameSpeed;
						if (n13 < 2 || animTimer % n13 == 0) {
							hitTargets(array5, 37, 0);
						}
					}
					if (b != 0) {
						// The hero repeats the skill while a combo step is set and comboQueued was
						// cleared; otherwise it returns to stance 12.
						if (n3 <= 1) {
							if (state[12] != 0 && !game.player.comboQueued) {
								setAction(state[9], state[11], 37);
							} else {
								setAction(state[9], state[11], 12);
							}
						}
						finished = true;
					}
					break actions;
				}
				case 39: {
					b2 = false;
					// Slot 22 is written every tick so the cast at the end reads it.
					state[44] = 22;
					if (b != 0) {
						skillManager.cast(pos[0], pos[1], state[9], 22, state[44], this);
						break;
					}
					break actions;
				}
				case 40: {
					b2 = false;
					if (b != 0) {
						// Actions 40 and 43 summon kind 13 and kind 12 minions and count them in
						// minionCount.
						game.skillManager.summon(13, 6, 6, state[0], state[1], 3, 1, 0);
						++minionCount;
						break;
					}
					break actions;
				}
				case 41: {
					b2 = false;
					if (b != 0) {
						skillManager.cast(game.player.pos[0], game.player.pos[1], 0, 3, state[44], this);
						break;
					}
					break actions;
				}
				case 43: {
					b2 = false;
					if (b != 0) {
						game.skillManager.summon(12, 7, 7, state[0], state[1], 2, 1, 0);
						++minionCount;
						break;
					}
					break actions;
				}
				case 44: {
					b2 = false;
					if (b != 0) {
						// A new shared tag is drawn and game.random(10) picks one of three
						// summons. The tag goes into the first empty minionIds slot; with all
						// three full it is not recorded.
						++summonSerial;
						final int roll = game.random(10);
						if (roll < 3) {
							game.skillManager.summon(14, 8, 8, state[0], state[1], 16, 1, summonSerial);
						} else if (roll < 6) {
							game.skillManager.summon(15, 9, 9, state[0], state[1], 17, 1, summonSerial);
						} else {
							game.skillManager.summon(16, 10, 10, state[0], state[1], 18, 1, summonSerial);
						}
						for (int n39 = 0; n39 < 3; ++n39) {
							if (minionIds[n39] == 0) {
								minionIds[n39] = summonSerial;
								break;
							}
						}
						setAction(state[9], state[11], 0);
					}
					break actions;
				}
				case 46: {
					b2 = false;
					if (b != 0) {
						++totemSerial;
						// The totem and its owner share totemSerial, so the totem's death clears
						// the owner's totemId.
						game.skillManager.summon(23, 11, 11, state[0], state[1], 9, 0, totemSerial);
						totemId = totemSerial;
						break;
					}
					break actions;
				}
				case 57: {
					b2 = false;
					break actions;
				}
				case 64: {
					b2 = false;
					if (b != 0) {
						setAction(state[9], state[11], 0);
					}
					break actions;
				}
				case 65: {
					b2 = false;
					if (b != 0) {
						setAction(state[9], state[11], 66);
					}
					break actions;
				}
				case 66: {
					b2 = false;
					if (b != 0) {
						hp[0] = hp[1];
						break;
					}
					break actions;
				}
				case 69: {
					b2 = false;
					// The hero gets a 400-tick dodge window and others a 500-tick block window.
					// hitTargets reads both as raised evade chances.
					if (b != 0) {
						if (n3 == 1) {
							dodgeTimer = 400;
						} else {
							blockTimer = 500;
						}
						setAction(state[9], state[11], 0);
					}
					break actions;
				}
				default: {
					break actions;
				}
			}
			// Reached by any handler that used a plain break: the actor returns to idle, keeping
			// its direction and variant.
			setAction(state[9], state[11], 0);
		}
		if (state[13] == 1 && !game.busy && modifiers[9] <= 0) {
			onUpdate(n2, b2);
		}
		// A positive pos[2] counts down; when it reaches zero the actor is reset.
		if (pos[2] > 0) {
			pos[2]--;
			if (pos[2] <= 0) {
				this.reset();
			}
		}
		return false;
	}

	/**
	 * Gain = 4 + damage / ((player level + 1) × 6). For example, 120 damage at level 9 gives 4 + 2
	 * = 6. Skill 10 may add 1, purchased[0] == 2 doubles the gain, and full sets it to 100. The
	 * cap is 100 when purchased[0] is 0, otherwise 200.
	 */
	private void addEnergy(final short damage, final boolean full) {
		short n = (short)(4 + damage / ((game.player.state[5] + 1) * 6));
		if (game.player.skills[10][1] > 0) {
			final byte b3 = (byte)((game.player.skills[10][1] << 1) + 5);
			if (game.random(100) < b3) {
				n++;
			}
		}
		if (game.util.purchased[0] == 2) {
			n <<= 1;
		}
		if (full) {
			n = 100;
		}
		pos[20] += n;
		if (game.util.purchased[0] == 0) {
			if (pos[20] >= 100) {
				pos[20] = 100;
			}
		} else if (pos[20] >= 200) {
			pos[20] = 200;
		}
	}

	/**
	 * Arguments: world attack box, attack action and air mode (0 ground only, 1 air only, 2 both).
	 * Every actor in game.actors is tested. Actors that are inactive, of the same faction, already
	 * tagged during a tracked hit, or in one of the listed protected actions are skipped. While
	 * the player's stealth is positive, non-hero attackers hit nothing.
	 */
	private void hitTargets(final short[] array, final int n, final int n2) {
		final byte[] array2 = new byte[5];
		for (int i = 0; i < game.actors.size(); ++i) {
			final int n4 = flags >> 4 & 0x3F;
			final Actor actor = (Actor)game.actors.elementAt(i);
			if (!actor.isInactive(true) && getFaction() != actor.getFaction() && (n4 == 1 || game.player.stealth <= 0) && (!hitTracking || actor.state[41] != state[13]) && (n2 != 0 || !actor.airborne) && (n2 != 1 || actor.airborne) && actor.state[10] != 17 && (actor.state[10] != 16 || n4 != 1) && actor.state[10] != 31 && actor.state[10] != 27 && actor.state[10] != 28 && actor.state[10] != 34 && actor.state[10] != 65 && actor.state[10] != 66 && actor.state[10] != 13 && actor.state[10] != 44 && actor.state[10] != 40 && actor.state[10] != 46 && actor.state[10] != 43 && actor.state[10] != 35 && actor.state[10] != 26 && actor.state[10] != 76 && actor.state[10] != 32 && actor.state[10] != 45 && actor.state[10] != 33 && actor.state[10] != 78
					&& actor.overlaps(array)) {
				final Actor victim = actor;
				final Actor attacker = this;
				int multiplier = 10;
				final int roll = attacker.game.random(100);
				// Each hit first clears the victim's [11] timer; later steps may set it again.
				victim.modifiers[11] = 0;
				int critBonus = 0;
				// Against non-heroes, a weapon value ([4]) that is a positive multiple of 3 adds
				// crit chance. For example, 6 gives (2 + 1) × 5 = 15.
				if (victim != attacker.game.player && attacker.game.player.equipment[0][4] % 3 == 0 && attacker.game.player.equipment[0][4] > 0) {
					critBonus = (attacker.game.player.equipment[0][4] / 3 + 1) * 5;
				}
				// A crit doubles the multiplier from 10 to 20; damage is later scaled by
				// multiplier / 10.
				if (roll < attacker.critChance + attacker.pos[8] / 20 + attacker.modifiers[0] + critBonus) {
					multiplier = 20;
				}
				int n5 = multiplier;
				if (n4 == 1) {
					// Hero damage range comes from weapon damage pos[21] and stat pos[7]. For
					// example, pos[21] = 40 and pos[7] = 30 give min 20 + 0 + 10 = 30 and max 20 +
					// 40 + 10 = 70. A roll in that range is reduced by the victim's resist percent
					// and raised by 2% per level of skill 3.
					pos[10] = (short)(pos[21] / 2 + pos[21] * pos[7] / 1300 + pos[7] / 3);
					pos[11] = (short)(pos[21] / 2 + pos[21] + pos[7] / 3);
					final short b = (short)(pos[10] + game.random(pos[11] - pos[10] + 1));
					actor.pos[13] = (short)(b - b * actor.pos[12] / 100);
					actor.pos[13] = (short)(actor.pos[13] + (actor.pos[13] << 1) * game.player.skills[3][1] / 100);
					// A weapon value of 3t + 1 adds (t + 2) × 5 percent damage. bonuses[i][1] == 1
					// enables a doubled bonus of bonuses[i][0] percent against beast, spirit or
					// golem kinds, or against all kinds for row 4.
					if (game.player.equipment[0][4] % 3 == 1) {
						final int tierLevel = game.player.equipment[0][4] / 3;
						actor.pos[13] += (short)(actor.pos[13] * (tierLevel + 2) * 5 / 100);
					}
					if (game.bonuses[0][1] == 1 && ((actor.flags >> 4 & 0x3F) == 2 || ((actor.flags >> 4 & 0x3F) >= 4 && (actor.flags >> 4 & 0x3F) <= 7) || (actor.flags >> 4 & 0x3F) == 22)) {
						actor.pos[13] += (short)((actor.pos[13] << 1) * game.bonuses[0][0] / 100);
					}
					if (game.bonuses[1][1] == 1 && ((actor.flags >> 4 & 0x3F) == 20 || (actor.flags >> 4 & 0x3F) == 31)) {
						actor.pos[13] += (short)((actor.pos[13] << 1) * game.bonuses[1][0] / 100);
					}
					if (game.bonuses[2][1] == 1 && ((actor.flags >> 4 & 0x3F) == 12 || (actor.flags >> 4 & 0x3F) == 13)) {
						actor.pos[13] += (short)((actor.pos[13] << 1) * game.bonuses[2][0] / 100);
					}
					if (game.bonuses[4][1] == 1) {
						actor.pos[13] += (short)((actor.pos[13] << 1) * game.bonuses[4][0] / 100);
					}
					// On map 139 hero damage is multiplied by 200, capped at 9999.
					if (game.mapId == 139) {
						actor.pos[13] = (short)Math.min(actor.pos[13] * 200, 9999);
					}
					actor.pos[13] = (short)(actor.pos[13] * n5 / 10);
					if (actor.pos[13] < 0) {
						actor.pos[13] = 0;
					}
				} else {
					// For non-hero attackers the roll is reduced by a fifth of the victim's
					// pos[9], then by (pos[8] + pos[12]) per mille. For example, roll 50, pos[9]
					// 25 and a sum of 200 give 45 − 9 = 36. Skill 0 of the player then removes 2%
					// per level.
					final short b2 = (short)(pos[10] + game.random(pos[11] - pos[10] + 1));
					actor.pos[13] = (short)(b2 - actor.pos[9] / 5 - (b2 - actor.pos[9] / 5) * (actor.pos[8] + actor.pos[12]) / 1000);
					actor.pos[13] = (short)(actor.pos[13] - (actor.pos[13] << 1) * game.player.skills[0][1] / 100);
					actor.pos[13] = (short)(actor.pos[13] * n5 / 10);
					if (actor.pos[13] < 0) {
						actor.pos[13] = 0;
					}
				}
				// Per-action adjustments: 11 sets damage to 100 + game.random(30) and knocks the
				// victim back along the attacker's facing. 14 sets status timers by attacker kind.
				// 26 deals nothing (−1 is clamped to 0 later). 35 adds half. 76 and 78 halve the
				// damage.
				switch (n) {
					case 11: {
						actor.pos[13] = (short)(100 + game.random(30));
						if (canBeStatused(actor)) {
							actor.knockbackType = 3;
							// The attacker's animation index modulo 4 gives its facing, used as
							// the push direction.
							actor.knockbackDir = (byte)(this.state[7] - (this.state[7] / 4 << 2));
						}
						break;
					}
					case 14: {
						switch (flags >> 4 & 0x3F) {
							case 11:
							case 14: {
								actor.modifiers[13] = 80;
								break;
							}
							case 15: {
								game.player.regenTimer = 0;
								actor.modifiers[11] = 100;
								break;
							}
							case 16:
							case 23: {
								actor.modifiers[12] = 80;
								break;
							}
							default: {
								break;
							}
						}
						break;
					}
					case 26: {
						actor.pos[13] = -1;
						break;
					}
					case 35: {
						game.player.modifiers[13] = 80;
						actor.pos[13] = (short)(actor.pos[13] + actor.pos[13] / 2);
						break;
					}
					case 37: {
						this.addEnergy(actor.pos[13], false);
						if (canBeStatused(actor)) {
							actor.knockbackType = 2;
							actor.knockbackDir = (byte)(this.state[7] - (this.state[7] / 4 << 2));
						}
						break;
					}
					case 38: {
						this.addEnergy(actor.pos[13], false);
						break;
					}
					case 42: {
						this.addEnergy(actor.pos[13], false);
						break;
					}
					case 76: {
						actor.pos[13] = (short)(actor.pos[13] / 2);
						break;
					}
					case 78: {
						actor.pos[13] = (short)(actor.pos[13] / 2);
						break;
					}
					default: {
						break;
					}
				}
				// A hero melee hit gains energy and knocks back by type 2; a kind-10 melee hit
				// sets the player's modifiers[13]. Lifesteal heals modifiers[4] percent of the
				// damage, up to max hp.
				if (n == 3) {
					if (n4 == 1) {
						this.addEnergy(actor.pos[13], false);
						if (canBeStatused(actor)) {
							actor.knockbackType = 2;
							actor.knockbackDir = (byte)(this.state[7] - (this.state[7] / 4 << 2));
						}
					} else {
						switch (n4) {
							case 10: {
								game.player.modifiers[13] = 80;
								break;
							}
							default: {
								break;
							}
						}
					}
					if (modifiers[4] > 0) {
						hp[0] += actor.pos[13] * modifiers[4] / 100;
						if (hp[0] > hp[1]) {
							hp[0] = hp[1];
						}
					}
				} else if (n == 15) {
					hitTracking = true;
					actor.pos[13] = (short)(actor.pos[13] * (10 + game.player.skills[1][1]) / 20);
				} else if (n == 16) {
					hitTracking = true;
					actor.pos[13] = (short)(actor.pos[13] * (4 + game.player.skills[5][1]) / 20);
				} else if (n == 17) {
					actor.pos[13] = (short)(actor.pos[13] * (4 + game.player.skills[5][1]) / 20);
				} else if (n == 18) {
					actor.pos[13] = (short)(actor.pos[13] * (4 + game.player.skills[8][1]) / 20);
					if (canBeStatused(actor)) {
						// Action 18 freezes the victim for 2 + 3 × skill level ticks of
						// modifiers[9].
						actor.modifiers[9] = (byte)(2 + 3 * game.player.skills[8][1]);
					}
				} else if (n == 19) {
					if (n4 == 1) {
						actor.pos[13] = (short)(actor.pos[13] * (10 + game.player.skills[6][1]) / 20);
						actor.pos[13] = (short)(actor.pos[13] + actor.pos[13] * game.player.pos[8] / 4000);
					} else {
						actor.pos[13] = (short)(actor.pos[13] * (10 + game.player.skills[6][1]) / 10);
						actor.pos[13] = (short)(actor.pos[13] + actor.pos[13] * game.player.pos[8] / 4000);
					}
				} else if (n == 20) {
					if (n4 == 1) {
						actor.pos[13] = (short)(actor.pos[13] * (10 + game.player.skills[7][1]) / 10);
						actor.pos[13] = (short)(actor.pos[13] + actor.pos[13] * game.player.pos[8] / 4000);
					} else {
						actor.pos[13] = (short)(actor.pos[13] * (10 + game.player.skills[7][1]) / 10);
						actor.pos[13] = (short)((actor.pos[13] << 1) + actor.pos[13] * game.player.pos[8] / 4000);
					}
					// Actions 20 and 22 roll a chance that grows with skill level to set the
					// victim's [11] timer to 50.
					if (game.random(100) < 20 + (game.player.skills[7][1] << 1) && canBeStatused(actor)) {
						actor.modifiers[11] = 50;
					}
				} else if (n == 21) {
					if (n4 == 1) {
						actor.pos[13] = (short)(actor.pos[13] * (8 + game.player.skills[11][1]) / 5);
						actor.pos[13] = (short)(actor.pos[13] + actor.pos[13] * game.player.pos[8] / 4000);
					} else {
						actor.pos[13] = (short)(actor.pos[13] * (8 + game.player.skills[11][1]) / 2);
						actor.pos[13] = (short)(actor.pos[13] + actor.pos[13] * game.player.pos[8] / 4000);
					}
					if (canBeStatused(actor)) {
						if (n4 == 1) {
							// Only the push direction is set here; without a knockbackType no push
							// runs in action 8.
							actor.knockbackDir = (byte)(this.state[7] - 76);
						} else {
							actor.knockbackDir = (byte)(this.state[7] - 24);
						}
					}
				} else if (n == 22) {
					if (n4 == 1) {
						actor.pos[13] = (short)(actor.pos[13] * (6 + game.player.skills[9][1]) / 10);
						actor.pos[13] = (short)(actor.pos[13] + actor.pos[13] * game.player.pos[8] / 4000);
					} else {
						actor.pos[13] = (short)(actor.pos[13] * (6 + game.player.skills[9][1]) / 10);
						actor.pos[13] = (short)((actor.pos[13] << 1) + actor.pos[13] * game.player.pos[8] / 4000);
					}
					if (game.random(100) < 30 + game.player.skills[9][1] * 10 && canBeStatused(actor)) {
						actor.modifiers[11] = 50;
					}
				} else if (n == 23) {
					actor.pos[13] = (short)(actor.pos[13] * (100 + 15 * game.player.skills[13][1]) / 100);
					actor.pos[13] = (short)(actor.pos[13] + actor.pos[13] * game.player.pos[8] / 4000);
					hitTracking = true;
				} else if (n == 27) {
					actor.pos[13] = (short)(actor.pos[13] * (3 + 2 * game.player.skills[14][1]) / 10);
					actor.pos[13] = (short)(actor.pos[13] + actor.pos[13] * game.player.pos[8] / 4000);
				} else if (n == 31) {
					// A fixed 500 + 10 × player level. n5 = 10 makes its number display as a
					// normal hit even after a crit roll.
					actor.pos[13] = (short)(500 + 10 * game.player.state[5]);
					n5 = 10;
				}
				// Only melee (action 3) can be evaded: the hero during its dodge window, or kind 4
				// during its block window, at 30 + modifiers[1] percent, otherwise at modifiers[1]
				// percent alone. The victim turns to face the attacker, plays action 28 and takes
				// nothing.
				if ((actor.flags >> 4 & 0x3F) == 1 && (actor.dodgeTimer > 0 || actor.modifiers[1] > 0)
						&& game.random(100) < ((actor.dodgeTimer > 0) ? (30 + actor.modifiers[1]) : (int) actor.modifiers[1]) && n == 3) {
					actor.directionTo(array2, this.pos[0], this.pos[1]);
					actor.setAction(array2[4], array2[4], 28);
					continue;
				}
				if ((actor.flags >> 4 & 0x3F) == 4 && (actor.blockTimer > 0 || actor.modifiers[1] > 0)
						&& game.random(100) < ((actor.blockTimer > 0) ? (30 + actor.modifiers[1]) : (int) actor.modifiers[1]) && n == 3) {
					actor.directionTo(array2, this.pos[0], this.pos[1]);
					actor.setAction(array2[4], array2[4], 28);
					continue;
				}
				// A guarding victim with parry charges spends one and steps back 10 px opposite
				// its facing into action 30. Kind 6 parries melee 30% of the time when the
				// attacker faces the direction opposite to the victim's. For example, victim
				// variant 1 → 3, and variant 3 → 1.
				if ((guarding && actor.parryCharges > 0) || (actor.flags >> 4 & 0x3F) == 6) {
					if ((actor.flags >> 4 & 0x3F) != 6) {
						--actor.parryCharges;
						actor.directionTo(array2, this.pos[0], this.pos[1]);
						actor.moveTo(10, (actor.state[11] % 4 + 2 > 3) ? (int) (byte)(actor.state[11] % 4 - 2) : (int) (byte)(actor.state[11] % 4 + 2));
						actor.setAction(array2[4], array2[4], 30);
						continue;
					}
					final byte b3 = (actor.state[11] % 4 + 2 > 3) ? (byte)(actor.state[11] % 4 - 2) : (byte)(actor.state[11] % 4 + 2);
					int n6;
					if ((actor.flags >> 4 & 0x3F) == 6) {
						n6 = 30;
					} else {
						n6 = 40;
					}
					if (game.random(100) < n6 && n == 3 && state[9] == b3) {
						actor.directionTo(array2, this.pos[0], this.pos[1]);
						actor.moveTo(10, b3);
						actor.setAction(array2[4], array2[4], 30);
						continue;
					}
				}
				// Hero hits add to the combo counter and restart its 20-tick timer.
				if (n4 == 1) {
					game.player.comboCount++;
					game.player.comboTimer = 20;
				}
				// A weapon value of 3t + 2 heals the player (t + 1) × 2 percent of melee damage,
				// at least 1, up to max hp.
				if (n4 == 1 && game.player.equipment[0][4] % 3 == 2 && n == 3) {
					final int percent = game.player.equipment[0][4] / 3 + 1 << 1;
					short heal = (short)(actor.pos[13] * percent / 100);
					if (heal <= 0) {
						heal = 1;
					}
					game.player.hp[0] += heal;
					if (game.player.hp[0] > game.player.hp[1]) {
						game.player.hp[0] = game.player.hp[1];
					}
				}
				// Damage is clamped to 0..9999 before it is shown or subtracted.
				if (actor.pos[13] < 0) {
					actor.pos[13] = 0;
				}
				if (actor.pos[13] > 9999) {
					actor.pos[13] = 9999;
				}
				if (actor.state[39] == 1) {
					actor.state[39] = 2;
				}
				// Victims in the listed actions keep their action and get no hurt reaction. Others
				// turn to the attacker, enter action 8 and may receive the attacker's on-hit
				// statuses; state[42] is cleared.
				if (actor.state[10] != 18 && actor.state[10] != 19 && actor.state[10] != 20 && actor.state[10] != 21 && actor.state[10] != 22 && actor.state[10] != 23 && actor.state[10] != 24 && actor.state[10] != 25 && actor.state[10] != 34 && actor.state[10] != 65 && actor.state[10] != 66 && actor.state[10] != 13 && actor.state[10] != 44 && actor.state[10] != 40 && actor.state[10] != 46 && actor.state[10] != 43 && actor.state[10] != 35 && actor.state[10] != 36 && actor.state[10] != 41 && actor.state[10] != 32 && actor.state[10] != 45) {
					actor.directionTo(array2, this.pos[0], this.pos[1]);
					actor.setAction(array2[4], array2[4], 8);
					if (modifiers[2] > 0 && game.random(100) < modifiers[2] && canBeStatused(actor)) {
						actor.modifiers[9] = game.statusDurations[2];
					}
					if (modifiers[3] > 0 && game.random(100) < modifiers[3] && canBeStatused(actor)) {
						actor.modifiers[11] = game.statusDurations[0];
					}
					if (modifiers[6] > 0 && game.random(100) < modifiers[6] && canBeStatused(actor)) {
						actor.modifiers[10] = game.statusDurations[0];
					}
					actor.state[42] = 0;
				}
				// On map 45 the hero takes a third of the damage.
				if (game.mapId == 45 && actor.state[13] == 1) {
					actor.hp[0] -= actor.pos[13] / 3;
				} else {
					actor.hp[0] -= actor.pos[13];
				}
				if (actor.hp[0] <= 0) {
					actor.hp[0] = 0;
					actor.state[42] = 0;
					actor.setAction(array2[4], array2[4], 8);
				}
				// Hitting an actor with state[13] above 1 opens the boss bar once with its hp,
				// level, tag, state[24] and the name from column 0. Later hits on the same tag
				// refresh the bar.
				if (actor.state[13] > 1) {
					if (!game.bossBarShown) {
						game.bossBarShown = true;
						game.player.bossBarTimer = 30;
						game.player.bossInfo[0] = actor.hp[1];
						game.player.bossInfo[1] = actor.hp[0];
						game.player.bossInfo[2] = actor.state[5];
						game.player.bossInfo[3] = actor.state[13];
						game.player.bossInfo[4] = actor.state[24];
						final String[] array3 = {""};
						TextUtil.readField(game.util.actorTable, actor.typeId, 0, 0, array3, false);
						game.player.bossName = array3[0];
					} else if (actor.state[13] == game.player.bossInfo[3]) {
						game.player.bossBarTimer = 30;
						game.player.bossInfo[1] = actor.hp[0];
					}
				}
				// Tagging the victim with this attacker's state[13] lets hitTracking skip it on
				// later frames.
				actor.state[41] = state[13];
				final short[] array4 = {actor.pos[13],
						(n5 > 10) ? (short)((short[])game.util.critFont.elementAt(1)).length
						: (short)((short[])game.util.hitFont.elementAt(1)).length, (short)n5};
				// The number's lifetime starts at the length of the font's second element, and the
				// hit effect counter becomes 6 for crits and 5 otherwise.
				actor.damageNumbers.addElement(array4);
				if (n5 > 10) {
					actor.state[43] = 6;
					actor.state[45] = 4;
				} else {
					actor.state[43] = 5;
					actor.state[45] = 0;
				}
			}
		}
	}

	// mode 0: frame speed, 1: attack box, 2: body box
	private int loadFrameData(final int anim, final int frame, final int mode) {
		// attackBox is cleared on every call, so a frame without an attack box leaves it all zero.
		attackBox[0] = attackBox[1] = attackBox[2] = attackBox[3] = 0;
		final int n4;
		// frameInfo packs the speed in bits 26..29, the attack hitbox id in bits 13..25 and the
		// body hitbox id in bits 0..12; -1 means no data and returns 0. Each hitbox int holds four
		// bytes stored with a +128 bias. For example, a stored 120 gives −8 and 136 gives +8. The
		// return is 1, 2 or 4 for the mode that loaded data, or 0.
		if ((n4 = game.util.frameInfo(frames[anim][frame])) != -1) {
			int n8 = 0;
			switch (mode) {
				case 0: {
					frameSpeed = (byte)(n4 >> 26 & 0xF);
					n8 = 1;
					break;
				}
				case 1: {
					final int c;
					if ((c = game.util.hitbox(n4 >> 13 & 0x1FFF)) != 0) {
						attackBox[0] = (byte)((byte)(c >>> 24) - 128);
						attackBox[1] = (byte)((byte)(c >> 16) - 128);
						attackBox[2] = (byte)((byte)(c >> 8) - 128);
						attackBox[3] = (byte)((byte)c - 128);
						n8 = 2;
					}
					break;
				}
				case 2: {
					final int c2;
					if ((c2 = game.util.hitbox(n4 & 0x1FFF)) != 0) {
						bodyBox[0] = (byte)((byte)(c2 >>> 24) - 128);
						bodyBox[1] = (byte)((byte)(c2 >> 16) - 128);
						bodyBox[2] = (byte)((byte)(c2 >> 8) - 128);
						bodyBox[3] = (byte)((byte)c2 - 128);
						n8 = 4;
					}
					break;
				}
				default: {
					break;
				}
			}
			return n8;
		}
		return 0;
	}

	/**
	 * Moves n pixels in direction n2 and updates the tile. When another actor occupies the
	 * destination nothing happens and no result is returned.
	 */
	final void moveTo(final int n, final int n2) {
		short[] a = game.stepFrom(pos[0], pos[1], n, n2);
		final short n3 = a[0];
		final short n4 = a[1];
		final Actor actor;
		if ((actor = game.actorAt(n3, n4, this, true, null, 3)) == null) {
			pos[0] = n3;
			pos[1] = n4;
			a = game.convertPosition(pos[0], pos[1], null, true);
			state[0] = (byte)a[0];
			state[1] = (byte)a[1];
		}
	}

	/**
	 * Called when the pos[2] countdown ends. Hit points and pos[4] are refilled, path, effects and
	 * numbers cleared, status timers zeroed, base frame delays restored, and the actor returns to
	 * idle.
	 */
	void reset() {
		hp[0] = hp[1];
		pos[4] = pos[6];
		tracked = false;
		path.removeAllElements();
		effects.removeAllElements();
		damageNumbers.removeAllElements();
		for (int i = 0; i < 6; i++) {
			modifiers[i + 8] = 0;
		}
		state[43] = 0;
		state[21] = state[31];
		state[22] = state[32];
		setAction(state[9], state[11], 0);
		game.dirty |= 2;
	}

	/**
	 * Picks one attack per wake-up using Manhattan tile distance to the player and a
	 * game.random(10) roll. Closer than 5: a roll below 7 is a melee attack with a dodge side, 8
	 * or 9 is action 78, and otherwise it summons while fewer than two minions exist. 6 or 7:
	 * below 5 a projectile, below 7 action 78, else a summon. Exactly 5 or farther: below 7 a
	 * projectile, else a summon.
	 */
	protected final void chooseAttack() {
		final int b5 = game.random(10);
		if (awake == 1 && decided == 0) {
			decided = 1;
			final int abs = Math.abs(Math.abs(state[0] - game.player.state[0]) + Math.abs(state[1] - game.player.state[1]));
			if (abs < 5) {
				if (b5 < 7) {
					// When the x tiles differ the side animation 2 is used, otherwise 3.
					if (Math.abs(state[0] - game.player.state[0]) > 0) {
						dodgeSide = 1;
					} else {
						dodgeSide = 2;
					}
					setAction(state[9], state[11], 3);
					return;
				}
				if (b5 == 8 || b5 == 9) {
					setAction(state[9], state[11], 78);
					return;
				}
				if (minionCount < 2) {
					setAction(state[9], state[11], 43);
					return;
				}
			} else if (abs > 5 && abs < 8) {
				if (b5 < 5) {
					setAction(state[9], state[11], 32);
					return;
				}
				if (b5 < 7) {
					setAction(state[9], state[11], 78);
					return;
				}
				if (minionCount < 2) {
					setAction(state[9], state[11], 43);
					return;
				}
			} else {
				if (b5 < 7) {
					setAction(state[9], state[11], 32);
					return;
				}
				if (minionCount < 2) {
					setAction(state[9], state[11], 43);
				}
			}
		}
	}

	/**
	 * For a line from (n, n2) to (n3, n4), it returns the point whose main-axis coordinate is the
	 * base (n5 or n6) plus n7, with n7 forced to −8 when the line runs in the negative direction.
	 * The other coordinate is interpolated on the line. For example, (0,0) to (10,5) with n5 20
	 * and n7 8 gives x 28, y = (900 + 500) / 100 = 14.
	 */
	public static short[] lineEndpoint(final int n, final int n2, final int n3, final int n4, final int n5, final int n6, int n7) {
		int n8;
		int n9;
		if (Math.abs(n4 - n2) < Math.abs(n3 - n)) {
			if (n3 < n) {
				n7 = -8;
			}
			n8 = n5 + n7;
			if (n2 != n4) {
				// The ×100 and /100 are integer steps, so the result rounds toward zero; a line
				// with no change on the minor axis keeps n2 (or n) directly.
				n9 = (100 * (n8 - n3) * (n2 - n4) / (n - n3) + n4 * 100) / 100;
			} else {
				n9 = n2;
			}
		} else {
			if (n4 < n2) {
				n7 = -8;
			}
			n9 = n6 + n7;
			if (n != n3) {
				n8 = 100 * (n9 - n4) * (n - n3) / (n2 - n4) / 100 + n3;
			} else {
				n8 = n;
			}
		}
		return new short[]{(short) n8, (short) n9};
	}

	/**
	 * Kinds 8, 9, 10, 18, 48 and 50 are never knocked back, pushed or given status timers by hits
	 * and pushes.
	 */
	private static boolean canBeStatused(final Actor actor) {
		return (actor.flags >> 4 & 0x3F) != 10 && (actor.flags >> 4 & 0x3F) != 8 && (actor.flags >> 4 & 0x3F) != 9 && (actor.flags >> 4 & 0x3F) != 48 && (actor.flags >> 4 & 0x3F) != 50 && (actor.flags >> 4 & 0x3F) != 18;
	}

}
