/*
 * Checks map loading, movement and the view on GameCanvas: a new game from the title, walls and
 * actors that block the hero, sliding past a tree's corner, and the field's unit list, actor order
 * and scrolling. Positions go in as pixels through tileToPixel into pos and come back as tile
 * coordinates in state[0] and state[1].
 */
package jdev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class WorldTest {
    @Test
    public void newGameFromTheMenuPutsTheHeroOnTheStartTileOfTheVillage() {
        GameCanvas game = Emulator.title();
        // Two -5 presses and two answers start a new game, which puts the hero on tile (11, 15) of
        // map 0 with no message left.
        Emulator.press(-5);
        Emulator.press(-5);
        Emulator.answer(-5);
        Emulator.answer(-5);
        Emulator.waitForNoDialog();
        assertEquals(0, game.mapId);
        assertEquals(0, game.messages.size());
        assertEquals(11, game.player.state[0]);
        assertEquals(15, game.player.state[1]);
    }

    @Test
    public void wallsAndActorsStopTheHero() {
        GameCanvas game = Emulator.play(0);
        Hero hero = game.player;
        game.tileToPixel(5, 18, hero.pos);
        game.keyPressed(-2);
        Emulator.frames(10);
        game.keyReleased(-2);
        assertEquals("the wall below row 18 stops him", 18, hero.state[1]);
        // actorAt for a point 4 pixels below an actor's pos returns that actor, for the hero
        // himself and for the villager.
        assertSame(hero, game.actorAt(hero.pos[0], (short) (hero.pos[1] + 4), hero, true, null, 3));
        Actor villager = Emulator.unit(1);
        assertSame(villager, game.actorAt(villager.pos[0], (short) (villager.pos[1] + 4), hero, true, null, 3));
    }

    @Test
    public void theHeroSlidesPastTheCornerOfATree() {
        GameCanvas game = Emulator.play(0);
        Hero hero = game.player;
        game.tileToPixel(9, 4, hero.pos);
        // Six pixels right of tile (9, 4), holding up for 30 frames slides the hero to column 10
        // and past row 3.
        hero.pos[0] += 6;
        game.keyPressed(-1);
        Emulator.frames(30);
        game.keyReleased(-1);
        assertTrue("he went round the tree at (9, 3)", hero.state[1] < 3);
        assertEquals(10, hero.state[0]);
    }

    @Test
    public void theFieldBuildsItsUnitsAndTheViewFollowsTheHero() {
        GameCanvas game = Emulator.play(1);
        assertEquals(11, game.units.size());
        assertNotNull(Emulator.unit(6));
        // The actors vector must be sorted by ascending pos[1].
        for (int i = 1; i < game.actors.size(); i++) {
            assertTrue(((Actor) game.actors.elementAt(i - 1)).pos[1] <= ((Actor) game.actors.elementAt(i)).pos[1]);
        }
        short top = game.view[7];
        game.keyPressed(-2);
        Emulator.frames(40);
        game.keyReleased(-2);
        assertTrue(game.view[7] < top);
        // view[7] holds the negated top of the view; worked: -view[7] equals the hero's y minus
        // half the screen height, so he sits in the vertical middle.
        assertEquals(game.player.pos[1] - TextUtil.screenHeight / 2, -game.view[7]);
    }
}
