package jdev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MenuTest {
    @Test
    public void theMenuWalksItsEightPagesAndGivesThemTheKeys() {
        GameCanvas game = Emulator.start();
        MenuScreen menu = (MenuScreen) game.messages.lastElement();
        assertEquals(0, menu.selection);
        Emulator.press(-1);
        assertEquals("up from the first item wraps to the shop, page 7", 7, menu.selection);
        Emulator.press(-2);
        Emulator.press(-2);
        assertEquals(1, menu.selection);
        Emulator.press(-5);
        assertTrue(MenuScreen.active);
        Emulator.press(-2);
        assertEquals("the page moves its own cursor", 1, menu.selection);
        Emulator.press(-7);
        assertFalse(MenuScreen.active);
        Emulator.press(-1);
        assertEquals(0, menu.selection);
    }
}
