/*
 * Lists the words stored beneath a trie node by a depth-first walk, building each from a given
 * prefix plus the letters on the path. Words come out in the trie's child-then-sibling order.
 */
package fenravik;

import java.util.ArrayList;
import java.util.List;

public class WordCollector {
    private BoardScorer scorer;
    private int boardSize;
    private int letterCount;

    public WordCollector(BoardScorer scorer, int boardSize, int letterCount) {
        this.scorer = scorer;
        this.boardSize = boardSize;
        this.letterCount = letterCount;
    }

    /**
     * The prefix must already spell the path to node, since node's own letter is not added. words
     * is filled in place and returned.
     */
    private List<String> collectWords(TrieNode node, String prefix, List<String> words) {
        if (node.endOfWord) {
            words.add(prefix);
        }

        if (node.child != null) {
            TrieNode child = node.child;
            String childPrefix = prefix + child.letter;
            collectWords(child, childPrefix, words);

            TrieNode sibling = child;
            while (sibling.sibling != null) {
                sibling = sibling.sibling;
                String siblingPrefix = prefix + sibling.letter;
                collectWords(sibling, siblingPrefix, words);
            }
        }

        return words;
    }

    /**
     * Example: for a trie holding "ca" and "cat", passing "ca" with the node reached by "ca" gives
     * ["ca", "cat"]; passing the root with "" lists all stored words.
     */
    public List<String> findWords(String prefix, TrieNode node) {
        List<String> words = new ArrayList<>();
        return collectWords(node, prefix, words);
    }
}
