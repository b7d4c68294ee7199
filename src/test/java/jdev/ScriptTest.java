/*
 * Checks the script runner through a villager's conversation, a hand-built script whose gift has
 * no room in the bag, and a pair of gates between map 0 and map 1. The tests mix dialog answers
 * from the Emulator with direct calls to scriptRunner and scriptOffset. They read the results from
 * bags, gold, pending spawns, unit lists and tile positions.
 */
package jdev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class ScriptTest {
    @Test
    public void theVillagersChoiceLeadsToItsBranchAndTheNextTalkDiffers() {
        GameCanvas game = Emulator.play(0);
        Actor villager = Emulator.unit(1);
        Emulator.bump(10, 11, -1);
        // Bumping the villager pans the camera until targetY equals his y pixel.
        assertEquals("the pan reached the speaker", villager.pos[1], game.targetY);
        // Four confirmations take the first choice at each prompt; that branch gives two of item
        // 6, 100 gold and sets the villager's variable to 2.
        Emulator.answer(-5);
        Emulator.answer(-5);
        Emulator.answer(-5);
        Emulator.answer(-5);
        Emulator.waitForNoDialog();
        assertEquals("two potions", 2, game.player.bag[5][2]);
        assertEquals(100, game.player.gold);
        assertEquals(2, game.scriptOffset(0, 1, 0, false));
        // With the variable at 2 the talk takes another branch; the fixed 200 ms pause lets it run
        // before checking that no potions were added.
        Emulator.bump(10, 11, -1);
        Emulator.answer(-5);
        TextUtil.pause(200);
        assertEquals("no second gift", 2, game.player.bag[5][2]);
    }

    @Test
    public void aGiftThatDoesNotFitTheBagIsLeftOnTheGround() {
        GameCanvas game = Emulator.play(0);
        // usedSlots equal to bagSlots leaves no free slot.
        game.player.usedSlots = game.player.bagSlots;
        // opcode 6: item 6, amount 2 (+ 255), type 0
        int[] script = {6 << 20 | 6 << 12 | (2 + 255) << 3};
        // Worked: 6 << 20 is 6291456, 6 << 12 is 24576 and 257 << 3 is 2056; the spawn holds item
        // 6 in spawn[0] and amount 2 in spawn[4], so the 255 is taken off again.
        game.scriptRunner.runScript(script, 0, 0, 0, null, null);
        assertEquals(0, game.player.bag[5][2]);
        assertEquals(1, game.skillManager.pendingSpawns.size());
        short[] spawn = (short[]) game.skillManager.pendingSpawns.elementAt(0);
        assertEquals(6, spawn[0]);
        assertEquals(2, spawn[4]);
    }

    @Test
    public void theGatesWarpToTheFieldAndBackAndTheVariablesStay() {
        final GameCanvas game = Emulator.play(0);
        // Set here so the last check can show the value survives two map changes.
        game.scriptOffset(0, 1, 2, true);
        Emulator.bump(11, 17, -2);
        Emulator.press(-5);
        Emulator.answer(-5);
        Emulator.answer(-5);
        // Ends once map 1's variable (1, 0) reads 2 and game.busy is false.
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return game.scriptOffset(1, 0, 0, false) == 2 && !game.busy;
            }
        });
        assertEquals(1, game.mapId);
        assertEquals(15, game.player.state[0]);
        assertEquals(1, game.player.state[1]);
        Actor boss = Emulator.unit(6);
        assertNotNull(boss);
        assertEquals("the boss is back in his lair", 22, boss.state[1]);
        // The return gate is only bumped after camera.counter reaches 0.
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return game.camera.counter == 0;
            }
        });
        Emulator.bump(15, 1, -1);
        Emulator.press(-5);
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return game.mapId == 0;
            }
        });
        // Back on map 0 the hero stands at (11, 18), one row below the gate he walked into, and
        // the village again has four units.
        assertEquals(11, game.player.state[0]);
        assertEquals(18, game.player.state[1]);
        assertEquals("the villager's variable survived", 2, game.scriptOffset(0, 1, 0, false));
        assertEquals(4, game.units.size());
    }
}
