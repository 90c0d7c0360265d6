/*
 * Callback pair: one reports a character key's checked state, one clears.
 */
package app.dialogs;

public interface LetterListener {
    void onLetterToggled(char key, boolean checked);
    void onClear();
}
