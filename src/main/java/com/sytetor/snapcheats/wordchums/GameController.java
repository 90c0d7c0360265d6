package com.sytetor.snapcheats.wordchums;

/**
 * The screen that a prompt hands back to when it closes: switchToGame opens the game.
 */
public interface GameController {
    /**
     * Called when a prompt closes and the game should come forward.
     */
    void switchToGame();
}
