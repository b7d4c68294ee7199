/*
 * Exercises SkillManager through a skill's cost, an effect's hit box, the mount toggle and a
 * summoned unit. Each test advances the game with Emulator.frames or game.frame and reads the
 * actors' state, pos and hp arrays and the effects and units vectors. Keys 48 and 49 are tapped as
 * the skill and mount keys.
 */
package jdev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SkillTest {
    @Test
    public void aSkillKeyPaysItsCostAndIsRefusedWithoutIt() {
        GameCanvas game = Emulator.play(0);
        Hero hero = game.player;
        // With 5 in pos[4], key 49 cannot pay skill 13's cost of 6, so the action stays 0 and
        // pos[4] stays 5.
        hero.pos[4] = 5;
        Emulator.tap(49);
        Emulator.frames(1);
        assertEquals("skill 13 costs 6", 0, hero.state[10]);
        assertEquals(5, hero.pos[4]);
        // With 20 the skill is paid: action 6 starts and pos[4] drops to 14.
        hero.pos[4] = 20;
        hero.setAction(1, 1, 0);
        Emulator.tap(49);
        Emulator.frames(1);
        assertEquals(6, hero.state[10]);
        assertEquals(14, hero.pos[4]);
        // Six frames on, the thrown effect is first in effects; twenty more carry it to the end of
        // its range, where state[3] is -1, shorts[3] is 72 and shorts[0] has grown.
        Emulator.frames(6);
        Skill thrown = (Skill) game.skillManager.effects.elementAt(0);
        short start = thrown.shorts[0];
        Emulator.frames(20);
        assertEquals("it flew its range and ended", -1, thrown.state[3]);
        assertEquals(72, thrown.shorts[3]);
        assertTrue(thrown.shorts[0] > start);
    }

    @Test
    public void anEffectHitsAMonsterInItsBoxOnceAndSparesTheCastersSide() {
        GameCanvas game = Emulator.play(1);
        Hero hero = game.player;
        Actor beast = Emulator.unit(3);
        // Leaves the beast as the only unit, so any hit counted below is on it.
        game.units.removeAllElements();
        game.units.addElement(beast);
        // The hero is put on the beast's tile and moved 8 pixels up, close to the cast point, so
        // his unchanged hp shows that the caster's side is spared.
        game.tileToPixel(beast.state[0], beast.state[1], hero.pos);
        hero.pos[1] -= 8;
        Emulator.frames(1);
        int heroHp = hero.hp[0];
        int hp = beast.hp[0];
        game.skillManager.cast(beast.pos[0], beast.pos[1], 0, 3, 0, hero);
        int hits = 0;
        // Over ten frames the beast's hp must drop in exactly one of them: the effect hits each
        // target once.
        for (int i = 0; i < 10; i++) {
            int before = beast.hp[0];
            game.frame();
            hits += beast.hp[0] < before ? 1 : 0;
        }
        assertEquals(1, hits);
        assertTrue(beast.hp[0] < hp);
        assertEquals(heroHp, hero.hp[0]);
    }

    @Test
    public void theMountIsRefusedOnAListedMapAndRiddenInTheVillage() {
        final GameCanvas game = Emulator.play(1);
        Emulator.resume();
        // On map 1 key 48 is refused with a message that -5 closes, and toggled stays false.
        Emulator.tap(48);
        Emulator.answer(-5);
        assertFalse(SkillManager.toggled);
        Emulator.play(0);
        // In the village the same key mounts: action 12 at once, and 11 once the hero moves.
        Emulator.tap(48);
        Emulator.frames(2);
        assertTrue(SkillManager.toggled);
        assertEquals(12, game.player.state[10]);
        short x = game.player.pos[0];
        game.keyPressed(-4);
        Emulator.frames(3);
        game.keyReleased(-4);
        assertEquals("riding is action 11", 11, game.player.state[10]);
        // Holding -4 for three frames adds 16 pixels to x.
        assertEquals("twice the walking step, from the second frame on", x + 2 * 8, game.player.pos[0]);
        Emulator.frames(1);
        Emulator.tap(48);
        Emulator.frames(2);
        assertFalse(SkillManager.toggled);
    }

    @Test
    public void aSummonRaisesAndItsDeathLowersTheSummonersCount() {
        GameCanvas game = Emulator.play(1);
        Actor summoner = Emulator.unit(7);
        // Action 44 starts the summon; the loop waits up to 30 frames for the unit count to grow
        // by one.
        summoner.setAction(0, 0, 44);
        int count = game.units.size();
        for (int i = 0; i < 30 && game.units.size() == count; i++) {
            game.frame();
        }
        assertEquals(count + 1, game.units.size());
        Actor minion = (Actor) game.units.lastElement();
        assertTrue(minion.minionIds[0] != 0);
        assertTrue(summoner.minionIds[0] == minion.minionIds[0]);
        // Moving the shared id to minionIds[1] and putting 99 in [0] shows that the death clears
        // only the matching entry: [1] becomes 0 and 99 stays.
        summoner.minionIds[1] = summoner.minionIds[0];
        summoner.minionIds[0] = 99;
        minion.hp[0] = 0;
        minion.setAction(0, 0, 8);
        // hp 0 and action 8 start the death; the loop runs until state[7] turns negative, at most
        // 60 frames.
        for (int i = 0; i < 60 && minion.state[7] >= 0; i++) {
            game.frame();
        }
        assertEquals(0, summoner.minionIds[1]);
        assertEquals(99, summoner.minionIds[0]);
    }
}
