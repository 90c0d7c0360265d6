/*
 * Keeps the user's word additions and removals, plus the server's, as four string sets in one
 * shared instance, persisted in the default SharedPreferences under per-language keys. Each
 * addWord or removeWord call logs an analytics event, updates the user sets, writes all four back
 * with save, and tells the application's solver through onWordAdded or onWordRemoved. isRemoved
 * combines the sets into one answer. The sets are read when the instance is built and again only
 * on reload.
 */
package fenravik;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import app.SolverApplication;
import analytics.Analytics;

import java.util.HashSet;
import java.util.Set;

public class CustomDictionary {
    /**
     * User-made changes. After addWord or removeWord on a word, it is in at most one of these two
     * sets, since each call moves it out of the other.
     */
    private Set<String> addedWords;
    private Set<String> removedWords;

    /**
     * Server-side changes. No method here changes them except load; they decide whether undoing a
     * user change must leave an explicit entry behind.
     */
    private Set<String> serverAddedWords;
    private Set<String> serverRemovedWords;

    private CustomDictionary(Context context) {
        load(context);
    }

    private static CustomDictionary instance;

    /**
     * Creates the instance on the first call, loading with that call's context; later calls return
     * it unchanged and ignore their context.
     */
    public static CustomDictionary getInstance(Context context) {
        if (instance == null) instance = new CustomDictionary(context);
        return instance;
    }

    /**
     * Suffixes keys with the solver's current language unless it is "en", so each language has its
     * own four sets: for "fr", "added_words_key" becomes "added_words_key_fr".
     */
    private String localizeKey(Context context, String key) {
        String language = ((SolverApplication) context.getApplicationContext())
                .getSolver().getLanguage();
        if (language.equals("en")) {
            return key;
        } else {
            return key + "_" + language;
        }
    }

    private void load(Context context) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        // The stored sets must not be changed in place, so each is copied before save writes it
        // back.
        addedWords = new HashSet<>(settings.getStringSet(localizeKey(context, "added_words_key"),
                new HashSet<String>()));
        removedWords = new HashSet<>(settings.getStringSet(localizeKey(context, "removed_words_key"),
                new HashSet<String>()));

        serverAddedWords = new HashSet<>(settings.getStringSet(localizeKey(context, "server_added_words_key"),
                new HashSet<String>()));
        serverRemovedWords = new HashSet<>(settings.getStringSet(localizeKey(context, "server_removed_words_key"),
                new HashSet<String>()));
    }

    /**
     * Writes all four sets under the keys of the language current now, which differs from the one
     * load used if the language changed without reload. commit writes synchronously.
     */
    private void save(Context context) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(
                context.getApplicationContext());
        SharedPreferences.Editor editor = settings.edit();
        editor.putStringSet(localizeKey(context, "added_words_key"), addedWords);
        editor.putStringSet(localizeKey(context, "removed_words_key"), removedWords);
        editor.putStringSet(localizeKey(context, "server_added_words_key"), serverAddedWords);
        editor.putStringSet(localizeKey(context, "server_removed_words_key"), serverRemovedWords);
        editor.commit();
    }

    /**
     * Undoes an earlier user removal when there is one, otherwise records a new addition. A word
     * already in addedWords is only logged; nothing is saved and the solver is not told.
     */
    public void addWord(String word, Context context) {
        /* Always operate on lowercase strings */
        String lowercaseWord = word.toLowerCase();

        Analytics.logEvent(context, "custom_dictionary_management", "word_added", lowercaseWord);

        // Example: a word the user removed earlier is taken out of removedWords. If the server
        // also removed it, an explicit addedWords entry is kept, or isRemoved would still report
        // it through serverRemovedWords.
        if (removedWords.contains(lowercaseWord)) {
            removedWords.remove(lowercaseWord);

            if (serverRemovedWords.contains(lowercaseWord)) {
                addedWords.add(lowercaseWord);
                ((SolverApplication) context.getApplicationContext()).getSolver().onWordAdded(
                        lowercaseWord);
            }

            save(context);

            ((SolverApplication) context.getApplicationContext()).getSolver().onWordAdded(lowercaseWord);
        } else if (!addedWords.contains(lowercaseWord)) {
            addedWords.add(lowercaseWord);
            save(context);
            ((SolverApplication) context.getApplicationContext()).getSolver().onWordAdded(lowercaseWord);
        }
    }

    /**
     * Returns the live set, not a copy; changes made through it are written by the next save.
     */
    public Set<String> getAddedWords() {
        return addedWords;
    }

    public Set<String> getRemovedWords() {
        return removedWords;
    }

    public Set<String> getServerAddedWords() {
        return serverAddedWords;
    }

    public Set<String> getServerRemovedWords() {
        return serverRemovedWords;
    }

    /**
     * Removed if the user removed it, or if the server removed it and the user has not added it
     * back. The word is looked up as given, while addWord and removeWord store lowercase forms.
     */
    public boolean isRemoved(String word) {
        return removedWords.contains(word) || (serverRemovedWords.contains(word) && !addedWords
                .contains(word));
    }

    /**
     * Rereads all four sets and replaces the in-memory ones, dropping unsaved changes made through
     * the getters; this is how another language's keys are picked up.
     */
    public void reload(Context context) {
        load(context);
    }

    /**
     * Mirror of addWord: undoes a user addition if there is one, keeping an explicit removedWords
     * entry when the server had added the word; otherwise records a new removal.
     */
    public void removeWord(String word, Context context) {
        /* Always operate on lowercase strings */
        String lowercaseWord = word.toLowerCase();

        Analytics.logEvent(context, "custom_dictionary_management", "word_removed", lowercaseWord);

        if (addedWords.contains(lowercaseWord)) {
            addedWords.remove(lowercaseWord);

            if (serverAddedWords.contains(lowercaseWord)) {
                removedWords.add(lowercaseWord);
                ((SolverApplication) context.getApplicationContext()).getSolver().onWordRemoved(
                        lowercaseWord);
            }

            save(context);

            ((SolverApplication) context.getApplicationContext()).getSolver().onWordRemoved(lowercaseWord);
        } else if (!removedWords.contains(lowercaseWord)) {
            removedWords.add(lowercaseWord);
            save(context);

            ((SolverApplication) context.getApplicationContext()).getSolver().onWordRemoved(lowercaseWord);
        }
    }
}
