/*
 * Interprets packed 32-bit script words and runs monster AI for one GameCanvas. runScript selects
 * the words whose event and orientation nibbles match, then acts on each word's opcode. Condition
 * opcodes call runScript again on the same array with event type 9, 10 or 11, so a script holds
 * its own branch blocks. Blocking steps such as camera pans and waits advance the game one frame
 * at a time through endTurn. onEvent steers each monster through its state byte array: state[29]
 * is the behaviour mode, state[27]/state[28] the target tile, and the effects queue holds skill
 * steps that applyNextStep consumes one per call.
 */
package jdev;

import java.util.Vector;

/**
 * Runs packed-int event scripts and drives monster AI for one GameCanvas. Each script word packs
 * fields by bit position: bits 28-31 event type, bits 24-27 orientation filter (0 matches any),
 * bits 20-23 opcode, the low 20 bits operands.
 */
public final class ScriptRunner {

    /**
     * Copied from game.util once, in the constructor. If the canvas later replaces its util, this
     * field still points at the old object.
     */
    private TextUtil util;
    private GameCanvas game;
    /**
     * Becomes true the first time the chest hint is shown while purchased[4] is 0, and nothing
     * here clears it. The hint therefore appears at most once for each ScriptRunner instance.
     */
    private boolean chestHintShown = false;

    /**
     * game.util must already be set when this runs, because it is copied here only once.
     */
    public ScriptRunner(GameCanvas game) {
        this.game = game;
        this.util = this.game.util;
    }

    /**
     * Returns true when a matching word of event type 4 ran, or when opcode 1 loads a level, which
     * returns at once; otherwise it returns false. Every word is checked in array order, so one
     * call can fire several words. Branch opcodes call this method again with event types 9, 10 or
     * 11 on the same array, and the results of those nested calls are discarded.
     */
    final boolean runScript(int[] scriptData, int eventType, int orientation, int targetId, String[] messages, Actor sourceActor) {
        boolean updated;
        // A null script makes the whole call do nothing and return false. So does orientation 7.
        if (scriptData == null || orientation == 7) {
            return false;
        }
        updated = false;
        for (int i = 0; i < scriptData.length; i++) {
            // A word matches when its top nibble equals eventType and its orientation nibble is 0
            // (any) or equals orientation. Example: 0x41200005 has event 4, orientation 1, opcode
            // 2 and operand 5, so it fires only for runScript(..., 4, 1, ...). With an orientation
            // nibble of 0 it would fire for every orientation except 7. The & 15 masks remove the
            // sign bits that >> copies in when bit 31 is set.
            if (((scriptData[i] >> 28) & 15) == eventType && (((scriptData[i] >> 24) & 15) == 0 || ((scriptData[i] >> 24) & 15) == orientation)) {
                int token;
                // Before its opcode runs, a matching event-4 word puts the player in a fixed pose:
                // action 12 when SkillManager.toggled is set, otherwise action 0. This is skipped
                // while the player walks a path or has state[10] equal to 2. The word then begins
                // an event and marks the call as updated, and this repeats for every matching
                // word, not just the first.
                if (eventType == 4) {
                    if (game.player.path.size() == 0 && game.player.state[10] != 2) {
//游戏内事件处理
                        boolean runHandlers = SkillManager.toggled;

                        if (runHandlers) {
                            game.player.setAction(game.player.state[9], game.player.state[11], 12);
                        } else {
                            game.player.setAction(game.player.state[9], game.player.state[11], 0);
                        }
                    }
                    util.beginEvent();
                    updated = true;
                }
                // The opcode comes from bits 20-23. Every case ends with continue, which moves on
                // to the next word; only opcode 1 returns.
                switch ((scriptData[i] >> 20) & 15) {
                    case 0: {
                        // Opcode 0 shows text. Bits 14-19 index messages (0-63) and bits 10-13
                        // give the display mode. The message is split on newlines, and each line
                        // is handled on its own.
                        int stringIndex = (scriptData[i] >> 14) & 63;
                        String[] lines = TextUtil.split(messages[stringIndex], '\n');
                        // Modes 1, 2 and 6 parse the line markers below and pass their own number
                        // to show. Mode 3 shows every line as dialog mode 4 and mode 4 as dialog
                        // mode 7, both without a portrait. Any other mode shows nothing but still
                        // reaches flush.
                        int messageMode = (scriptData[i] >> 10) & 15;
                        switch (messageMode) {
                            case 1:
                            case 2:
                            case 6:
                                for (int lineIndex = 0; lineIndex < lines.length; lineIndex++) {
                                    // When skipMessages is set, a mode-1 message stops before its
                                    // first line. The flag is cleared after every mode 1, 2 or 6
                                    // message, whether or not anything was skipped.
                                    if (game.skipMessages && messageMode == 1) {
                                        break;
                                    }
                                    short[] portrait = null;
                                    // Each line here needs at least one character, because
                                    // charAt(0) is read before any length check.
                                    char marker = lines[lineIndex].charAt(0);
                                    // Only lines that begin with '@' or '^' are parsed and passed
                                    // to show; a line with neither marker is skipped entirely in
                                    // these modes. Only '@' carries a speaker id and a portrait.
                                    // Example: "@031Name:Hi" gives speaker 3 and portrait index 1,
                                    // and the ':' split below leaves speakerName "Name" and the
                                    // text "Hi".
                                    if (marker == '@' || marker == '^') {
                                        lines[lineIndex] = lines[lineIndex].substring(1);
                                        if (marker == '@') {
                                            // portrait id = first 2 chars of line
                                            int portraitId = Integer.parseInt(lines[lineIndex].substring(0, 2));
                                            lines[lineIndex] = lines[lineIndex].substring(2);
                                            // portrait index = next char
                                            int portraitIndex = Integer.parseInt(lines[lineIndex].substring(0, 1));
                                            MessageDispatcher.getDialog(game).speaker = (byte) portraitId;
                                            lines[lineIndex] = lines[lineIndex].substring(1);
                                            // portraitIndex counts from 1. A value of 0 leaves
                                            // portrait null, though the speaker byte has already
                                            // been set.
                                            if (portraitIndex > 0) {
                                                int tableIndex = 0;
                                                // Searches effectIds[1] for the first sprite whose
                                                // bits 4-9 equal 51; when none match, entry 0 is
                                                // used.
                                                for (int j = 0; j < game.effectIds[1].length; j++) {
                                                    short tileId2 = game.effectIds[1][j];
                                                    // spriteAttrs is indexed with the sprite ids stored
                                                    // in effectIds[1], so every id there must be a valid
                                                    // spriteAttrs index.
                                                    int tileData = util.spriteAttrs[tileId2];
                                                    if (((tileData >> 4) & 63) == 51) {
                                                        tableIndex = j;
                                                        break;
                                                    }
                                                }
                                                // The chosen sprite's animation list is indexed with
                                                // portraitIndex - 1, so index 2 takes that sprite's
                                                // second animation.
                                                portrait = util.animations[game.effectIds[1][tableIndex]][portraitIndex - 1];
                                            }
                                        }
                                        // A '$' after the portrait fields pans the camera before
                                        // the line is shown. The id is read as two digits when
                                        // they parse, otherwise as one. For example, "$12Name:.."
                                        // gives 12, while "$3Name:.." fails on "3N" and falls back
                                        // to 3. A one-digit id followed directly by another digit
                                        // is read as a two-digit id.
                                        if (lines[lineIndex].charAt(0) == '$') {
                                            lines[lineIndex] = lines[lineIndex].substring(1);
                                            byte orientation2;
                                            String substring = lines[lineIndex].substring(0, 2);
                                            try {
                                                orientation2 = (byte) Integer.parseInt(substring);
                                                lines[lineIndex] = lines[lineIndex].substring(2);
                                            } catch (Exception unused) {
                                                orientation2 = (byte) Integer.parseInt(lines[lineIndex].substring(0, 1));
                                                lines[lineIndex] = lines[lineIndex].substring(1);
                                            }
                                            // Id 1 pans from the current camera target to the
                                            // player. Id 0 does not pan. Any other id pans to the
                                            // first unit whose state[13] equals it, and if no unit
                                            // matches there is no pan. All pans run at speed 8 and
                                            // block until animateMove finishes.
                                            if (orientation2 != 1) {
                                                for (int k = 0; k < game.units.size(); k++) {
                                                    Actor actor = (Actor) game.units.elementAt(k);
                                                    if (orientation2 != 0 && actor.state[13] == orientation2) {
                                                        animateMove(game.targetX, game.targetY, actor.pos[0], actor.pos[1], 8);
                                                        break;
                                                    }
                                                }
                                            } else {
                                                animateMove(game.targetX, game.targetY, game.player.pos[0], game.player.pos[1], 8);
                                            }

                                        }
                                        // The text before the first ':' becomes speakerName and is
                                        // cut from the line. A line without ':' keeps whatever
                                        // speakerName was set before.
                                        for (int charIndex = 0; charIndex < lines[lineIndex].length(); charIndex++) {
                                            if (lines[lineIndex].charAt(charIndex) == ':') {
                                                MessageDispatcher.getDialog(game).speakerName = lines[lineIndex].substring(0, charIndex);
                                                lines[lineIndex] = lines[lineIndex].substring(charIndex + 1);
                                                break;
                                            }
                                        }
                                        // textPending is raised for every line that reaches show,
                                        // before show is called.
                                        game.textPending = true;
                                        MessageDispatcher.getDialog(game).show(lines[lineIndex], portrait, messageMode);
                                    }
                                }
                                game.skipMessages = false;
                                break;
                            // Modes 3 and 4 do not parse markers or ':' names, so any '@', '^',
                            // '$' or name text is shown as written.
                            case 3:
                                for (int lineIndex = 0; lineIndex < lines.length; lineIndex++) {
                                    MessageDispatcher.getDialog(game).show(lines[lineIndex], null, 4);
                                }
                                break;
                            case 4:
                                for (int lineIndex = 0; lineIndex < lines.length; lineIndex++) {
                                    MessageDispatcher.getDialog(game).show(lines[lineIndex], null, 7);
                                }
                                break;
                        }
                        // flush runs once per opcode-0 word, after all of that word's show calls,
                        // whatever the mode.
                        MessageDispatcher.getDialog(game).flush();
                        continue;
                    }
                    // Opcode 1 loads a level: the map from bits 14-19, tile x from bits 8-13, tile
                    // y from bits 2-7 and the area from bits 0-1. It returns true right away, so
                    // words after it in the array are not run in this call.
                    case 1: {
//移动角色
                        loadLevel(((scriptData[i] >> 14) & 63), (scriptData[i] >> 8) & 63, (scriptData[i] >> 2) & 63, scriptData[i] & 3);
                        return true;
                    }
                    case 2: {
//场景管理
                        token = scriptData[i] & 1048575;
                        // Opcode 2 uses the low 20 bits as a token. With a source actor, it only
                        // sets that actor's pos[2]. Without one, the scene change kind is 5 when
                        // this array is the same object as game.scripts[0], and 4 for any other
                        // script. The arrays are compared by reference, not by content.
                        if (sourceActor != null) {
                            sourceActor.pos[2] = (short) token;
                        } else if (scriptData == game.scripts[0]) {
                            game.changeScene(5, token, true);
                        } else {
                            game.changeScene(4, token, true);
                        }
                        continue;

                    }
                    case 3: {
                        // Opcode 3 passes three fields to scriptOffset: bits 12-19 (0-255), bits
                        // 4-11 (0-255) and bits 0-3 (0-15), with true as the last argument.
                        int actorID = ((scriptData[i] >> 12) & 255);
                        int targetLevel = ((scriptData[i] >> 4) & 255);
                        int targetID = (scriptData[i] & 15);
                        game.scriptOffset(actorID, targetLevel, targetID, true);
                        continue;

                    }
                    case 4: {
//特殊功能
                        int condition = (scriptData[i] >> 17) & 7;
                        // The sub-command comes from bits 17-19 (0-7), and each case reads its own
                        // operands below bit 17. Every sub-command continues to the next word.
                        switch (condition) {
                            case 0: {
                                // Sub-command 0 fills the source actor's buffer from message bits
                                // 12-16, one parsed integer per line, each cut down to a byte. For
                                // example, "3\n5\n8\n5" gives {3,5,8,5}. Setting state[29] to 1
                                // puts the actor in the mode where onEvent reads buffer as x,y
                                // waypoint pairs, so an odd last line is never used as a waypoint.
                                // A null source actor or a non-numeric line throws here.
                                int opcode = (scriptData[i] >> 12) & 31;
                                String[] lines = TextUtil.split(messages[opcode], '\n');
                                sourceActor.buffer = new byte[lines.length];
                                for (int j = 0; j < sourceActor.buffer.length; j++) {
                                    sourceActor.buffer[j] = (byte) Integer.parseInt(lines[j]);
                                }
                                sourceActor.state[29] = 1;
                                continue;

                            }
                            case 1: {
                                // Sub-command 1 calls changeScene(0, 16), then stores bits 6-11 as
                                // mapId and bits 12-16 as difficulty. It also empties and trims
                                // the message list and sets util.mode to 4.
                                int id = (scriptData[i] >> 12) & 31;
                                int tableId = (scriptData[i] >> 6) & 63;
                                game.changeScene(0, 16, true);
                                game.mapId = (byte) tableId;
                                game.difficulty = (byte) id;
                                game.messages.removeAllElements();
                                game.messages.trimToSize();
                                util.mode = 4;
                                continue;

                            }
                            case 2: {
                                // Sub-command 2 sets util.quiet when its operand is 1 and clears
                                // it for any other value.
                                int flag = (scriptData[i] >> 12) & 31;
                                if (flag == 1) {
                                    util.quiet = true;
                                    continue;
                                } else {
                                    util.quiet = false;
                                    continue;
                                }
                            }
                            case 3: {
                                // Sub-command 3 runs this array's event-9 words when purchased[4]
                                // is 1. When purchased[4] is 0, it shows the fixed hint text, but
                                // only the first time. Any other value of purchased[4] does
                                // neither.
                                if (util.purchased[4] == 1) {
                                    runScript(scriptData, 9, orientation, targetId, messages, sourceActor);
                                }
                                if (!this.chestHintShown && util.purchased[4] == 0) {
                                    MessageDispatcher.getDialog(game).show("Mời đến bí tịch Mua bảo rương giải khóa", null, 2);
                                    this.chestHintShown = true;
                                }
                                continue;
                            }
                            case 4: {
                                int opcode = (scriptData[i] >> 12) & 31;
                                // Sub-command 4 branches on bits 12-16. Value 0 shows a fixed
                                // text, but only when player.state[5] is 99. Value 1 always runs
                                // the event-9 words. Values 6 to 9 each set one unlock flag, then
                                // change the scene to (0, 14) and reset messages and mode. Value
                                // 10 sets stage to 1, and any other value does nothing.
                                if (opcode == 0) {
                                    if (game.player.state[5] == 99) {
                                        MessageDispatcher.getDialog(game).show("Level cao nhất rồi", null, 2);
                                    }

                                } else if (opcode == 1) {
                                    runScript(scriptData, 9, orientation, targetId, messages, sourceActor);
                                } else if (opcode == 6) {
                                    game.player.unlockedA = true;
                                    game.changeScene(0, 14, true);
                                    game.messages.removeAllElements();
                                    game.messages.trimToSize();
                                    util.mode = 4;
                                } else if (opcode == 7) {
                                    game.player.unlockedB = true;
                                    game.changeScene(0, 14, true);
                                    game.messages.removeAllElements();
                                    game.messages.trimToSize();
                                    util.mode = 4;
                                } else if (opcode == 8) {
                                    game.player.unlockedC = true;
                                    game.changeScene(0, 14, true);
                                    game.messages.removeAllElements();
                                    game.messages.trimToSize();
                                    util.mode = 4;
                                } else if (opcode == 9) {
                                    game.player.unlockedD = true;
                                    game.changeScene(0, 14, true);
                                    game.messages.removeAllElements();
                                    game.messages.trimToSize();
                                    util.mode = 4;
                                } else if (opcode == 10) {
                                    game.player.stage = 1;
                                }
                                continue;
                            }
                            case 5: {
                                short[] coord;
                                coord = new short[2];
                                // Sub-command 5 reads a target tile: x from bits 6-11 and y from
                                // bits 0-5.
                                int tileX = (scriptData[i] >> 6) & 63;
                                int tileY = scriptData[i] & 63;
                                // Converts tile coordinates to pixel coordinates, then pans at
                                // speed 16 with busy set, so monster updates during the
                                // pan only stop or halt.
                                game.tileToPixel(tileX, tileY, coord);
                                // busy is held only for the duration of the pan. animateMove
                                // returns only after the pan ends, so busy is cleared as soon as
                                // the camera arrives.
                                game.busy = true;
                                animateMove(game.targetX, game.targetY, coord[0], coord[1], 16);
                                game.busy = false;
                                continue;
                            }
                            case 6: {
                                int mode;
                                int steps;
                                // Sub-command 6 reads a mode from bits 12-16 and a step count from
                                // bits 6-11. Mode 2 runs steps * 10 blocking frames; for example,
                                // steps 3 gives 30 endTurn calls, each with a 50 ms pause. Mode 1
                                // turns the camera on and, when steps is nonzero, waits until its
                                // counter reaches 40 or it reports done. Every other mode turns
                                // the camera off and, when steps is nonzero, waits until the
                                // counter falls back to 0.
                                mode = (scriptData[i] >> 12) & 31;
                                steps = (scriptData[i] >> 6) & 63;
                                if (mode == 2) {
                                    int k = 0;
                                    while (k < steps * 10) {
                                        endTurn(true, true);
                                        k++;
                                    }
                                } else if (mode == 1) {
                                    // Mode 1 also copies state[31] into player state[21] and marks
                                    // the player as sneaking. The camera counter then starts from
                                    // 0.
                                    game.player.state[21] = game.player.state[31];
                                    game.player.sneaking = true;
                                    game.camera.active = true;
                                    game.camera.counter = 0;
                                    game.camera.done = false;
                                    if (steps != 0) {
                                        // Both wait loops depend on endTurn advancing the camera;
                                        // if it never changes the counter, they do not end.
                                        while (game.camera.counter < 40 && !game.camera.done) {
                                            endTurn(true, true);
                                        }
                                    }
                                } else {
                                    game.player.sneaking = false;
                                    game.camera.active = false;
                                    if (steps != 0) {
                                        while (game.camera.counter > 0) {
                                            endTurn(true, true);
                                        }
                                    }
                                }
                                continue;

                            }
                            case 7: {
                                // Sub-command 7 refills hp[0] from hp[1] and pos[4] from pos[6],
                                // and sets state[48] to 5, before the prompt is shown. So the
                                // refill happens whether or not the player confirms. On confirm, a
                                // new DelayActionHandler runs synchronously with util.mode at 4,
                                // and the field is cleared afterwards.
                                game.player.hp[0] = game.player.hp[1];
                                game.player.pos[4] = game.player.pos[6];
                                game.player.state[48] = 5;
                                if (MessageDispatcher.getDialog(game).confirm(util.getString(4, 9), 0)) {
                                    util.mode = 4;
                                    util.delayedAction = new DelayActionHandler(game);
                                    util.delayedAction.run(true);
                                    util.delayedAction = null;
                                }
                                continue;
                            }
                            default:
                                continue;
                        }
                    }
                    case 5: {
                        // set the source actor's id, stats and facing
                        if (sourceActor != null) {
                            // Operands: state[13] id bits 14-19, level bits 8-13, actor type bits 2-7, facing
                            // bits 0-1. Does nothing when there is no source actor.
                            int temp4 = (scriptData[i] >> 14) & 63;
                            int temp5 = (scriptData[i] >> 8) & 63;
                            int temp6 = (scriptData[i] >> 2) & 63;
                            int direction = scriptData[i] & 3;
                            // state[13] is the id that opcode 0's '$' marker looks for when it
                            // picks a unit to pan to.
                            sourceActor.state[13] = (byte) temp4;
                            sourceActor.loadStats(temp5, temp6, false);
                            sourceActor.setAction(direction, direction, 0);
                        }
                        continue;
                    }
                    case 6: {
                        int itemId;
                        int amount;
                        int itemType;
                        // Opcode 6 gives or takes an item. The id is in bits 12-19, the amount in
                        // bits 3-11 stored with a bias of 255, and the type in bits 0-2. A raw 260
                        // gives +5 and a raw 250 gives -5, so amounts run from -255 to 256. For
                        // type 4 the id is replaced by amount * 10, so amount 3 gives id 30.
                        itemId = (scriptData[i] >> 12) & 255;
                        amount = ((scriptData[i] >> 3) & 511) - 255;
                        itemType = scriptData[i] & 7;
                        if (itemType == 4) {
                            itemId = amount * 10;
                        }
                        // When changeItem refuses, a five-short spawn record {id, x, y, type,
                        // amount} is queued in pendingSpawns instead. Its position is the pixel
                        // position of the tile one directions[0] step away from the player's tile.
                        if (!game.player.changeItem(itemId, itemType, amount, true)) {
                            // could not be given directly: drop it next to the player
                            short[] parameters = new short[5];
                            short[] coord = new short[2];
                            parameters[0] = (short) itemId;
                            parameters[3] = (short) itemType;
                            parameters[4] = (short) amount;
                            game.tileToPixel(game.player.state[0] + game.skillManager.directions[0][0], game.player.state[1] + game.skillManager.directions[0][1], coord);
                            parameters[1] = coord[0];
                            parameters[2] = coord[1];
                            game.skillManager.pendingSpawns.addElement(parameters);
                        }
                        continue;
                    }
                    case 7: {
                        // Opcode 7 adds a signed amount: the low 14 bits minus a bias of 8000. So
                        // a raw 8100 gives +100 and a raw 7900 gives -100, for a range of -8000 to
                        // 8383. Target 0 receives experience and target 1 receives gold; other
                        // targets do nothing.
                        int id1 = (scriptData[i] >> 14) & 63;
                        int offset = (scriptData[i] & 16383) - 8000;
                        if (id1 == 0) {
                            game.player.addExperience(offset, false);
                        } else if (id1 == 1) {
                            game.player.gold += offset;
                        }
                        continue;
                    }
                    case 8: {
                        // Opcode 8 writes a cell: the row from bits 12-19, the value from bits
                        // 8-11 and the index from bits 0-7. changeScene(2, 0, false) is called
                        // first to get the current layer. A value of 0 writes nothing, but on the
                        // current layer it still sets state[7] to -1 for units whose state[8]
                        // equals the index. A null row skips both steps.
                        int layer = game.changeScene(2, 0, false);
                        int cellRow = (scriptData[i] >> 12) & 255;
                        int cellIndex = scriptData[i] & 255;
                        int cellValue = (scriptData[i] >> 8) & 15;
                        if (game.cells[cellRow] != null) {
                            if (cellValue > 0) {
                                game.cells[cellRow][cellIndex] = (byte) cellValue;
                            }
                            if (cellRow == layer) {
                                for (int actorIndex = 0; actorIndex < game.units.size(); actorIndex++) {
                                    Actor actor3 = (Actor) game.units.elementAt(actorIndex);
                                    if (actor3.state[8] == cellIndex) {
                                        actor3.state[7] = -1;
                                    }
                                }
                                continue;
                            } else {
                                continue;
                            }
                        } else {
                            continue;
                        }
                    }
                    case 9: {
//记录数据
                        int actorId = (scriptData[i] >> 15) & 31;
                        // Opcode 9 passes bits 15-19, 12-14, 6-11 and 0-5 to executeAction. The
                        // last two are cast to byte, which loses nothing because each is at most
                        // 63.
                        int index = (scriptData[i] >> 12) & 7;
                        int valueD = (scriptData[i] >> 6) & 63;
                        int valueE = scriptData[i] & 63;
                        game.skillManager.executeAction(actorId, index, (byte) valueD, (byte) valueE);
                        continue;
                    }
                    case 10: {
//主逻辑判断
                        int command = (scriptData[i] >> 16) & 15;
                        // Opcode 10 tests a condition: the command from bits 16-19, the slot from
                        // bits 11-15, the expected value from bits 3-10 and the kind from bits
                        // 0-2. A true test runs this array's event-9 words and a false one runs
                        // its event-10 words. Command 2 compares slots[slot][0] with expected, and
                        // command 4 checks items or a counter. Any other command is passed to
                        // skillManager.updateStatus and does not branch.
                        int slot = (scriptData[i] >> 11) & 31;
                        int expected = (scriptData[i] >> 3) & 255;
                        int kind = scriptData[i] & 7;
                        switch (command) {
                            case 2: {
                                if (expected == 1) {
                                    // An expected value of 1 also accepts a stored 2, so
                                    // slots[slot][0] = 2 passes a test for 1. A test for 2 needs
                                    // exactly 2.
                                    if (game.slots[slot][0] == expected || game.slots[slot][0] == 2) {
                                        // Goes through game.scriptRunner instead of this; it is the same
                                        // as the other branches only when game.scriptRunner is this
                                        // instance.
                                        game.scriptRunner.runScript(scriptData, 9, orientation, targetId, messages, sourceActor);
                                        continue;
                                    } else {
                                        runScript(scriptData, 10, orientation, targetId, messages, sourceActor);
                                        continue;
                                    }
                                } else if (game.slots[slot][0] == expected) {
                                    game.scriptRunner.runScript(scriptData, 9, orientation, targetId, messages, sourceActor);
                                    continue;
                                } else {
                                    runScript(scriptData, 10, orientation, targetId, messages, sourceActor);
                                    continue;
                                }
                            }
                            case 4: {
                                // Command 4: when slots[slot][1] is 1 or 3, the player must hold
                                // items of this kind and id, with slots[slot][3] as the third
                                // hasItems argument. Otherwise slots[slot][4] must reach
                                // slots[slot][3], so a count of 4 of 5 fails and 5 of 5 passes.
                                if (game.slots[slot][1] == 1 || game.slots[slot][1] == 3) {
                                    if (game.player.hasItems(kind, expected, game.slots[slot][3])) {
                                        runScript(scriptData, 9, orientation, targetId, messages, sourceActor);
                                        continue;
                                    } else {
                                        runScript(scriptData, 10, orientation, targetId, messages, sourceActor);
                                        continue;
                                    }
                                } else {
                                    if (game.slots[slot][4] >= game.slots[slot][3]) {
                                        runScript(scriptData, 9, orientation, targetId, messages, sourceActor);
                                        continue;
                                    } else {
                                        runScript(scriptData, 10, orientation, targetId, messages, sourceActor);
                                        continue;
                                    }
                                }
                            }
                            default: {
                                game.skillManager.updateStatus(sourceActor, command, slot, expected, kind);
                                continue;
                            }
                        }
                    }
                    case 11: {
                        // Opcode 11 asks a yes/no question from messages bits 15-19, optionally
                        // gated on items: type in bits 12-14, id in bits 5-11, count in bits 0-4.
                        // If count is above 0 and the items are missing, event 10 runs without
                        // asking, because || stops before confirm is called. A count of 0 always
                        // asks. Yes runs event 9 and no runs event 10.
                        int textIndex = (scriptData[i] >> 15) & 31;
                        int checkClass1 = (scriptData[i] >> 12) & 7;
                        int checkClass2 = (scriptData[i] >> 5) & 127;
                        int checkClass3 = scriptData[i] & 31;
                        if ((checkClass3 > 0 && !game.player.hasItems(checkClass1, checkClass2, checkClass3))
                                || !MessageDispatcher.getDialog(game).confirm(messages[textIndex], 0)) {
                            runScript(scriptData, 10, orientation, targetId, messages, sourceActor);
                            continue;
                        }
                        runScript(scriptData, 9, orientation, targetId, messages, sourceActor);
                        continue;
                    }
                    case 12: {
                        // Opcode 12 offers a menu built from message bits 14-19, with an item id
                        // in bits 8-13 and a count in bits 0-7. When count is above 0, changeItem
                        // must succeed first or the word is skipped. A count of 0 skips the item
                        // step.
                        int textIndex = (scriptData[i] >> 14) & 63;
                        int itemId = (scriptData[i] >> 8) & 63;
                        int count = scriptData[i] & 255;
                        if (count > 0 && !game.player.changeItem(itemId, 0, count, true)) {
                            continue;
                        } else {
                            int index = 0;
                            String[] options = TextUtil.split(messages[textIndex], '\n');
                            // The message needs a question line and at least one answer line. A
                            // message with a single line shows nothing.
                            if (options.length <= 1) {
                                continue;
                            } else {
                                // first line is the question, the rest are the answers
                                String question = options[0];
                                String[] answers = new String[options.length - 1];
                                for (int k = 0; k < answers.length; k++) {
                                    answers[k] = options[k + 1];
                                }
                                index = MessageDispatcher.getDialog(game).choose(question, answers);
                                // A chosen answer runs this array again with event 11, orientation
                                // index + 2 and targetId index. So a branch word with orientation
                                // nibble 2 fires for the first answer, 3 for the second, and 0 for
                                // any answer. A negative result runs nothing.
                                if (index >= 0) {
                                    runScript(scriptData, 11, index + 2, index, messages, sourceActor);
                                    continue;
                                } else {
                                    continue;
                                }
                            }
                        }
                    }
                    case 13: {
                        // Opcode 13 passes bits 14-19, 12-13, 6-11 and 0-5 to handleCommand. The
                        // last two are cast to byte.
                        int id2 = (scriptData[i] >> 14) & 63;
                        int category = (scriptData[i] >> 12) & 3;
                        int index2 = (scriptData[i] >> 6) & 63;
                        int value = scriptData[i] & 63;
                        game.skillManager.handleCommand(id2, category, (byte) index2, (byte) value);
                        continue;
                    }
                    case 14: {
                        // Opcode 14 reads a type from bits 17-19 and a duration from bits 5-16
                        // (0-4095), and needs a source actor. Type 7 sets the source actor's
                        // state[7] to -1. Any other type turns the player toward the source actor,
                        // sets charges to game.random(type + 1) + 3 and pushSpeed to the duration,
                        // and starts action 2 in that direction. The case has no continue, so it
                        // falls into default, which continues.
                        int type = (scriptData[i] >> 17) & 7;
                        int duration = (scriptData[i] >> 5) & 4095;
                        if (type == 7) {
                            sourceActor.state[7] = -1;
                        } else {
                            byte[] move = new byte[5];
                            game.player.directionTo(move, sourceActor.pos[0], sourceActor.pos[1]);
                            game.player.charges = (byte) ((game.random(type + 1)) + 3);
                            game.player.pushSpeed = (short) duration;
                            game.player.setAction(move[0], move[0], 2);
                        }
                    }
                    default:
                        continue;
                }
            }
        }
        return updated;
    }

    /**
     * When z is true, runs the map's first script with orientation from scriptOffset(-1, ...) and
     * scriptTexts[0] as texts, skipped when the map has no scripts. When z is false, runs the global
     * script with the scene value as both orientation and target.
     */
    public final void applyMove(int i, boolean z) {
        // changeScene(1, 0, false) is called on both paths, even when z is true and the map has no
        // scripts. On the map path its result is passed as targetId, while the orientation comes
        // from scriptOffset.
        int sceneValue = game.changeScene(1, 0, false);
        if (z) {
            if (game.scripts != null) {
                runScript(game.scripts[0], i, game.scriptOffset(-1, 0, 0, false), sceneValue, game.scriptTexts[0], null);
            }
        } else {
            runScript(util.globalScript, i, sceneValue, sceneValue, util.globalTexts, null);
        }
    }

    /**
     * Leaves the current map and enters another one. Event 3 of the current map script runs first,
     * then the units get updateUnits(3, 0); both happen before loadMap. After loading, the camera
     * target is set one tile ahead of (x, y) in the player's facing, state[9], and the camera
     * moves there. The render list is rebuilt with only the player, and dirty is set to 127.
     */
    final void loadLevel(int mapLevel, int x, int y, int areaId) {
        applyMove(3, true);
        game.updateUnits(3, 0);
        game.loading = true;
        game.loadMap(mapLevel, x, y, areaId, false);
        short[] pos = new short[2];
        // Example: tile (10, 4) with DIRS[state[9]] equal to (0, 1) puts the camera target at the
        // pixel position of tile (10, 5).
        game.tileToPixel(x + GameCanvas.DIRS[game.player.state[9]][0], y + GameCanvas.DIRS[game.player.state[9]][1], pos);
        game.targetX = pos[0];
        game.targetY = pos[1];
        game.moveCamera(game.targetX, game.targetY, false, false);
        game.actors.removeAllElements();
        game.refreshActor(game.player);
        game.dirty = 127;
    }

    /**
     * Advances one frame while a script blocks: updates the player, optionally refreshes the view,
     * rebuilds the render list, ticks timer 0 and sleeps 50 ms. runHandlers true keeps the camera
     * on targetX/targetY; otherwise the camera tracks the player unless animating.
     */
    final void endTurn(boolean runHandlers, boolean lightweight) {
        // The combo count, boss bar timer and boss bar flag are reset on every blocking frame.
        game.player.comboCount = 0;
        game.player.bossBarTimer = 0;
        game.bossBarShown = false;
        game.player.update(-1, 0);
        // When lightweight is true, unit and skill updates are skipped, so only the player updates
        // while a script waits. Every call to endTurn in this file passes true.
        if (!lightweight) {
            game.updateUnits(-1, 0);
            game.updateSkills();
        }
        if (runHandlers) {
            game.moveCamera(game.targetX, game.targetY, false, false);
        } else if (!game.animating) {
            game.camera.track(game.player);
        }
        // The render list is emptied and refilled every frame, with the player first and then the
        // units in units order.
        game.actors.removeAllElements();
        game.refreshActor(game.player);
        for (int actorIndex = 0; actorIndex < game.units.size(); actorIndex++) {
            game.refreshActor((Actor) game.units.elementAt(actorIndex));
        }
        // ticks[0] counts these frames. util.tick and the 50 ms sleep pace the loop, so 20 frames
        // take about one second plus update time.
        game.ticks[0]++;
        util.tick();
        TextUtil.pause(50);
    }

    /**
     * Pans targetX/targetY from one point to another in fixed steps. Each step draws one frame
     * through endTurn(true, true), which moves the camera to the new target.
     */
    private void animateMove(short fromX, short fromY, short toX, short toY, int speed) {
        // Each axis steps by speed toward the goal, or by 0 when it is already aligned. (toX -
        // fromX) / |toX - fromX| is just the sign, -1 or 1.
        int stepX = Math.abs(toX - fromX) > 0 ? ((toX - fromX) / Math.abs(toX - fromX)) * speed : 0;
        int stepY = Math.abs(toY - fromY) > 0 ? ((toY - fromY) / Math.abs(toY - fromY)) * speed : 0;
        int curX = fromX;
        int curY = fromY;
        // The loop runs until both axes reach the point; a gap shorter than one step is closed
        // in one go.
        while ((curX != toX && stepX != 0) || (curY != toY && stepY != 0)) {
            // Example: from (0, 0) to (20, -5) at speed 8 gives steps of 8 and -8. Frame 1 moves x
            // to 8 and snaps y to -5, since that gap of 5 is under 8. Frame 2 moves x to 16, and
            // frame 3 snaps x to 20 because the gap is now 4. That makes three frames in all.
            if (Math.abs(curX - toX) >= Math.abs(stepX)) {
                curX += stepX;
            } else {
                curX = toX;
            }
            if (Math.abs(curY - toY) >= Math.abs(stepY)) {
                curY += stepY;
            } else {
                curY = toY;
            }
            game.targetX = (short) curX;
            game.targetY = (short) curY;
            endTurn(true, true);
        }
        // One more tick and a 200 ms pause hold the final position before control returns. This
        // happens even when no step was needed.
        util.tick();
        TextUtil.pause(200);
    }

    /**
     * Runs one AI decision for a monster. Action 0 idles, action 9 clears decided and picks an
     * attack, and every other action goes through the mode logic. Triggers 0 and 7 allow roaming.
     * Trigger 1 combined with flags bits 0-1 stops the actor. Trigger 8 changes the skill roll.
     */
    public final void onEvent(Actor actor, int trigger, int flags, int action) {
        // Actors without frames, actions 47, 48 and 49, and actors whose state[7] is negative are
        // all ignored. Opcodes 8 and 14 and the mode-3 logic can set state[7] to -1, and onEvent
        // then skips that actor while it stays negative.
        if (actor.frames != null && action != 47 && action != 49 && action != 48 && actor.state[7] >= 0) {
            byte[] dir = new byte[5];
            switch (action) {
                case 0: {
                    actor.setAction(actor.state[9], actor.state[11], 0);
                    return;
                }
                case 9: {
                    actor.decided = 0;
                    actor.chooseAttack();
                    return;
                }
                default: {
                    // While a camera pan holds busy, monsters only stop if flags bit 0 is
                    // set, and do nothing else.
                    if (game.busy) {
                        if ((flags & 1) != 0) {
                            actor.state[27] = -1;
                            actor.state[28] = -1;
                            actor.path.removeAllElements();
                            actor.setAction(actor.state[9], actor.state[11], 0);
                            return;
                        }
                        return;
                    } else if (!actor.visible || actor.modifiers[9] > 0 || actor.modifiers[11] > 0) {
                        return;
                    } else {
                        // The tile Manhattan distance to the player. For example, actor tile (5,
                        // 3) and player tile (2, 7) give 3 + 4 = 7. state[20] is compared with
                        // this value below as the engage range.
                        int distance = Math.abs(Math.abs(actor.state[0] - game.player.state[0]) + Math.abs(actor.state[1] - game.player.state[1]));
                        // state[38] is the cooldown left by the last skill step; applyNextStep
                        // sets it from the step's second byte, and it drops by one per call. While
                        // it is positive, the mode switch is skipped. Action 9 then attacks.
                        // Otherwise the actor idles when game.random(10) is 6 or more, and moves
                        // only when within state[20] + 1 tiles.
                        if (actor.state[38] > 0) {
                            actor.state[38] = (byte) (actor.state[38] - 1);
                            if (action == 9) {
                                actor.chooseAttack();
                                return;
                            } else if (game.random(10) >= 6) {
                                actor.setAction(actor.state[11], actor.state[11], 0);
                                return;
                            } else {
                                if (distance < actor.state[20] + 1) {
                                    chooseMove(actor, distance, 0);
                                    return;
                                }
                                return;
                            }
                        }
                        // The state[29] mode: 0 roams around (state[2], state[3]), 1 follows
                        // buffer waypoints, 2 waits at the edge of the range, and 3 picks and uses
                        // skills. Any other value does nothing.
                        switch (actor.state[29]) {
                            case 0: {
                                // Engaging needs state[39] to be at least 2. With a range of 5,
                                // distance 4 switches straight to mode 3. Distance 5 switches to
                                // mode 2, loads state[4] from state[30] as a countdown and turns
                                // the actor toward the player. Distance 6 or more stays in this
                                // mode. Both switches drop any path and target.
                                if (distance < actor.state[20] && actor.state[39] >= 2) {
                                    actor.state[29] = 3;
                                    clearPath(actor);
                                    return;
                                } else if (distance < actor.state[20] + 1 && actor.state[39] >= 2) {
                                    actor.state[29] = 2;
                                    actor.state[4] = actor.state[30];
                                    actor.directionTo(dir, game.player.pos[0], game.player.pos[1]);
                                    actor.setAction(dir[4], dir[4], 4);
                                    clearPath(actor);
                                    return;
                                } else if (action == 9) {
                                    actor.chooseAttack();
                                    return;
                                } else if (actor.state[4] <= 0 && (trigger == 0 || trigger == 7)) {
                                    if (actor.state[23] != 3) {
                                        actor.state[21] = (byte) (actor.state[31] + 1);
                                        actor.state[22] = (byte) (actor.state[32] - 1);
                                    }
                                    actor.state[27] = (byte) (game.random(actor.state[20] << 1) + actor.state[2] - actor.state[20]);
                                    actor.state[28] = (byte) (game.random(actor.state[20] << 1) + actor.state[3] - actor.state[20]);
                                    // The target must lie inside the grid and not on its last row
                                    // or column. It is then reduced to one axis, keeping the
                                    // larger offset, so a target of (7, 5) from (4, 4) becomes (7,
                                    // 4). A pick outside the grid instead sets a wait of
                                    // game.random(5) + 5 in state[4] and idles.
                                    if (actor.state[27] >= 0 && actor.state[27] < game.grid[0].length - 1 && actor.state[28] >= 0 && actor.state[28] < game.grid.length - 1) {
                                        if (Math.abs(actor.state[27] - actor.state[0]) > Math.abs(actor.state[28] - actor.state[1])) {
                                            actor.state[28] = actor.state[1];
                                        } else {
                                            actor.state[27] = actor.state[0];
                                        }
                                        moveToward(actor, actor.state[27], actor.state[28]);
                                        return;
                                    }
                                    actor.state[4] = (byte) (game.random(5) + 5);
                                    actor.setAction(actor.state[9], actor.state[11], 0);
                                    return;
                                } else if (trigger == 0) {
                                    // On trigger 0 with no move, a chance roll turns the actor.
                                    // state[11] goes up by one, or on a second roll down by a net
                                    // one, with -1 wrapped to 3. The facing used is state[11] % 4.
                                    // For example, 0 becomes 1 or 3, and 3 becomes 4, which faces
                                    // 0. An actor with state[23] equal to 3 does not turn here.
                                    if (game.random(10) <= 2 && actor.state[23] != 3) {
                                        actor.state[11] = (byte) (actor.state[11] + 1);
                                        if (game.random(10) >= 5) {
                                            actor.state[11] = (byte) (actor.state[11] - 2);
                                            if (actor.state[11] == -1) {
                                                actor.state[11] = 3;
                                            }
                                        }
                                        actor.setAction(actor.state[11] % 4, actor.state[11] % 4, 7);
                                        return;
                                    }
                                    return;
                                } else if (trigger != 1 || (flags & 3) == 0) {
                                    return;
                                } else {
                                    actor.state[27] = -1;
                                    actor.state[28] = -1;
                                    actor.state[4] = (byte) (game.random(10) + 5);
                                    actor.setAction(actor.state[11], actor.state[11], 0);
                                    return;
                                }
                            }
                            case 1: {
                                if (distance < actor.state[20] && actor.state[39] >= 2) {
                                    actor.state[29] = 3;
                                    clearPath(actor);
                                    return;
                                } else if (distance < actor.state[20] + 1 && actor.state[39] >= 2) {
                                    actor.state[29] = 2;
                                    actor.state[4] = actor.state[30];
                                    actor.directionTo(dir, game.player.pos[0], game.player.pos[1]);
                                    actor.setAction(dir[4], dir[4], 4);
                                    clearPath(actor);
                                    return;
                                } else if (actor.state[4] <= 0 && (trigger == 0 || trigger == 7)) {
                                    // Mode 1 needs buffer to hold x,y byte pairs. The index is
                                    // drawn over buffer.length / 2 pairs, so {3,5,8,5} gives two
                                    // waypoints, (3,5) and (8,5). Without a buffer nothing
                                    // happens.
                                    if (actor.buffer != null) {
                                        // pick a patrol point, shared by actors of the same group
                                        actor.state[37] = (byte) game.random(actor.buffer.length / 2);
                                        // A nonzero state[36] groups actors: every unit with the
                                        // same state[36] gets the same waypoint index. Only this
                                        // actor starts pathing now.
                                        if (actor.state[36] != 0) {
                                            for (int actorIndex = 0; actorIndex < game.units.size(); actorIndex++) {
                                                Actor actor2 = (Actor) game.units.elementAt(actorIndex);
                                                if (actor2.state[36] == actor.state[36]) {
                                                    actor2.state[37] = actor.state[37];
                                                }
                                            }
                                        }
                                        // updateVisibility finds a path to the chosen waypoint and
                                        // starts the first step.
                                        updateVisibility(actor, actor.buffer[actor.state[37] << 1], actor.buffer[(actor.state[37] << 1) + 1]);
                                        return;
                                    }
                                    return;
                                } else if (trigger == 0) {
                                    if (game.random(10) <= 2 && actor.state[23] != 3) {
                                        actor.state[11] = (byte) (actor.state[11] + 1);
                                        if (game.random(10) >= 5) {
                                            actor.state[11] = (byte) (actor.state[11] - 2);
                                            if (actor.state[11] == -1) {
                                                actor.state[11] = 3;
                                            }
                                        }
                                        actor.setAction(actor.state[11] % 4, actor.state[11] % 4, 7);
                                        return;
                                    }
                                    return;
                                } else if (trigger != 1 || (flags & 3) == 0) {
                                    return;
                                } else {
                                    // Unlike the stop in mode 0, this one empties the path but
                                    // leaves the target tile as it is.
                                    actor.path.removeAllElements();
                                    actor.state[4] = (byte) (game.random(10) + 5);
                                    actor.setAction(actor.state[9], actor.state[11], 0);
                                    return;
                                }
                            }
                            case 2: {
                                // Mode 2 restores state[21]/state[22] from state[31]/state[32].
                                // Closer than the range switches to mode 3. At exactly the range,
                                // the state[4] countdown runs and switches to mode 3 once it drops
                                // below 0. Beyond the range, resetAction returns the actor to its
                                // resting mode.
                                actor.state[21] = actor.state[31];
                                actor.state[22] = actor.state[32];
                                if (distance < actor.state[20]) {
                                    actor.state[29] = 3;
                                    clearPath(actor);
                                    return;
                                } else if (distance < actor.state[20] + 1) {
                                    actor.state[4] = (byte) (actor.state[4] - 1);
                                    if (actor.state[4] < 0) {
                                        actor.state[29] = 3;
                                        clearPath(actor);
                                        return;
                                    }
                                    return;
                                } else {
                                    resetAction(actor);
                                    return;
                                }
                            }
                            case 3: {
                                // Mode 3 first starts the next queued skill step, if there is one.
                                // It then leaves combat through resetAction once the player is
                                // state[20] + 1 or more tiles away.
                                applyNextStep(actor);
                                if (distance >= actor.state[20] + 1) {
                                    resetAction(actor);
                                    return;
                                }
                                // Either of flags bits 0-1 clears state[40]. Otherwise a state[40]
                                // of 1 blocks a new skill pick below.
                                if ((flags & 3) != 0) {
                                    actor.state[40] = 0;
                                }
                                // A new skill is chosen only once the queue is empty. A null queue
                                // also stops here.
                                if (actor.effects == null || actor.effects.size() != 0) {
                                    return;
                                }
                                short[] playerBox = {(short) (game.player.pos[0] + game.player.bodyBox[0]), (short) (game.player.pos[1] + game.player.bodyBox[1]), (short) (game.player.pos[0] + game.player.bodyBox[2]), (short) (game.player.pos[1] + game.player.bodyBox[3])};
                                // One random draw serves all entries. entry[0] is the chance
                                // threshold compared with it, and entry[1] is the kind, which sets
                                // the distance window and a base bonus. The score is the bonus
                                // plus the entry's length; a higher score wins and ties keep the
                                // earlier entry. Example at distance 3: a kind-1 entry of length 5
                                // scores 6 and a kind-4 entry of length 3 scores 7, so the kind-4
                                // entry wins if both pass the chance test.
                                int random = game.random(10);
                                int bestScore = 0;
                                int bestIndex = -1;
                                // With state[40] at 1, the pick and the roll are both skipped and
                                // the actor just moves. With state[38] positive, the table is
                                // skipped, bestIndex stays -1 and the actor moves as well.
                                if (actor.state[40] != 1) {
                                    if (actor.state[38] <= 0) {
                                        // pick the highest scoring skill usable at this distance
                                        for (int entry = 0; entry < actor.extraTable.length; entry++) {
                                            // Kinds not listed in this switch are never picked.
                                            // Kind 34 has no distance or chance test, and kind 13
                                            // skips the chance test. Kinds 40, 44 and 46
                                            // additionally test minionCount, minionIds or totemId.
                                            switch (actor.extraTable[entry][1]) {
                                                case 1:
                                                    if (distance <= 3 && random <= actor.extraTable[entry][0]) {
                                                        int length = 0 + 1 + actor.extraTable[entry].length;
                                                        if (length > bestScore) {
                                                            bestIndex = entry;
                                                            bestScore = length;
                                                            break;
                                                        } else {
                                                            break;
                                                        }
                                                    }
                                                    break;
                                                case 2:
                                                    if (distance <= 3 && random <= actor.extraTable[entry][0]) {
                                                        int length2 = 0 + 2 + actor.extraTable[entry].length;
                                                        if (length2 > bestScore) {
                                                            bestIndex = entry;
                                                            bestScore = length2;
                                                            break;
                                                        } else {
                                                            break;
                                                        }
                                                    }
                                                    break;
                                                case 3:
                                                    if (distance <= 3 && random <= actor.extraTable[entry][0]) {
                                                        int length3 = 0 + 3 + actor.extraTable[entry].length;
                                                        if (length3 > bestScore) {
                                                            bestIndex = entry;
                                                            bestScore = length3;
                                                            break;
                                                        } else {
                                                            break;
                                                        }
                                                    }
                                                    break;
                                                case 4:
                                                    if (distance <= 4 && random <= actor.extraTable[entry][0]) {
                                                        int length4 = 0 + 4 + actor.extraTable[entry].length;
                                                        if (length4 > bestScore) {
                                                            bestIndex = entry;
                                                            bestScore = length4;
                                                            break;
                                                        } else {
                                                            break;
                                                        }
                                                    }
                                                    break;
                                                case 5:
                                                    if (distance <= 3 && random <= actor.extraTable[entry][0]) {
                                                        int length5 = 0 + 3 + actor.extraTable[entry].length;
                                                        if (length5 > bestScore) {
                                                            bestIndex = entry;
                                                            bestScore = length5;
                                                            break;
                                                        } else {
                                                            break;
                                                        }
                                                    }
                                                    break;
                                                case 6:
                                                    if (distance <= 4 && random <= actor.extraTable[entry][0]) {
                                                        int length6 = 0 + 4 + actor.extraTable[entry].length;
                                                        if (length6 > bestScore) {
                                                            bestIndex = entry;
                                                            bestScore = length6;
                                                            break;
                                                        } else {
                                                            break;
                                                        }
                                                    }
                                                    break;
                                                case 7:
                                                    if (distance <= 3 && random <= actor.extraTable[entry][0]) {
                                                        int length7 = 0 + 5 + actor.extraTable[entry].length;
                                                        if (length7 > bestScore) {
                                                            bestIndex = entry;
                                                            bestScore = length7;
                                                            break;
                                                        } else {
                                                            break;
                                                        }
                                                    }
                                                    break;
                                                case 8:
                                                    if (distance >= 3 && distance <= 6 && random <= actor.extraTable[entry][0]) {
                                                        int length8 = 0 + 2 + actor.extraTable[entry].length;
                                                        if (length8 > bestScore) {
                                                            bestIndex = entry;
                                                            bestScore = length8;
                                                            break;
                                                        } else {
                                                            break;
                                                        }
                                                    }
                                                    break;
                                                case 10:
                                                    if (distance <= 3 && random <= actor.extraTable[entry][0]) {
                                                        int length9 = 0 + 2 + actor.extraTable[entry].length;
                                                        if (length9 > bestScore) {
                                                            bestIndex = entry;
                                                            bestScore = length9;
                                                            break;
                                                        } else {
                                                            break;
                                                        }
                                                    }
                                                    break;
                                                case 13:
                                                    if (game.player.summonCount < 5 && distance > 8) {
                                                        int length10 = 0 + 7 + actor.extraTable[entry].length;
                                                        if (length10 > bestScore) {
                                                            bestIndex = entry;
                                                            bestScore = length10;
                                                            break;
                                                        } else {
                                                            break;
                                                        }
                                                    }
                                                    break;
                                                case 14:
                                                    if (distance <= 2 && random <= actor.extraTable[entry][0]) {
                                                        int length11 = 0 + 2 + actor.extraTable[entry].length;
                                                        if (length11 > bestScore) {
                                                            bestIndex = entry;
                                                            bestScore = length11;
                                                            break;
                                                        } else {
                                                            break;
                                                        }
                                                    }
                                                    break;
                                                case 26:
                                                    if (distance > 10 && random <= actor.extraTable[entry][0]) {
                                                        int length12 = 0 + 7 + actor.extraTable[entry].length;
                                                        if (length12 > bestScore) {
                                                            bestIndex = entry;
                                                            bestScore = length12;
                                                            break;
                                                        } else {
                                                            break;
                                                        }
                                                    }
                                                    break;
                                                case 32:
                                                    if (distance >= 8 && distance <= 10 && random <= actor.extraTable[entry][0]) {
                                                        int length13 = 0 + 10 + actor.extraTable[entry].length;
                                                        if (length13 > bestScore) {
                                                            bestIndex = entry;
                                                            bestScore = length13;
                                                            break;
                                                        } else {
                                                            break;
                                                        }
                                                    }
                                                    break;
                                                case 33:
                                                    if (distance > 3 && distance < 8 && random <= actor.extraTable[entry][0]) {
                                                        int length14 = 0 + 7 + actor.extraTable[entry].length;
                                                        if (length14 > bestScore) {
                                                            bestIndex = entry;
                                                            bestScore = length14;
                                                            break;
                                                        } else {
                                                            break;
                                                        }
                                                    }
                                                    break;
                                                case 34:
                                                    int length15 = 0 + 7 + actor.extraTable[entry].length;
                                                    if (length15 > bestScore) {
                                                        bestIndex = entry;
                                                        bestScore = length15;
                                                        break;
                                                    } else {
                                                        break;
                                                    }
                                                case 35:
                                                    if (distance <= 4 && random <= actor.extraTable[entry][0]) {
                                                        int length16 = 0 + 7 + actor.extraTable[entry].length;
                                                        if (length16 > bestScore) {
                                                            bestIndex = entry;
                                                            bestScore = length16;
                                                            break;
                                                        } else {
                                                            break;
                                                        }
                                                    }
                                                    break;
                                                case 36:
                                                    if (distance > 4 && distance <= 8 && random <= actor.extraTable[entry][0]) {
                                                        int length17 = 0 + 7 + actor.extraTable[entry].length;
                                                        if (length17 > bestScore) {
                                                            bestIndex = entry;
                                                            bestScore = length17;
                                                            break;
                                                        } else {
                                                            break;
                                                        }
                                                    }
                                                    break;
                                                case 38:
                                                    if (distance > 3 && distance <= 5 && random <= actor.extraTable[entry][0]) {
                                                        int length18 = 0 + 7 + actor.extraTable[entry].length;
                                                        if (length18 > bestScore) {
                                                            bestIndex = entry;
                                                            bestScore = length18;
                                                            break;
                                                        } else {
                                                            break;
                                                        }
                                                    }
                                                    break;
                                                case 39:
                                                    if (distance >= 3 && distance <= 6 && random <= actor.extraTable[entry][0]) {
                                                        int length19 = 0 + 2 + actor.extraTable[entry].length;
                                                        if (length19 > bestScore) {
                                                            bestIndex = entry;
                                                            bestScore = length19;
                                                            break;
                                                        } else {
                                                            break;
                                                        }
                                                    }
                                                    break;
                                                case 40:
                                                    if (random <= actor.extraTable[entry][0] && actor.minionCount <= 0) {
                                                        int length20 = 0 + 7 + actor.extraTable[entry].length;
                                                        if (length20 > bestScore) {
                                                            bestIndex = entry;
                                                            bestScore = length20;
                                                            break;
                                                        } else {
                                                            break;
                                                        }
                                                    }
                                                    break;
                                                case 41:
                                                    if (distance > 5 && distance < 10 && random <= actor.extraTable[entry][0]) {
                                                        int length21 = 0 + 7 + actor.extraTable[entry].length;
                                                        if (length21 > bestScore) {
                                                            bestIndex = entry;
                                                            bestScore = length21;
                                                            break;
                                                        } else {
                                                            break;
                                                        }
                                                    }
                                                    break;
                                                case 42:
                                                    if (distance > 5 && random <= actor.extraTable[entry][0]) {
                                                        int length22 = 0 + 7 + actor.extraTable[entry].length;
                                                        if (length22 > bestScore) {
                                                            bestIndex = entry;
                                                            bestScore = length22;
                                                            break;
                                                        } else {
                                                            break;
                                                        }
                                                    }
                                                    break;
                                                case 44:
                                                    // Kind 44 needs at least one of the first three
                                                    // minionIds to be 0. It then applies the usual
                                                    // chance test and requires a distance under 6.
                                                    if (actor.minionIds[0] == 0 || actor.minionIds[1] == 0 || actor.minionIds[2] == 0) {
                                                        if (random <= actor.extraTable[entry][0] && distance < 6) {
                                                            int length23 = 0 + 7 + actor.extraTable[entry].length;
                                                            if (length23 <= bestScore) {
                                                                break;
                                                            } else {
                                                                bestIndex = entry;
                                                                bestScore = length23;
                                                                break;
                                                            }
                                                        } else {
                                                            break;
                                                        }
                                                    } else {
                                                        break;
                                                    }
                                                case 45:
                                                    if (distance >= 5 && distance <= 9 && random <= actor.extraTable[entry][0]) {
                                                        int length24 = 0 + 10 + actor.extraTable[entry].length;
                                                        if (length24 > bestScore) {
                                                            bestIndex = entry;
                                                            bestScore = length24;
                                                            break;
                                                        } else {
                                                            break;
                                                        }
                                                    }
                                                    break;
                                                case 46:
                                                    if (random <= actor.extraTable[entry][0] && actor.totemId == 0) {
                                                        int length25 = 0 + 7 + actor.extraTable[entry].length;
                                                        if (length25 > bestScore) {
                                                            bestIndex = entry;
                                                            bestScore = length25;
                                                            break;
                                                        } else {
                                                            break;
                                                        }
                                                    }
                                                    break;
                                            }
                                        }
                                    }
                                    int threshold;
                                    // The skill is used when game.random(10) <= threshold, and the
                                    // threshold is 9 by default. When state[25] is 2, trigger 8
                                    // lowers it to 5 if state[26] is 1, to 7 beyond 2 tiles, and
                                    // to the distance itself otherwise. Other triggers lower it to
                                    // 8 beyond 1 tile and to 3 at 1 tile or less, unless state[26]
                                    // is 1. Trigger 8 also clears state[40].
                                    switch (trigger) {
                                        case 8:
                                            threshold = 9;
                                            actor.state[40] = 0;
                                            if (actor.state[25] == 2) {
                                                if (actor.state[26] == 1) {
                                                    threshold = 5;
                                                } else if (distance > 2) {
                                                    threshold = 7;
                                                } else {
                                                    threshold = distance;
                                                }
                                            }
                                            break;
                                        default:
                                            threshold = 9;
                                            if (actor.state[25] == 2) {
                                                if (actor.state[26] == 1) {
                                                    threshold = 9;
                                                } else if (distance > 1) {
                                                    threshold = 8;
                                                } else {
                                                    threshold = 3;
                                                }
                                            }
                                            break;
                                    }
                                    if (bestIndex >= 0) {
                                        if (game.random(10) <= threshold) {
                                            // Steps are read as byte pairs starting at index 1. So
                                            // an entry is a chance byte followed by (code,
                                            // cooldown) pairs, and the first code is the kind
                                            // itself. A length-5 entry queues (entry[1], entry[2])
                                            // and (entry[3], entry[4]). Entries are expected to
                                            // have odd length, because length / 2 pairs starting
                                            // at index 1 end at index length - 1.
                                            for (int step = 0; step < actor.extraTable[bestIndex].length / 2; step++) {
                                                byte[] event = new byte[2];
                                                event[0] = actor.extraTable[bestIndex][(step << 1) + 1];
                                                event[1] = actor.extraTable[bestIndex][(step << 1) + 1 + 1];
                                                actor.effects.addElement(event);
                                            }
                                            // The first step starts at once. Each later step
                                            // starts on the first call after state[38] has run
                                            // out, through the applyNextStep call at the top of
                                            // mode 3.
                                            applyNextStep(actor);
                                            return;
                                        }
                                        // A failed roll still moves the actor, using mode 1, which
                                        // rules out the random sidesteps in chooseMove.
                                        chooseMove(actor, distance, 1);
                                        return;
                                    }
                                }
                                // When no skill is picked, the actor moves with mode 0, which
                                // allows the sidesteps.
                                chooseMove(actor, distance, 0);
                                return;
                            }
                            default: {
                                return;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * A value of -1 in state[27]/state[28] means there is no target tile.
     */
    private static void clearPath(Actor actor) {
        actor.path.removeAllElements();
        actor.state[27] = -1;
        actor.state[28] = -1;
    }

    /**
     * Sets a movement target in state[27]/state[28] and turns the actor, according to the
     * behaviour bytes state[25] and state[26]. Mode 0 allows a random sidestep and other modes do
     * not. The target is finally reduced to one axis, and state[10] is set to 1.
     */
    private void chooseMove(Actor actor, int distance, int mode) {
        int coordinate;
        byte[] dir = new byte[5];
        // When bits 4-9 of flags equal 9, the actor attacks instead of moving. A state[23] of 4
        // keeps it in place.
        int actionState = (actor.flags >> 4) & 63;
        if (actionState == 9) {
            actor.chooseAttack();
            return;
        }
        if (actor.state[23] == 4) {
            return;
        }
        // When state[25] and state[26] are both 2 and state[40] is 0, three choices apply in
        // order. Within 2 tiles, the actor usually backs off 1 or 2 tiles away from the player and
        // sets state[40]. Otherwise, in mode 0, it may sidestep. Otherwise, at 2 or more tiles, it
        // usually heads for the player's tile.
        if (actor.state[25] == 2) {
            if (actor.state[26] == 2) {
                if (actor.state[40] == 0) {
                    if (distance <= 2 && game.random(10) <= 8) {
                        // back off in the direction opposite the player
                        actor.state[40] = 1;
                        byte[] playerDir = new byte[5];
                        actor.directionTo(playerDir, game.player.pos[0], game.player.pos[1]);
                        // The opposite of facing d is d % 4 + 2, wrapped into 0-3: 0 gives 2, 1
                        // gives 3, 2 gives 0 and 3 gives 1.
                        byte away = playerDir[0] % 4 + 2 > 3 ? (byte) (playerDir[0] % 4 - 2) : (byte) (playerDir[0] % 4 + 2);
                        actor.state[27] = (byte) (actor.state[0] + GameCanvas.DIRS[away][0] * (game.random(2) + 1));
                        actor.state[28] = (byte) (actor.state[1] + GameCanvas.DIRS[away][1] * (game.random(2) + 1));
                        // The retreat tile is clamped to the grid on both axes. For example, x =
                        // -1 becomes 0.
                        if (actor.state[27] < 0) {
                            actor.state[27] = 0;
                        } else if (actor.state[27] > game.grid[0].length - 1) {
                            actor.state[27] = (byte) (game.grid[0].length - 1);
                        }
                        if (actor.state[28] < 0) {
                            actor.state[28] = 0;
                        } else if (actor.state[28] > game.grid.length - 1) {
                            actor.state[28] = (byte) (game.grid.length - 1);
                        }
                        // Turning is skipped while state[10] is already 1, so a moving actor keeps
                        // its current action.
                        if (actor.state[10] != 1) {
                            actor.setAction(away, away, 1);
                        }
                    } else if (mode == 0 && game.random(10) < 3) {
                        actor.state[40] = 1;
                        chooseRandomMove(actor, 2, true);
                    } else if (distance >= 2 && game.random(10) < 7) {
                        actor.state[27] = game.player.state[0];
                        actor.state[28] = game.player.state[1];
                        if (actor.state[10] != 1) {
                            actor.directionTo(dir, game.player.pos[0], game.player.pos[1]);
                            actor.setAction(dir[0], dir[4], 1);
                            actor.state[7] = (byte) (dir[4] + 4);
                        }
                    }
                }
            } else if (actor.path.size() == 0 && actor.state[40] == 0) {
                if (mode == 0 && game.random(10) < 2) {
                    actor.state[40] = 1;
                    chooseRandomMove(actor, 1, true);
                } else if (game.random(10) < 7) {
                    actor.state[27] = game.player.state[0];
                    actor.state[28] = game.player.state[1];
                    if (actor.state[10] != 1) {
                        actor.directionTo(dir, game.player.pos[0], game.player.pos[1]);
                        actor.setAction(dir[0], dir[4], 1);
                        actor.state[7] = (byte) (dir[4] + 4);
                    }
                }
            }
        } else {
            // Other state[25] values always head for the player's tile. A state[25] of 3 first
            // switches to 2 once state[3] falls below a third of state[5]: with state[5] at 30, a
            // value of 9 switches and 10 does not.
            if (actor.state[25] == 3 && actor.state[3] < actor.state[5] / 3) {
                actor.state[25] = 2;
            }
            actor.state[27] = game.player.state[0];
            actor.state[28] = game.player.state[1];
            if (actor.state[10] != 1) {
                actor.directionTo(dir, game.player.pos[0], game.player.pos[1]);
                actor.setAction(dir[0], dir[4], 1);
                actor.state[7] = (byte) (dir[4] + 4);
            }
        }
        // move along one axis only
        if (Math.abs(actor.state[27] - actor.state[0]) > Math.abs(actor.state[28] - actor.state[1])) {
            // Example: for an actor at (4, 4) with target (9, 6), the x gap of 5 beats the y gap
            // of 2, so the target becomes (9, 4). Equal gaps keep the y move, so a target of (6,
            // 6) becomes (4, 6).
            coordinate = actor.state[1];
            actor.state[28] = (byte) coordinate;
        } else {
            coordinate = actor.state[0];
            actor.state[27] = (byte) coordinate;
        }
        if (actor.state[10] != 1) {
            actor.state[10] = 1;
        }
    }

    /**
     * Picks a sidestep tile relative to the player's tile, not the actor's. Both offsets start at
     * game.random(3) - 1 and are shifted together, up or down, by game.random(2) + 1. The offset
     * on the axis of the actor's direction to the player is then forced to a fixed sign, with size
     * game.random(2) + distance. Direction 0 makes y negative, 1 makes x negative, 2 makes y
     * positive, and any other direction makes x positive.
     */
    private void chooseRandomMove(Actor actor, int distance, boolean retreat) {
        byte offsetX = (byte) (game.random(3) - 1);
        byte offsetY = (byte) (game.random(3) - 1);
        if (game.random(2) == 1) {
            offsetX = (byte) (offsetX + (game.random(2) + 1));
            offsetY = (byte) (offsetY + (game.random(2) + 1));
        } else {
            offsetX = (byte) (offsetX - (game.random(2) + 1));
            offsetY = (byte) (offsetY - (game.random(2) + 1));
        }
        byte[] dir = new byte[5];
        actor.directionTo(dir, game.player.pos[0], game.player.pos[1]);
        if (dir[0] == 0) {
            if (offsetY >= 0) {
                offsetY = (byte) -(game.random(2) + distance);
            }
        } else if (dir[0] == 1) {
            if (offsetX >= 0) {
                offsetX = (byte) -(game.random(2) + distance);
            }
        } else if (dir[0] == 2) {
            if (offsetY <= 0) {
                offsetY = (byte) (game.random(2) + distance);
            }
        } else if (offsetX <= 0) {
            offsetX = (byte) (game.random(2) + distance);
        }
        // The offsets are added using byte arithmetic. A tile past either edge is clamped, so x =
        // -2 becomes 0.
        byte tileX = (byte) (offsetX + game.player.state[0]);
        byte tileY = (byte) (offsetY + game.player.state[1]);
        if (tileX < 0) {
            tileX = 0;
        } else if (tileX > game.grid[0].length - 1) {
            tileX = (byte) (game.grid[0].length - 1);
        }
        if (tileY < 0) {
            tileY = 0;
        } else if (tileY > game.grid.length - 1) {
            tileY = (byte) (game.grid.length - 1);
        }
        actor.state[27] = tileX;
        actor.state[28] = tileY;
        if (actor.state[10] != 1) {
            actor.state[10] = 1;
        }
    }

    /**
     * Pops the first queued step, a {code, cooldown} pair. Code 0 idles in place. Code 1 starts
     * action 3, and codes 2 to 8 start actions 19, 21, 25, 20, 22, 69 and 58. Every other listed
     * code starts the action with the same number. All codes except 0 first turn toward the
     * player, and codes 1, 38 and 42 also zero state[12].
     */
    private void applyNextStep(Actor actor) {
        if (actor.effects != null && actor.effects.size() > 0) {
            byte[] dir = new byte[5];
            byte[] step = (byte[]) actor.effects.firstElement();
            // Every listed code stores the step's cooldown in state[38]. An unlisted code is still
            // removed from the queue, but nothing else happens.
            switch (step[0]) {
                case 0:
                    actor.setAction(actor.state[9], actor.state[11], 0);
                    actor.state[38] = step[1];
                    break;
                case 1:
                    actor.directionTo(dir, game.player.pos[0], game.player.pos[1]);
                    actor.state[12] = 0;
                    actor.setAction(dir[4], dir[4], 3);
                    actor.state[38] = step[1];
                    break;
                case 2:
                    actor.directionTo(dir, game.player.pos[0], game.player.pos[1]);
                    actor.setAction(dir[4], dir[4], 19);
                    actor.state[38] = step[1];
                    break;
                case 3:
                    actor.directionTo(dir, game.player.pos[0], game.player.pos[1]);
                    actor.setAction(dir[4], dir[4], 21);
                    actor.state[38] = step[1];
                    break;
                case 4:
                    actor.directionTo(dir, game.player.pos[0], game.player.pos[1]);
                    actor.setAction(dir[4], dir[4], 25);
                    actor.state[38] = step[1];
                    break;
                case 5:
                    actor.directionTo(dir, game.player.pos[0], game.player.pos[1]);
                    actor.setAction(dir[4], dir[4], 20);
                    actor.state[38] = step[1];
                    break;
                case 6:
                    actor.directionTo(dir, game.player.pos[0], game.player.pos[1]);
                    actor.setAction(dir[4], dir[4], 22);
                    actor.state[38] = step[1];
                    break;
                case 7:
                    actor.directionTo(dir, game.player.pos[0], game.player.pos[1]);
                    actor.setAction(dir[4], dir[4], 69);
                    actor.state[38] = step[1];
                    break;
                case 8:
                    actor.directionTo(dir, game.player.pos[0], game.player.pos[1]);
                    actor.setAction(dir[4], dir[4], 58);
                    actor.state[38] = step[1];
                    break;
                case 13:
                    actor.directionTo(dir, game.player.pos[0], game.player.pos[1]);
                    actor.setAction(dir[4], dir[4], 13);
                    actor.state[38] = step[1];
                    break;
                case 14:
                    actor.directionTo(dir, game.player.pos[0], game.player.pos[1]);
                    actor.setAction(dir[4], dir[4], 14);
                    actor.state[38] = step[1];
                    break;
                case 26:
                    actor.directionTo(dir, game.player.pos[0], game.player.pos[1]);
                    actor.setAction(dir[4], dir[4], 26);
                    actor.state[38] = step[1];
                    break;
                case 32:
                    actor.directionTo(dir, game.player.pos[0], game.player.pos[1]);
                    actor.setAction(dir[4], dir[4], 32);
                    actor.state[38] = step[1];
                    break;
                case 33:
                    actor.directionTo(dir, game.player.pos[0], game.player.pos[1]);
                    actor.setAction(dir[4], dir[4], 33);
                    actor.state[38] = step[1];
                    break;
                case 34:
                    actor.directionTo(dir, game.player.pos[0], game.player.pos[1]);
                    actor.setAction(dir[4], dir[4], 34);
                    actor.state[38] = step[1];
                    break;
                case 35:
                    actor.directionTo(dir, game.player.pos[0], game.player.pos[1]);
                    actor.setAction(dir[4], dir[4], 35);
                    actor.state[38] = step[1];
                    break;
                case 36:
                    actor.directionTo(dir, game.player.pos[0], game.player.pos[1]);
                    actor.setAction(dir[4], dir[4], 36);
                    actor.state[38] = step[1];
                    break;
                case 38:
                    actor.directionTo(dir, game.player.pos[0], game.player.pos[1]);
                    actor.state[12] = 0;
                    actor.setAction(dir[4], dir[4], 38);
                    actor.state[38] = step[1];
                    break;
                case 39:
                    actor.directionTo(dir, game.player.pos[0], game.player.pos[1]);
                    actor.setAction(dir[4], dir[4], 39);
                    actor.state[38] = step[1];
                    break;
                case 40:
                    actor.directionTo(dir, game.player.pos[0], game.player.pos[1]);
                    actor.setAction(dir[4], dir[4], 40);
                    actor.state[38] = step[1];
                    break;
                case 41:
                    actor.directionTo(dir, game.player.pos[0], game.player.pos[1]);
                    actor.setAction(dir[4], dir[4], 41);
                    actor.state[38] = step[1];
                    break;
                case 42:
                    actor.directionTo(dir, game.player.pos[0], game.player.pos[1]);
                    actor.state[12] = 0;
                    actor.setAction(dir[4], dir[4], 42);
                    actor.state[38] = step[1];
                    break;
                case 43:
                    actor.directionTo(dir, game.player.pos[0], game.player.pos[1]);
                    actor.setAction(dir[4], dir[4], 43);
                    actor.state[38] = step[1];
                    break;
                case 44:
                    actor.directionTo(dir, game.player.pos[0], game.player.pos[1]);
                    actor.setAction(dir[4], dir[4], 44);
                    actor.state[38] = step[1];
                    break;
                case 45:
                    actor.directionTo(dir, game.player.pos[0], game.player.pos[1]);
                    actor.setAction(dir[4], dir[4], 45);
                    actor.state[38] = step[1];
                    break;
                case 46:
                    actor.directionTo(dir, game.player.pos[0], game.player.pos[1]);
                    actor.setAction(dir[4], dir[4], 46);
                    actor.state[38] = step[1];
                    break;
                case 76:
                    actor.directionTo(dir, game.player.pos[0], game.player.pos[1]);
                    actor.setAction(dir[4], dir[4], 76);
                    actor.state[38] = step[1];
                    break;
                case 78:
                    actor.directionTo(dir, game.player.pos[0], game.player.pos[1]);
                    actor.setAction(dir[4], dir[4], 78);
                    actor.state[38] = step[1];
                    break;
            }
            // The step is removed after it starts, so a queue of n steps needs n calls.
            actor.effects.removeElementAt(0);
        }
    }

    /**
     * Returns an actor to its resting behaviour. It clears the cooldown, the skill queue, the path
     * and the target, reloads state[39] from state[24] and clears state[40]. It then goes to mode
     * 1 when there are waypoints, or mode 0 otherwise, and idles facing state[11]. effects and
     * path must be non-null here.
     */
    private static void resetAction(Actor actor) {
        actor.state[38] = 0;
        actor.effects.removeAllElements();
        actor.path.removeAllElements();
        actor.state[27] = -1;
        actor.state[28] = -1;
        actor.state[39] = actor.state[24];
        actor.state[40] = 0;
        // Mode 1 takes state[21]/state[22] directly from state[31]/state[32]. Mode 0 offsets them
        // by +1 and -1 unless state[23] is 3, which matches the roam setup in onEvent.
        if (actor.buffer != null) {
            actor.state[29] = 1;
            actor.state[21] = actor.state[31];
            actor.state[22] = actor.state[32];
        } else {
            actor.state[29] = 0;
            if (actor.state[23] != 3) {
                actor.state[21] = (byte) (actor.state[31] + 1);
                actor.state[22] = (byte) (actor.state[32] - 1);
            }
        }
        actor.setAction(actor.state[11], actor.state[11], 0);
    }

    /**
     * Counts consecutive calls in which the actor's tile equals the tile stored on the previous
     * call. After 10 such calls in a row it resets the actor and the counter; any change of tile
     * restarts the count at 0. The current tile is stored at the end of each call for the next
     * comparison.
     */
    final void checkStuck(Actor actor) {
        if (actor.state[34] == actor.state[0] && actor.state[35] == actor.state[1]) {
            actor.state[33] = (byte) (actor.state[33] + 1);
        } else {
            actor.state[33] = 0;
        }
        if (actor.state[33] >= 10) {
            resetAction(actor);
            actor.state[40] = 0;
            actor.state[33] = 0;
        }
        actor.state[34] = actor.state[0];
        actor.state[35] = actor.state[1];
    }

    /**
     * Starts a walk toward a tile. It converts the tile to pixels, starts action 1 facing dir[0]
     * in direction dir[4], and stores dir[4] + 4 in state[7]. A state[23] of 4 blocks the
     * movement, as it does in chooseMove.
     */
    private void moveToward(Actor actor, byte tileX, byte tileY) {
        if (actor.state[23] == 4) {
            return;
        }
        byte[] dir = new byte[5];
        short[] coord = new short[2];
        game.tileToPixel(tileX, tileY, coord);
        actor.directionTo(dir, coord[0], coord[1]);
        actor.setAction(dir[0], dir[4], 1);
        actor.state[7] = (byte) (dir[4] + 4);
    }

    /**
     * Runs a path search to the goal and stores the result as the actor's new path. Does
     * nothing when there is no pathBuffer.
     */
    final void updateVisibility(Actor actor, byte goalX, byte goalY) {
        if (game.pathBuffer != null) {
            // other actors block the path while searching
            if (actor == game.player) {
                // When the player is the one searching, every unit with frames and a state[7]
                // other than -1 becomes a blocker. For any other actor, only the player's tile is
                // added as a blocker.
                for (int actorIndex = 0; actorIndex < game.units.size(); actorIndex++) {
                    Actor actor2 = (Actor) game.units.elementAt(actorIndex);
                    if (actor2.frames != null && actor2.state[7] != -1) {
                        game.pathBuffer.addBlocker(actor2.state[0], actor2.state[1]);
                    }
                }
            } else {
                game.pathBuffer.addBlocker(game.player.state[0], game.player.state[1]);
            }
            // search fills pathBuffer.path using GameCanvas.DIRS as the move set. Each element is
            // a byte[] with x at [0] and y at [1], as the code below reads them.
            game.pathBuffer.search(actor.state[0], actor.state[1], goalX, goalY, GameCanvas.DIRS);
            // The steps are copied into a new Vector before the search lists are emptied. The
            // buffer's own path Vector is cleared right afterwards and would otherwise lose them.
            actor.path = new Vector();
            for (int pathIndex = 0; pathIndex < game.pathBuffer.path.size(); pathIndex++) {
                actor.path.addElement(game.pathBuffer.path.elementAt(pathIndex));
            }
            game.pathBuffer.open.removeAllElements();
            game.pathBuffer.open.trimToSize();
            game.pathBuffer.closed.removeAllElements();
            game.pathBuffer.closed.trimToSize();
            game.pathBuffer.path.removeAllElements();
            game.pathBuffer.path.trimToSize();
            // Blockers are removed using the same tiles and the same tests that added them.
            // Nothing moves in between, because the search runs synchronously.
            if (actor == game.player) {
                for (int i = 0; i < game.units.size(); i++) {
                    Actor actor3 = (Actor) game.units.elementAt(i);
                    if (actor3.frames != null && actor3.state[7] != -1) {
                        game.pathBuffer.removeBlocker(actor3.state[0], actor3.state[1]);
                    }
                }
            } else {
                game.pathBuffer.removeBlocker(game.player.state[0], game.player.state[1]);
            }
            // A non-empty path starts the walk toward its first tile. An empty result leaves the
            // actor idle, facing state[9].
            if (actor.path.size() != 0) {
                moveToward(actor, ((byte[]) actor.path.firstElement())[0], ((byte[]) actor.path.firstElement())[1]);
            } else {
                actor.setAction(actor.state[9], actor.state[11], 0);
            }
        }
    }
}
