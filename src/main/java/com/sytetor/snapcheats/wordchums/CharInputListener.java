package com.sytetor.snapcheats.wordchums;

/**
 * Callback for a chosen letter on a given tile.
 */
public interface CharInputListener {
    void onLetterSelected(int tileIndex, char letter, boolean isBlank);
}
