package com.sytetor.snapcheats.wordchums;

/**
 * Callback for a chosen letter in a given row.
 */
public interface CharInputListener {
    void onLetterSelected(int row, char letter, boolean initialLoad);
}
