/*
 * Runs an eight-item menu that draws its items and routes keys either to its own cursor or to the
 * sub screen object for the current item. The static active flag decides the routing: while false,
 * keys move the cursor, close the menu or open the current sub screen; while true, handleKey
 * passes every key to that sub screen. Moving the cursor replaces the sub screen through
 * createSubScreen, so paint and handleKey can switch on selection to reach it. active and
 * savedSelection live on after an instance is gone, which lets a new menu reopen an item directly.
 */
package jdev;

import javax.microedition.lcdui.Graphics;

/**
 * Main menu with eight items. Only the sub screen for the current item is kept alive. The others
 * are dropped when the cursor moves off them.
 */
public final class MenuScreen extends GameScreen
{
    /**
     * Fixed at 8 by the constructor; paint, the cursor move and the range check after it all rely
     * on it.
     */
    private int itemCount;
    /**
     * Vertical distance between item rows, the y difference between anchor 1 and anchor 0; anchors
     * at y 40 and 58 give 18, so item 3 sits 54 pixels below item 0.
     */
    private int itemSpacing;
    private short[] itemOrigin;
    /**
     * Static, so it outlives this screen. When true every key goes to the sub screen; this class
     * sets it false only in the constructor.
     */
    static boolean active;
    /**
     * Static selection to restore. A value above 0 makes the next MenuScreen open on that item
     * with its sub screen active, while 0 starts on item 0 with the cursor in control.
     */
    static short savedSelection;
    private StartScreen startScreen;
    private OptionsScreen optionsScreen;
    private StoreScreen storeScreen;
    private MapScreen mapScreen;
    private HelpScreen helpScreen;
    private ScoreScreen scoreScreen;
    private CreditScreen creditScreen;
    private ShopScreen shopScreen;
    
    public MenuScreen(final GameCanvas main) {
        super(main);
        this.game = main.util;
        // Any exception is printed and construction goes on, so fields assigned before the failure
        // keep their values and later ones keep their defaults.
        try {
            this.itemCount = 8;
            this.itemOrigin = new short[2];
            this.itemOrigin = this.game.getAnchor(null, this.game.sprites, TextUtil.screenWidth / 2, TextUtil.screenHeight / 2, 0, 0);
            this.itemSpacing = this.game.getAnchor(null, this.game.sprites, TextUtil.screenWidth / 2, TextUtil.screenHeight / 2, 0, 1)[1] - this.itemOrigin[1];
            if (MenuScreen.savedSelection > 0) {
                this.selection = (byte)MenuScreen.savedSelection;
                MenuScreen.active = true;
            }
            else {
                MenuScreen.savedSelection = 0;
                MenuScreen.active = false;
            }
            // Builds the sub screen for the starting selection, so paint and handleKey find an
            // object for it.
            this.createSubScreen();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    final void paint(final Graphics graphics) {
        try {
            // Background sprite at the screen centre, given the selection as an argument so it
            // changes with the cursor.
            this.game.drawSprite(graphics, this.game.sprites, TextUtil.screenWidth / 2, TextUtil.screenHeight / 2, this.selection, -1, null);
            for (int i = 0; i < this.itemCount; ++i) {
                // Items start 2 pixels left of the anchor, the selected one is shifted 5 right to
                // end 3 past it, and row i sits i spacings below the anchor.
                this.game.drawSprite(graphics, this.game.sprites, this.itemOrigin[0] - 2 + ((this.selection == i) ? 5 : 0), this.itemOrigin[1] + i * this.itemSpacing, 10, i, null);
            }
            // The sub screen is painted after the items, so it draws over them.
            try {
                switch (this.selection) {
                    case 0: {
                        this.startScreen.paint(graphics);
                        break;
                    }
                    case 1: {
                        this.optionsScreen.paint(graphics);
                        break;
                    }
                    case 2: {
                        this.storeScreen.paint(graphics);
                        break;
                    }
                    case 3: {
                        this.mapScreen.paint(graphics);
                        break;
                    }
                    case 4: {
                        this.helpScreen.paint(graphics);
                        break;
                    }
                    case 5: {
                        this.scoreScreen.paint(graphics);
                        break;
                    }
                    case 6: {
                        this.creditScreen.paint(graphics);
                        break;
                    }
                    case 7: {
                        this.shopScreen.paint(graphics);
                        break;
                    }
                }
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        catch (Exception ex2) {
            ex2.printStackTrace();
        }
    }
    
    final void handleKey(final int key, final int count) {
        // while a sub screen is open it receives all keys
        if (MenuScreen.active) {
            switch (this.selection) {
                case 0: {
                    this.startScreen.handleKey(key, count);
                    break;
                }
                case 1: {
                    this.optionsScreen.handleKey(key, count);
                    break;
                }
                case 2: {
                    this.storeScreen.handleKey(key, count);
                    break;
                }
                case 3: {
                    this.mapScreen.handleKey(key, count);
                    break;
                }
                case 4: {
                    this.helpScreen.handleKey(key, count);
                    break;
                }
                case 5: {
                    this.scoreScreen.handleKey(key, count);
                    break;
                }
                case 6: {
                    this.creditScreen.handleKey(key, count);
                    break;
                }
                case 7: {
                    this.shopScreen.handleKey(key, count);
                    break;
                }
            }
            // Returning here skips the nextState and dirty updates at the end, which run only for
            // keys the menu handles itself.
            return;
        }
        switch (key) {
            // These four codes move the cursor. The old sub screen is nulled before the move and
            // the new one is built after it, so only the field for the new item stays set.
            case -2:
            case -1:
            case 50:
            case 56: {
                switch (this.selection) {
                    case 0: {
                        this.startScreen = null;
                        break;
                    }
                    case 1: {
                        this.optionsScreen = null;
                        break;
                    }
                    case 2: {
                        this.storeScreen = null;
                        break;
                    }
                    case 3: {
                        this.mapScreen = null;
                        break;
                    }
                    case 4: {
                        this.helpScreen = null;
                        break;
                    }
                    case 5: {
                        this.scoreScreen = null;
                        break;
                    }
                    case 6: {
                        this.creditScreen = null;
                        break;
                    }
                    case 7: {
                        this.shopScreen = null;
                        break;
                    }
                }
                this.selection = (byte)TextUtil.moveCursor(this.selection, this.itemCount, key, 6);
                // Guards against moveCursor returning a value past the last item.
                if (this.selection > this.itemCount - 1) {
                    this.selection = 0;
                }
                this.createSubScreen();
                this.game.clearKeys();
                break;
            }
            // Leaves the menu: clears main.inMenu, closes this screen and resets savedSelection so
            // the next menu starts on item 0 with no sub screen active.
            case -7: {
                this.main.inMenu = false;
                this.close();
                MenuScreen.savedSelection = 0;
                this.game.clearKeys();
                break;
            }
            // Opens the current sub screen; from the next key on, handleKey forwards input to it.
            case -6:
            case -5:
            case 53: {
                if (!MenuScreen.active) {
                    MenuScreen.active = true;
                }
                this.game.clearKeys();
                break;
            }
        }
        // Reached for every key while inactive, including codes the switch ignores and the close
        // key.
        GameScreen.nextState = 8;
        this.main.dirty |= 0x1;
    }
    
    /**
     * Assigns only the field for the current selection; a selection outside 0 to 7 builds nothing.
     * MapScreen is the one sub screen that is also given this menu.
     */
    private void createSubScreen() {
        switch (this.selection) {
            case 0: {
                this.startScreen = new StartScreen(this.main);
                break;
            }
            case 1: {
                this.optionsScreen = new OptionsScreen(this.main);
                break;
            }
            case 2: {
                this.storeScreen = new StoreScreen(this.main);
                break;
            }
            case 3: {
                this.mapScreen = new MapScreen(this.main, this);
                break;
            }
            case 4: {
                this.helpScreen = new HelpScreen(this.main);
                break;
            }
            case 5: {
                this.scoreScreen = new ScoreScreen(this.main);
                break;
            }
            case 6: {
                this.creditScreen = new CreditScreen(this.main);
                break;
            }
            case 7: {
                this.shopScreen = new ShopScreen(this.main);
                break;
            }
        }
    }
}
