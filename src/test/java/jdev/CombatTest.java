/*
 * Tests combat, monster behaviour, path search and the end of a game through Emulator. Each test
 * starts a new game on map 0 or 1 with the game thread stopped and places actors and positions
 * directly. It then steps frames itself, or resumes the thread and waits on a condition. The
 * assertions read the actors' state arrays by index, so they follow the slot each value is kept
 * in.
 */
package jdev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

public class CombatTest {
    @Test
    public void aComboStepChainsOnlyWhenFireIsPressedDuringTheAttack() {
        GameCanvas game = Emulator.play(0);
        Hero hero = game.player;
        // tap latches fire (-5), and readKey hands a released key out once, so the next frame
        // takes it.
        Emulator.tap(-5);
        Emulator.frames(1);
        assertEquals(3, hero.state[10]);
        Emulator.frames(8);
        assertEquals("no press: back to idle", 0, hero.state[10]);
        Emulator.tap(-5);
        Emulator.frames(2);
        // The second tap comes two frames into the attack, while the first step is still running,
        // which is when a press must chain.
        Emulator.tap(-5);
        Emulator.frames(5);
        assertEquals(3, hero.state[10]);
        assertEquals("the second step of the combo", 1, hero.state[12]);
        assertEquals(16 + 4 + hero.state[9], hero.state[7]);
    }

    @Test
    public void aKillGivesExperienceCountsAndReachesAnAchievement() {
        final GameCanvas game = Emulator.play(1);
        final Actor beast = Emulator.unit(3);
        game.units.removeAllElements();
        game.units.addElement(beast);
        beast.hp[0] = 1;
        beast.state[23] = 4;
        game.tileToPixel(beast.state[0], beast.state[1] - 1, game.player.pos);
        game.player.setAction(0, 0, 0);
        // Set to 4 so this one kill makes 5, after which bonuses[0] is expected to be filled.
        game.beastKills = 4;
        // The thread is resumed because the kill opens a dialog, and answer waits for it and
        // presses through.
        Emulator.resume();
        Emulator.tap(-5);
        Emulator.answer(-5);
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return beast.state[7] < 0;
            }
        });
        assertEquals(30, game.player.experience[0]);
        assertEquals(1, game.killCount);
        assertEquals(5, game.beastKills);
        assertEquals(1, game.bonuses[0][1]);
        assertEquals(10, game.bonuses[0][0]);
    }

    @Test
    public void theHerosHitKnocksABeastBackInTheDirectionOfTheHit() throws Exception {
        GameCanvas game = Emulator.play(1);
        Actor beast = Emulator.unit(3);
        game.units.removeAllElements();
        game.units.addElement(beast);
        // Both hp values are 30000, so the capped 9999 hit cannot kill the beast.
        beast.hp[0] = beast.hp[1] = 30000;
        game.tileToPixel(beast.state[0] - 1, beast.state[1], game.player.pos);
        game.player.setAction(1, 1, 0);
        game.mapId = 139;
        game.player.pos[21] = 400;
        Emulator.tap(-5);
        // Frames are stepped by hand, at most 20, until state[10] reads 8, the value asserted as
        // "hit".
        for (int i = 0; i < 20 && beast.state[10] != 8; i++) {
            game.frame();
        }
        assertEquals("hit", 8, beast.state[10]);
        assertEquals("on map 139 a strong hit is 200 times, kept to 9999", 30000 - 9999, beast.hp[0]);
        int x = beast.pos[0];
        int y = beast.pos[1];
        for (int i = 0; i < 20 && beast.state[10] == 8; i++) {
            game.frame();
        }
        assertTrue("pushed right, away from the hero", beast.pos[0] >= x + 20);
        assertEquals(y, beast.pos[1]);
        // knockbackType is private, so it is read by reflection.
        java.lang.reflect.Field knockback = Actor.class.getDeclaredField("knockbackType");
        knockback.setAccessible(true);
        assertEquals(0, knockback.getByte(beast));
    }

    @Test
    public void aMonsterWandersOutOfSightAndComesToAttackInSight() {
        GameCanvas game = Emulator.play(1);
        Actor beast = Emulator.unit(3);
        game.units.removeAllElements();
        game.units.addElement(beast);
        Hero hero = game.player;
        // Both the pixel position and the tile in state[0] and state[1] are set; six tiles below
        // is the out-of-sight case.
        game.tileToPixel(beast.state[0], beast.state[1] + 6, hero.pos);
        hero.state[0] = beast.state[0];
        hero.state[1] = (byte) (beast.state[1] + 6);
        boolean walked = false;
        for (int i = 0; i < 300 && !walked; i++) {
            game.frame();
            walked = beast.state[10] == 1;
        }
        assertTrue("it wanders", walked);
        assertEquals(0, beast.state[29]);
        // Two tiles to the right is the in-sight case.
        game.tileToPixel(beast.state[0] + 2, beast.state[1], hero.pos);
        hero.state[0] = (byte) (beast.state[0] + 2);
        hero.state[1] = beast.state[1];
        int hp = hero.hp[0];
        for (int i = 0; i < 400 && hero.hp[0] == hp; i++) {
            game.frame();
        }
        assertEquals("it fights", 3, beast.state[29]);
        assertTrue("and hurts the hero", hero.hp[0] < hp);
    }

    @Test
    public void aPathGoesRoundTheLakeAndThereIsNoneToAWalledInTile() {
        GameCanvas game = Emulator.play(1);
        PathBuffer paths = game.pathBuffer;
        // Searches from (10,10) to (19,10); more than 9 steps means the path does not go straight
        // through.
        paths.search((byte) 10, (byte) 10, (byte) 19, (byte) 10, GameCanvas.DIRS);
        Vector path = paths.path;
        assertTrue(path.size() > 9);
        int x = 10;
        int y = 10;
        for (int i = 0; i < path.size(); i++) {
            byte[] step = (byte[]) path.elementAt(i);
            // Each step must be one tile from the last along an axis and must not be blocked.
            assertEquals(1, Math.abs(step[0] - x) + Math.abs(step[1] - y));
            assertEquals(0, game.blockedQuarters(step[0], step[1]));
            x = step[0];
            y = step[1];
        }
        assertEquals(19, x);
        // The open and closed lists are emptied by hand before the second search.
        paths.open.removeAllElements();
        paths.closed.removeAllElements();
        // Blockers on the four tiles next to (5,5) wall it in, so the search must give an empty
        // path.
        for (int d = 0; d < 4; d++) {
            paths.addBlocker((byte) (5 + GameCanvas.DIRS[d][0]), (byte) (5 + GameCanvas.DIRS[d][1]));
        }
        paths.search((byte) 1, (byte) 1, (byte) 5, (byte) 5, GameCanvas.DIRS);
        assertEquals(0, paths.path.size());
    }

    @Test
    public void theHeroAtNoHpEndsTheGame() {
        final GameCanvas game = Emulator.play(0);
        game.player.hp[0] = 0;
        game.player.setAction(0, 0, 8);
        Emulator.resume();
        Emulator.answer(-5);
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return game.messages.size() > 0;
            }
        });
        // Back at the title: no player, no map, and the menu on its first entry.
        assertNull(game.player);
        assertEquals(-1, game.mapId);
        assertEquals(0, ((MenuScreen) game.messages.elementAt(0)).selection);
    }
}
