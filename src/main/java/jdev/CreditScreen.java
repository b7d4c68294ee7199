package jdev;

/**
 * Page 6: who made the game, from text block 6.
 */
final class CreditScreen extends HelpScreen {
    /**
     * Only the block number differs from a plain HelpScreen.
     */
    CreditScreen(GameCanvas main) {
        super(main, 6);
    }
}
