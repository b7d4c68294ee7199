/*
 * Drives the title menu with key codes through the Emulator helpers and checks where its cursor
 * lands and when a page takes over the keys. It then reads the help page's lines by reflection and
 * matches them against the data file's line that starts with "5|".
 */
package jdev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

public class MenuTest {
    @Test
    public void theMenuWalksItsEightPagesAndGivesThemTheKeys() {
        GameCanvas game = Emulator.title();
        MenuScreen menu = (MenuScreen) game.messages.lastElement();
        assertEquals(0, menu.selection);
        // From 0 one press of -1 gives 7, so the eight entries 0 to 7 wrap at the top; two presses
        // of -2 then give 1.
        Emulator.press(-1);
        assertEquals("up from the first item wraps to the shop, page 7", 7, menu.selection);
        Emulator.press(-2);
        Emulator.press(-2);
        assertEquals(1, menu.selection);
        // -5 opens the selected page and sets the static MenuScreen.active; the keys then go to
        // the page, so the menu stays at 1 until -7 closes it.
        Emulator.press(-5);
        assertTrue(MenuScreen.active);
        Emulator.press(-2);
        assertEquals("the page moves its own cursor", 1, menu.selection);
        Emulator.press(-7);
        assertFalse(MenuScreen.active);
        Emulator.press(-1);
        assertEquals(0, menu.selection);
    }

    @Test
    public void theHelpPageShowsTheHelpTextOfTheData() throws Exception {
        GameCanvas game = Emulator.title();
        MenuScreen menu = (MenuScreen) game.messages.lastElement();
        Emulator.pressAll(new int[]{-2, -2, -2, -2});
        Field page = MenuScreen.class.getDeclaredField("helpScreen");
        page.setAccessible(true);
        String[] lines = ((HelpScreen) page.get(menu)).lines;
        String[] data = TextUtil.readLines("/texts.txt");
        int i = 0;
        // The loop has no bound, so a data file without a "5|" line ends the test with an
        // exception.
        while (!data[i].startsWith("5|")) {
            i++;
        }
        assertTrue(lines.length > 5);
        // substring(2) drops the "5|" prefix; the first help line only has to start that text.
        assertTrue(data[i].substring(2).startsWith(lines[0]));
    }
}
