/*
 * Receives the word that the user asks to disable from the definition dialog.
 */
package dictionary.ui;

public interface WordListener {
   void disableWord(String word);
}
