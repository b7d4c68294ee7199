/*
 * Plays through saving and loading, a quest, the shop and the return to the title, asserting on
 * GameCanvas and Hero fields after each step. Each test starts from Emulator.play with a map id
 * and sets fields directly where a key sequence would be long. Key presses and dialog answers then
 * drive the game, and waitFor loops hold the test until the game reaches the state under check.
 */
package jdev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class ProgressTest {
    @Test
    public void aSavedGameComesBackWithItsHeroAndUnits() {
        GameCanvas game = Emulator.play(1);
        Hero hero = game.player;
        hero.gold = 1234;
        // The checks below expect experience[0] at 150 and state[5] at 2 after this call.
        hero.addExperience(250, true);
        // Checked later as bag[7][2], so the bag row is one less than the item number given here.
        hero.changeItem(8, 0, 2, true);
        Actor beast = Emulator.unit(3);
        game.tileToPixel(3, 3, beast.pos);
        beast.state[0] = 3;
        beast.state[1] = 3;
        // Writes 2 into a script variable before saving; the same call with false must read 2 back
        // after loading.
        game.scriptOffset(1, 2, 2, true);
        // run(true) saves and run(false) loads, with newGame in between, so every value checked
        // below must come from the save.
        new DelayActionHandler(game).run(true);
        game.newGame();
        new DelayActionHandler(game).run(false);
        // The hero is read again so the checks go to whatever game.player holds after loading.
        hero = game.player;
        assertEquals(1, game.mapId);
        assertEquals(1234, hero.gold);
        assertEquals(2, hero.state[5]);
        assertEquals(150, hero.experience[0]);
        assertEquals(2, hero.bag[7][2]);
        assertEquals(11, game.units.size());
        assertEquals(3, Emulator.unit(3).state[0]);
        assertEquals(2, game.scriptOffset(1, 2, 0, false));
    }

    @Test
    public void aQuestIsTakenCompletedAndRewarded() {
        GameCanvas game = Emulator.play(0);
        Emulator.bump(5, 7, -1);
        Emulator.answer(-5);
        Emulator.answer(-5);
        // Polls until quest 0 is on offer, so the next keys reach the quest screen and not the
        // dialog before it.
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return Emulator.game.offeredQuest == 0;
            }
        });
        Emulator.press(-5);
        Emulator.press(-5);
        Emulator.answer(-5);
        Emulator.waitForNoDialog();
        // slots[0][0] holds quest 0's stage: 1 once taken, and 2 as soon as three of item 8 are in
        // the bag.
        assertEquals("taken", 1, game.slots[0][0]);
        game.player.changeItem(8, 0, 3, true);
        assertEquals("done", 2, game.slots[0][0]);
        Emulator.bump(5, 7, -1);
        Emulator.answer(-5);
        Emulator.waitForNoDialog();
        // The reward sets the stage to 6, pays 500 gold and takes the three items back.
        assertEquals("rewarded", 6, game.slots[0][0]);
        assertEquals(500, game.player.gold);
        assertEquals(0, game.player.bag[7][2]);
    }

    @Test
    public void theShopRefusesWithoutGoldAndPaymentAndItsUnlockOpensTheChest() {
        GameCanvas game = Emulator.play(1);
        game.player.gold = 14000;
        // Cleared so the purchase starts undone; it is cleared again at the end so later tests
        // start without it.
        game.util.purchased[4] = 0;
        game.util.setSelection(7, 0);
        Emulator.resume();
        // With the first shop entry selected, -5 tries to buy it, and purchased[0] stays 0 because
        // the payment is not confirmed.
        Emulator.press(-5);
        assertEquals("the paid rage pack is refused", 0, game.util.purchased[0]);
        // Two -1 presses move to the unlock entry; with 14000 gold it is refused and no gold is
        // taken.
        Emulator.pressAll(new int[]{-1, -1});
        Emulator.press(-5);
        Emulator.answer(-5);
        Emulator.answer(-5);
        Emulator.waitForNoDialog();
        assertEquals(0, game.util.purchased[4]);
        assertEquals(14000, game.player.gold);
        // At 16000 the purchase goes through and 15000 is taken, leaving 1000.
        game.player.gold = 16000;
        Emulator.press(-5);
        Emulator.answer(-5);
        Emulator.answer(-5);
        Emulator.waitForNoDialog();
        assertEquals(1, game.util.purchased[4]);
        assertEquals(1000, game.player.gold);
        // Two -7 presses leave the shop, and opening the chest at (3, 23) then puts the gem in bag
        // row 8.
        Emulator.press(-7);
        Emulator.press(-7);
        Emulator.bump(3, 23, -2);
        Emulator.press(-5);
        Emulator.waitForNoDialog();
        assertEquals("the gem", 1, game.player.bag[8][2]);
        game.util.purchased[4] = 0;
    }

    @Test
    public void leavingForTheTitleLeavesNoMapAndTheMenuOnPageZero() {
        GameCanvas game = Emulator.play(0);
        game.util.setSelection(1, 0);
        Emulator.resume();
        // In page 1, -2 then -5 goes back to the title, leaving no player, mapId -1 and a menu at
        // 0.
        Emulator.pressAll(new int[]{-2, -5});
        assertNull(game.player);
        assertEquals(-1, game.mapId);
        MenuScreen menu = (MenuScreen) game.messages.lastElement();
        assertEquals(0, menu.selection);
    }
}
