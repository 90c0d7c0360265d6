package fenravik;

/**
 * Trie node with first-child and next-sibling links.
 */
public class TrieNode {
    public char letter = '\0';
    public TrieNode child = null;
    public TrieNode sibling = null;
    public boolean endOfWord = false;
}
