package store;

/**
 * The store flavour of the build: GOOGLE works from notifications alone, the others draw over the
 * game and need SYSTEM_ALERT_WINDOW; AMAZON uses the Amazon store's links and badges.
 */
public enum AppTheme {
    GOOGLE,
    /**
     * The Google flavour that draws over the game.
     */
    GOOGLE_OVERLAY,
    AMAZON
}
