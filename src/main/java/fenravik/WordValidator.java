package fenravik;

import android.content.Context;

import com.sytetor.snapcheats.common.solver.Word;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import app.board.GameState;
import stats.SolveStats;

/**
 * The solver: the word list asset in a WordTrie, the user's CustomDictionary on top of it, and
 * MoveGenerator over both. Solves run on a worker thread while dictionary edits come from the UI
 * thread, so the trie is only touched under this object's lock.
 */
public class WordValidator {
    static final String WORD_LIST_ASSET = "words.txt";

    private final Context context;
    private final WordTrie trie = new WordTrie();
    private final MoveGenerator generator;
    /**
     * Set once the user's added words are in the trie, so they are merged only once per
     * WordValidator.
     */
    private boolean customWordsAdded;
    private List<Word> results = new ArrayList<>();

    public WordValidator(Context context) {
        this.context = context.getApplicationContext();
        generator = new MoveGenerator(trie, new BoardScorer(), this);
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(context.getAssets().open(WORD_LIST_ASSET)))) {
            String line;
            while ((line = reader.readLine()) != null) {
                trie.insert(line.trim());
            }
        } catch (IOException e) {
            throw new IllegalStateException("word list missing", e);
        }
    }

    public String getLanguage() {
        return "en";
    }

    /**
     * Called only from synchronized methods. The first call copies the user's added words into the
     * trie; later calls just return the dictionary.
     */
    private CustomDictionary dictionary() {
        CustomDictionary dictionary = CustomDictionary.getInstance(context);
        if (!customWordsAdded) {
            customWordsAdded = true;
            for (String word : dictionary.getAddedWords()) {
                trie.insert(word);
            }
        }
        return dictionary;
    }

    public synchronized boolean isWord(String word) {
        // A word the user removed is refused even when the word list has it.
        return trie.containsWord(word) && !dictionary().isRemoved(word);
    }

    public synchronized boolean isPrefix(String text) {
        return trie.hasPrefix(text);
    }

    public synchronized void onWordAdded(String word) {
        trie.insert(word);
    }

    public synchronized void onWordRemoved(String word) {
        trie.remove(word);
    }

    /**
     * Keeps the best-scoring copy of each placement, leaves out removed words, and sorts the moves
     * by score, highest first.
     */
    public synchronized void solve(GameState gameState, SolveStats stats) {
        CustomDictionary dictionary = dictionary();
        List<Word> moves = new ArrayList<>(generator.generateMoves(gameState));
        // Sorting before the loop means the copy of each placement that placements.add keeps is
        // the highest-priority one.
        Collections.sort(moves, (a, b) -> b.priority - a.priority);
        HashSet<String> placements = new HashSet<>();
        results = new ArrayList<>();
        for (Word move : moves) {
            // The same text at the same square in the same direction is one placement, e.g.
            // "cat/7/7/true".
            String placement = move.text + "/" + move.row + "/" + move.column + "/" + move.isVertical;
            if (!dictionary.isRemoved(move.text) && placements.add(placement)) {
                results.add(move);
            }
        }
    }

    /** A fresh list of the last solve's moves. */
    public synchronized List<Word> getResults() {
        // A copy, so a caller's changes never reach the stored results.
        return new ArrayList<>(results);
    }
}
