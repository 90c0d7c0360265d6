/*
 * Stores words as a trie of TrieNodes in first-child/next-sibling form, where each level is a
 * linked list of letters searched linearly. insert adds one word, and load replaces the whole node
 * graph from a text format. findNode, hasPrefix and containsWord walk the trie the same way and
 * differ only in what they report. remove only unmarks a word's end. MoveGenerator starts its
 * searches at root directly.
 */
package fenravik;

import java.io.BufferedReader;
import java.io.IOException;

public class WordTrie {
    /**
     * Package-visible so move generation can start here. clear and load replace it rather than
     * changing the old nodes.
     */
    TrieNode root = new TrieNode();

    /**
     * Walks one level per character, reusing a node with the same letter or appending a new one at
     * the end of the sibling list, then marks the last node as a word end. An empty string changes
     * nothing, and inserting a word twice adds no nodes.
     */
    public void insert(String word) {
        TrieNode node = root;
        for (int i = 0; i < word.length(); ++i) {
            char c = word.charAt(i);
            if (node.child == null) {
                node.child = new TrieNode();
                node.child.letter = c;
                node = node.child;
            } else {
                TrieNode previous;
                if (node.child.letter != c) {
                    previous = node.child;
                    while (previous.sibling != null && previous.sibling.letter != c) {
                        previous = previous.sibling;
                    }
                    if (previous.sibling == null) {
                        previous.sibling = new TrieNode();
                        previous.sibling.letter = c;
                        node = previous.sibling;
                    } else {
                        node = previous.sibling;
                    }
                } else {
                    node = node.child;
                }
            }

            if (i == word.length() - 1) {
                node.endOfWord = true;
            }
        }
    }

    public void clear() {
        root = new TrieNode();
    }

    /**
     * Returns the node reached by spelling text, or null when a letter is missing; empty text
     * gives root. The node is found for any stored prefix, whether or not it ends a word.
     */
    public TrieNode findNode(String text) {
        TrieNode node = root;
        for (int i = 0; i < text.length(); ++i) {
            char c = text.charAt(i);
            if (node.child != null) {
                TrieNode previous;
                if (node.child.letter != c) {
                    previous = node.child;
                    while (previous.sibling != null && previous.sibling.letter != c) {
                        previous = previous.sibling;
                    }
                    if (previous.sibling == null) {
                        return null;
                    } else {
                        node = previous.sibling;
                    }
                } else {
                    node = node.child;
                }
            } else {
                return null;
            }
        }
        return node;
    }

    /**
     * True when text is a path in the trie. Empty text gives false, since result is set only at
     * the last character.
     */
    public boolean hasPrefix(String text) {
        boolean result = false;
        TrieNode node = root;
        for (int i = 0; i < text.length(); ++i) {
            char c = text.charAt(i);
            if (node.child != null) {
                TrieNode previous;
                if (node.child.letter != c) {
                    previous = node.child;
                    while (previous.sibling != null && previous.sibling.letter != c) {
                        previous = previous.sibling;
                    }
                    if (previous.sibling == null) {
                        return result;
                    } else {
                        node = previous.sibling;
                    }
                } else {
                    node = node.child;
                }
            } else {
                return result;
            }

            if (i == text.length() - 1) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Like hasPrefix, but the final node must also be marked as a word end, so removed words give
     * false.
     */
    public boolean containsWord(String text) {
        boolean result = false;
        TrieNode node = root;
        for (int i = 0; i < text.length(); ++i) {
            char c = text.charAt(i);
            if (node.child != null) {
                TrieNode previous;
                if (node.child.letter != c) {
                    previous = node.child;
                    while (previous.sibling != null && previous.sibling.letter != c) {
                        previous = previous.sibling;
                    }
                    if (previous.sibling == null) {
                        return result;
                    } else {
                        node = previous.sibling;
                    }
                } else {
                    node = node.child;
                }
            } else {
                return result;
            }

            if (i == text.length() - 1 && node.endOfWord) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Reads an optional first line starting with "v", then the node count, then one line per node.
     * Lines not 16 characters long are skipped without using an index. All nodes are created
     * first, so child and sibling indexes may point forward, and nodes[0] becomes root. Without a
     * count line the trie stays empty.
     */
    public void load(BufferedReader reader) throws IOException {
        clear();
        String line = reader.readLine();
        if (line != null && line.startsWith("v")) {
            line = reader.readLine();
        }
        if (line != null) {
            int nodeCount = Integer.valueOf(line);
            TrieNode nodes[] = new TrieNode[nodeCount];
            for (int i = 0; i < nodeCount; ++i) {
                nodes[i] = new TrieNode();
            }
            int index = 0;
            // Each node line has 16 hex digits: the first 8 hold the end-of-word flag (bit 0) and the
            // 1-based sibling index (above bit 8), the last 8 the letter (low byte) and the 1-based child index
            while ((line = reader.readLine()) != null) {
                if (line.length() == 16) {
                    String sibling = line.substring(0, 8);
                    // Example: "0000030100000261" gives letter 0x61, 'a', and child nodes[1] from
                    // 0x261 >> 8 = 2. It also gives end-of-word from 0x301 & 1 and sibling
                    // nodes[2] from 0x301 >> 8 = 3.
                    int child = Integer.parseInt(line.substring(8, 16), 16);

                    nodes[index].letter = (char) (child & 0x000000ff);
                    if ((child = child >> 8) != 0) {
                        nodes[index].child = nodes[child - 1];
                    }

                    // Integer.parseInt throws NumberFormatException for a half above 7fffffff, and
                    // more node lines than the count run past the array.
                    child = Integer.parseInt(sibling, 16);
                    nodes[index].endOfWord = ((child & 1) == 1);
                    if ((child = child >> 8) != 0) {
                        nodes[index].sibling = nodes[child - 1];
                    }

                    ++index;
                }
            }
            root = nodes[0];
        }
    }

    /**
     * Only clears the end mark. The nodes stay, so hasPrefix and findNode still find the text, and
     * longer words through it are kept.
     */
    public void remove(String word) {
        TrieNode node = findNode(word);
        if (node != null) {
            node.endOfWord = false;
        }
    }
}
