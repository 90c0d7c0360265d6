/*
 * Finds words a rack can play and scores them, adding each to the shared words list that
 * generateMoves clears and returns. Each row is scanned for anchors, empty squares next to a tile,
 * and buildCell precomputes each square's bonus and the letters that make a valid vertical cross
 * word. From an anchor, extendLeft grows a prefix from the trie into free squares on the left, and
 * extendRight continues through the anchor over existing tiles and rack letters. Vertical words
 * come from the same row search over a rotated copy of the board. Rack, partial word and score are
 * changed in place and restored after each branch.
 */
package fenravik;

import com.sytetor.snapcheats.common.solver.Word;
import app.board.GameState;
import app.board.Square;

import java.util.ArrayList;

public class MoveGenerator {
    private WordTrie trie;
    private BoardScorer scorer;
    private WordValidator validator;
    /**
     * Results of the latest generateMoves call. The same list is returned each time, so a later
     * call clears what an earlier caller holds.
     */
    ArrayList<Word> words;

    /**
     * One cross-word option for an empty square: bonusScore is the face value of the vertical
     * neighbours plus this letter, and letterValue is the letter's own value.
     */
    private class LetterScore {
        int bonusScore = 0;
        int letterValue = 0;
        char letter = ' ';
    }

    /**
     * Per-square data for the row being searched: anchored if any orthogonal neighbour holds a
     * tile, crossWord if a vertical neighbour does, and candidates holding the letters allowed
     * when crossWord is set.
     */
    private class CellInfo {
        Square square = new Square();
        boolean anchored = false;
        boolean crossWord = false;
        SquareBonus bonus = SquareBonus.NO_BONUS;

        ArrayList<LetterScore> candidates = new ArrayList<>();
    }

    public MoveGenerator(WordTrie trie, BoardScorer scorer, WordValidator validator) {
        this.trie = trie;
        this.scorer = scorer;
        this.validator = validator;
        words = new ArrayList<>();
    }

    /**
     * Builds the part of the word left of the anchor from rack letters alone. col is where the
     * prefix currently starts, and each added letter moves it one left. Letters are still appended
     * to text, because the whole prefix is laid out ending just before anchorCol once extendRight
     * records the word. openDistance caps the prefix length.
     */
    private void extendLeft(Word word, ArrayList<Character> rack, ArrayList<CellInfo> board,
                            TrieNode parent, int anchorCol, int row, int col, boolean isTransposed,
                            int openDistance, boolean isSmallBoard, boolean useBoardBonuses,
                            Square[][] originalBoard) {
        // Tries the current prefix, the empty one included, whenever the square before its start
        // is empty or off the board, so the word cannot run into a tile.
        if (col == 0 || board.get(col - 1).square.isEmpty()) {
            extendRight(word, rack, board, parent, row, anchorCol, true,
                    0, isTransposed, isSmallBoard, useBoardBonuses, originalBoard);
        }

        if (openDistance > 0) {
            CellInfo current = board.get(col);
            if (current.square.isEmpty()) {
                TrieNode node = parent.child;
                while (node != null) {
                    // Each trie letter is tried with a matching rack tile and, separately, with a
                    // blank, so both scorings are explored.
                    if (rack.contains(node.letter)) {
                        // Removes by position, because rack.remove(node.letter) would widen the
                        // char to an int index.
                        int index = rack.indexOf(node.letter);
                        rack.remove(index);
                        word.text += node.letter;
                        word.tilesUsed++;
                        extendLeft(word, rack, board, node, anchorCol, row,
                                col - 1, isTransposed, openDistance - 1, isSmallBoard, useBoardBonuses,
                                originalBoard);
                        // Undoes the steps in reverse, so rack, text and tilesUsed are as before
                        // when the next sibling letter is tried.
                        word.tilesUsed--;
                        word.text = word.text.substring(0, word.text.length() - 1);
                        rack.add(node.letter);
                    }

                    // '.' in the rack stands for a blank tile
                    if (rack.contains('.')) {
                        int index = rack.indexOf('.');
                        rack.remove(index);
                        word.text += node.letter;
                        word.tilesUsed++;
                        // Marks this position as played from a blank; removeBlank below must use
                        // the same index, so it runs before text is shortened.
                        word.addBlank(word.text.length() - 1);
                        extendLeft(word, rack, board, node, anchorCol, row,
                                col - 1, isTransposed, openDistance - 1, isSmallBoard, useBoardBonuses,
                                originalBoard);
                        word.removeBlank(word.text.length() - 1);
                        word.tilesUsed--;
                        word.text = word.text.substring(0, word.text.length() - 1);
                        rack.add('.');
                    }

                    node = node.sibling;
                }
            } else {
                // An occupied square is followed only along the trie letter equal to its tile, and
                // no rack tile is used.
                TrieNode node = parent.child;
                while (node != null) {
                    if (node.letter == current.square.getLowerCase()) {
                        word.text += node.letter;
                        extendLeft(word, rack, board, node, anchorCol, row,
                                col - 1, isTransposed, openDistance - 1, isSmallBoard, useBoardBonuses,
                                originalBoard);
                        word.text = word.text.substring(0, word.text.length() - 1);
                    }

                    node = node.sibling;
                }
            }
        }
    }

    /**
     * Searches one row of the given board, which is the rotated one when isTransposed is set. A
     * row with no tile in it or in an adjacent row can hold no anchor and is skipped. Anchors are
     * handled from left to right. maxLeft counts the empty non-anchor squares since the previous
     * anchor; these touch no tile, so prefix letters there need no cross check.
     */
    private void searchRow(int row, Square[][] originalBoard, Square[] rack, boolean isTransposed, boolean isSmallBoard, boolean useBoardBonuses) {
        if (!hasNeighbourTiles(row, originalBoard)) {
            return;
        }

        ArrayList<Character> rackLetters = new ArrayList<>();
        ArrayList<CellInfo> cells = new ArrayList<>();

        for (int i = 0; i < rack.length; i++) {
            rackLetters.add(rack[i].getLowerCase());
        }

        for (int col = 0; col < originalBoard[row].length; col++) {
            cells.add(buildCell(row, col, originalBoard, isTransposed, isSmallBoard, useBoardBonuses));
        }

        int maxLeft = 0;
        int previousAnchor = -1;
        for (int col = 0; col < originalBoard[row].length; col++) {
            CellInfo current = cells.get(col);
            if (current.anchored) {
                // Example: anchors at columns 3 and 8 give the second one maxLeft 8 - 3 - 1 = 4,
                // and a first anchor at column 2 gets 2 - (-1) - 1 = 2.
                maxLeft = col - previousAnchor - 1;
                previousAnchor = col;

                if (col > 0 && cells.get(col - 1).square.isEmpty() == false) {
                    // Tiles already left of the anchor form the start of the word
                    int colIndex = col - 1;
                    Word original = new Word("");
                    // Example: tiles c and a at columns 3 and 4, with the anchor at 5, are read
                    // right to left into "ca". A blank among them is then marked by its offset, 0
                    // for column 3 and 1 for column 4.
                    while (colIndex >= 0 && cells.get(colIndex).square.isEmpty() == false) {
                        original.text = cells.get(colIndex).square.getLowerCase() + original.text;
                        colIndex--;
                    }
                    for (int i = col - original.text.length(); i < col; i++) {
                        if (cells.get(i).square.blank) {
                            original.addBlank(i - (col - original.text.length()));
                        }
                    }

                    // Only continues when the existing tiles start a dictionary word;
                    // trie.findNode may return null, which extendRight treats as no moves.
                    if (validator.isPrefix(original.text)) {
                        extendRight(original, rackLetters, cells, trie.findNode(original.text), row, col, true,
                                0, isTransposed, isSmallBoard, useBoardBonuses, originalBoard);
                    }
                } else {
                    // With an empty square left of the anchor, the prefix comes from the rack,
                    // limited to maxLeft squares.
                    Word empty = new Word("");
                    extendLeft(empty, rackLetters, cells, trie.root, col, row, col, isTransposed,
                            maxLeft, isSmallBoard, useBoardBonuses, originalBoard);
                }
            }
        }
    }

    /**
     * Extends partial rightward from col, one square per call, following node through the trie.
     * score carries the cross-word points of tiles placed so far, and scorer.score adds the main
     * word's points when a word is recorded. isLeftPart is true only for the call at the anchor,
     * so a recorded word covers at least the anchor square.
     */
    private void extendRight(Word partial, ArrayList<Character> rack, ArrayList<CellInfo> board,
                   TrieNode node, int row, int col, boolean isLeftPart, int score,
                   boolean isTransposed, boolean isSmallBoard, boolean useBoardBonuses,
                   Square[][] originalBoard) {
        // A null node means the text is not in the trie, which ends this branch.
        if (node == null) return;

        // Records a word only when the trie marks its end, the square after it is empty or off the
        // board, and it has at least two letters.
        if (node.endOfWord && isLeftPart == false &&
                (col == board.size() || (col < board.size() && board.get(col).square.isEmpty())) &&
                partial.text.length() >= 2) {
            // Stores a new Word built from partial rather than partial itself, which keeps
            // changing as the search backtracks.
            Word complete = new Word(partial);

            // Bonuses go only to squares empty on the board, that is the newly placed tiles. Blank
            // tiles already on the board are marked by their offset in the word.
            for (int i = 0; i < complete.text.length(); i++) {
                if (board.get(col - complete.text.length() + i).square.isEmpty()) {
                    complete.putBonus(board.get(col - complete.text.length() + i).bonus, i);
                }
                if (board.get(col - complete.text.length() + i).square.blank) {
                    complete.addBlank(i);
                }
            }

            // On the rotated board a row is an original column counted from the right, and a
            // column is an original row. With size 15, a word at rotated row 4 starting at column
            // 6 is placed at original row 6, column 15 - 4 - 1 = 10.
            if (isTransposed) {
                complete.row = col - complete.text.length();
                complete.column = board.size() - row - 1;
            } else {
                complete.row = row;
                complete.column = col - complete.text.length();
            }
            // isVertical marks moves found on the transposed board.
            complete.isVertical = isTransposed;
            complete.priority = score + scorer.score(complete);

            words.add(complete);
        }

        if (col < board.size()) {
            CellInfo current = board.get(col);

            if (current.square.isEmpty()) {
                node = node.child;
                while (node != null) {
                    if (rack.contains(node.letter) || rack.contains('.')) {
                        int letterScore = 0;
                        int blankScore = 0;
                        boolean found = false;

                        // At most one candidate matches, since buildCell adds each letter once;
                        // with no match both scores stay 0.
                        for (LetterScore letter : current.candidates) {
                            if (letter.letter == node.letter) {
                                SquareBonus bonus;

                                // The bonus comes from the square of the board passed in, or from
                                // the scorer's layout, where a rotated position is first mapped
                                // back to original coordinates.
                                if (useBoardBonuses) {
                                    bonus = originalBoard[row][col].bonus;
                                } else {
                                    if (isTransposed) {
                                        bonus = scorer.bonusAt(col, board.size() - row - 1, isSmallBoard);
                                    } else {
                                        bonus = scorer.bonusAt(row, col, isSmallBoard);
                                    }
                                }

                                // Example: bonusScore 5 and letterValue 1 on a DL square give 6
                                // for a rack tile, whose letter counts twice, and 4 for a blank,
                                // which scores nothing. On a DW square they become 10 and 8.
                                letterScore = letter.bonusScore;
                                blankScore = letter.bonusScore - letter.letterValue;
                                if (rack.contains(node.letter)) {
                                    if (bonus == SquareBonus.DL_BONUS) {
                                        letterScore += letter.letterValue;
                                    } else if (bonus == SquareBonus.TL_BONUS) {
                                        letterScore += letter.letterValue * 2;
                                    }
                                } else {
                                    letterScore -= letter.letterValue;
                                }
                                if (bonus == SquareBonus.DW_BONUS) {
                                    letterScore = 2 * letterScore;
                                    blankScore = 2 * blankScore;
                                } else if (bonus == SquareBonus.TW_BONUS) {
                                    letterScore = 3 * letterScore;
                                    blankScore = 3 * blankScore;
                                }
                                found = true;
                            }
                        }

                        // A square with a vertical neighbour only takes letters forming a valid cross word
                        if (found || !current.crossWord) {
                            if (rack.contains(node.letter)) {
                                int index = rack.indexOf(node.letter);
                                rack.remove(index);
                                // The tile's cross-word points count only while the branch below
                                // is explored and are taken off afterwards, because the sibling
                                // loop reuses score.
                                score += letterScore;
                                partial.text += node.letter;
                                partial.tilesUsed++;
                                extendRight(partial, rack, board, node, row, col + 1, false, score,
                                        isTransposed, isSmallBoard, useBoardBonuses, originalBoard);
                                partial.tilesUsed--;
                                partial.text = partial.text.substring(0, partial.text.length() - 1);
                                score -= letterScore;
                                rack.add(node.letter);
                            }

                            if (rack.contains('.')) {
                                int index = rack.indexOf('.');
                                rack.remove(index);
                                // The blank's index is the current text length, the position the
                                // new letter is about to take; removeBlank below uses the same
                                // value after text is shortened.
                                partial.addBlank(partial.text.length());
                                score += blankScore;
                                partial.text += node.letter;
                                partial.tilesUsed++;
                                extendRight(partial, rack, board, node, row, col + 1, false, score,
                                        isTransposed, isSmallBoard, useBoardBonuses, originalBoard);
                                partial.tilesUsed--;
                                partial.text = partial.text.substring(0, partial.text.length() - 1);
                                rack.add('.');
                                partial.removeBlank(partial.text.length());
                                score -= blankScore;
                            }
                        }
                    }
                    node = node.sibling;
                }
            } else {
                node = node.child;
                while (node != null) {
                    // An occupied square is matched against its tile's letter, using no rack tile
                    // and leaving score unchanged.
                    if (node.letter == current.square.getLowerCase()) {
                        partial.text += current.square.getLowerCase();
                        extendRight(partial, rack, board, node, row, col + 1, false, score,
                                isTransposed, isSmallBoard, useBoardBonuses, originalBoard);
                        partial.text = partial.text.substring(0, partial.text.length() - 1);
                    }
                    node = node.sibling;
                }
            }
        }
    }

    /**
     * True when this row or the row directly above or below has a tile.
     */
    private boolean hasNeighbourTiles(int row, Square[][] board) {
        for (int col = 0; row > 0 && col < board[row - 1].length; col++) {
            if (!board[row - 1][col].isEmpty()) {
                return true;
            }
        }
        for (int col = 0; col < board[row].length; col++) {
            if (!board[row][col].isEmpty()) {
                return true;
            }
        }
        for (int col = 0; row < board[row].length - 1 && col < board[row + 1].length; col++) {
            if (!board[row + 1][col].isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Collects what extendRight needs for one square. An occupied square keeps only its square and
     * bonus. For an empty square, the vertical runs of tiles touching it are read as text in the
     * original board's reading order, and the face values of their non-blank tiles are summed.
     * Each letter that completes them into a dictionary word becomes a candidate.
     */
    private CellInfo buildCell(int row, int col, Square[][] originalBoard, boolean isTransposed, boolean isSmallBoard, boolean useBoardBonuses) {
        CellInfo cell = new CellInfo();

        cell.square = originalBoard[row][col];

        if (useBoardBonuses) {
            cell.bonus = cell.square.bonus;
        } else if (isTransposed) {
            cell.bonus = scorer.bonusAt(col, originalBoard.length - row - 1, isSmallBoard);
        } else {
            cell.bonus = scorer.bonusAt(row, col, isSmallBoard);
        }

        if (!originalBoard[row][col].isEmpty()) {
            return cell;
        }

        boolean tileAbove = false, tileBelow = false;

        if (row > 0 && !originalBoard[row - 1][col].isEmpty()) {
            tileAbove = true;
            cell.anchored = true;
            cell.crossWord = true;
        }

        if (row < originalBoard.length - 1 && !originalBoard[row + 1][col].isEmpty()) {
            tileBelow = true;
            cell.anchored = true;
            cell.crossWord = true;
        }

        if ((col > 0 && !originalBoard[row][col - 1].isEmpty()) ||
                (col < originalBoard[row].length - 1 && !originalBoard[row][col + 1].isEmpty())) {
            cell.anchored = true;
        }

        String aboveText = "";
        int aboveScore = 0;
        String belowText = "";
        int belowScore = 0;

        if (tileAbove) {
            int rowIndex;

            // On the rotated board, squares above are original squares to the right, so they are
            // read upward, nearest first, to give left-to-right order.
            if (isTransposed) {
                rowIndex = row - 1;
                while (rowIndex >= 0 && !originalBoard[rowIndex][col].isEmpty()) {
                    aboveText += originalBoard[rowIndex][col].getLowerCase();
                    if (!originalBoard[rowIndex][col].blank) {
                        aboveScore += scorer.letterValue(originalBoard[rowIndex][col].letter);
                    }
                    rowIndex--;
                }
            } else {
                // On the original board, the top of the run is found first, and the run is then
                // read downward to the square above this one.
                int start = row - 1;
                rowIndex = row - 1;
                while (rowIndex >= 0 && !originalBoard[rowIndex][col].isEmpty()) {
                    --start;
                    --rowIndex;
                }
                rowIndex = start + 1;
                while (rowIndex < row) {
                    aboveText += originalBoard[rowIndex][col].getLowerCase();
                    if (!originalBoard[rowIndex][col].blank) {
                        aboveScore += scorer.letterValue(originalBoard[rowIndex][col].letter);
                    }
                    rowIndex++;
                }
            }
        }

        if (tileBelow) {
            int rowIndex;

            // On the rotated board, squares below are original squares to the left, so the far end
            // of the run is found and it is read back toward this square.
            if (isTransposed) {
                rowIndex = row + 1;
                while (rowIndex < originalBoard.length && !originalBoard[rowIndex][col].isEmpty()) {
                    rowIndex++;
                }
                rowIndex--;
                while (rowIndex > row) {
                    belowText += originalBoard[rowIndex][col].getLowerCase();
                    if (!originalBoard[rowIndex][col].blank) {
                        belowScore += scorer.letterValue(originalBoard[rowIndex][col].letter);
                    }
                    rowIndex--;
                }
            } else {
                rowIndex = row + 1;
                while (rowIndex < originalBoard.length && !originalBoard[rowIndex][col].isEmpty()) {
                    belowText += originalBoard[rowIndex][col].getLowerCase();
                    if (!originalBoard[rowIndex][col].blank) {
                        belowScore += scorer.letterValue(originalBoard[rowIndex][col].letter);
                    }
                    rowIndex++;
                }
            }
        }

        // Example: unrotated, with "ca" above and nothing below, each letter x forms "ca" + x. If
        // "cat" is a word, 't' is kept with bonusScore value(c) + value(a) + value(t).
        if (tileAbove || tileBelow) {
            // The bound runs to 27 letters, one past 'z'. Only letters that make a valid cross
            // word are kept.
            for (char letter = 'a'; letter - 'a' <= 26; letter++) {
                String word = "";

                // Rotated, the below text comes first and the above text last, which matches the
                // original left-to-right order.
                if (isTransposed) {
                    if (tileBelow) {
                        word = belowText;
                    }
                    word += letter;
                    if (tileAbove) {
                        word += aboveText;
                    }
                } else {
                    if (tileAbove) {
                        word = aboveText;
                    }
                    word += letter;
                    if (tileBelow) {
                        word += belowText;
                    }
                }

                if (validator.isWord(word)) {
                    LetterScore candidate = new LetterScore();
                    candidate.letter = letter;
                    candidate.bonusScore = aboveScore + belowScore + scorer.letterValue(letter);
                    candidate.letterValue = scorer.letterValue(letter);
                    cell.candidates.add(candidate);
                }
            }
        }

        return cell;
    }

    /**
     * On an empty game, the first word goes through the centre square, which uses the same index
     * for row and column. Otherwise each original row is searched for horizontal words. Then a
     * rotated copy is built where original square (r, c) lands at (size - c - 1, r), and its rows
     * are searched for vertical words.
     */
    public ArrayList<Word> generateMoves(GameState gameState) {
        words.clear();

        Square[][] originalBoard = gameState.getBoard();
        Square[][] transposedBoard = new Square[originalBoard.length][originalBoard[0].length];
        int boardSize = originalBoard.length;

        if (gameState.isEmpty()) {
            // The first word is placed through the centre square
            int centerRow = gameState.isFastPlay() ? 5 : 7;

            ArrayList<Character> rackLetters = new ArrayList<>();
            ArrayList<CellInfo> originalCells = new ArrayList<>();
            ArrayList<CellInfo> transposedCells = new ArrayList<>();

            for (int i = 0; i < gameState.getRack().length; i++) {
                rackLetters.add(gameState.getRack()[i].getLowerCase());
            }
            for (int col = 0; col < originalBoard[centerRow].length; col++) {
                originalCells.add(buildCell(centerRow, col, originalBoard, false, gameState.isFastPlay(), gameState.isUseCustomBoard()));
                transposedCells.add(buildCell(col, centerRow, originalBoard, true, gameState.isFastPlay(), gameState.isUseCustomBoard()));
            }

            // On an empty board no tile touches the centre, so the centre square is marked as the
            // anchor by hand.
            originalCells.get(centerRow).anchored = true;

            Word emptyWord = new Word("");

            // The left part may reach the board's left edge.
            extendLeft(emptyWord, rackLetters, originalCells, trie.root, centerRow, centerRow,
                    centerRow, false, centerRow, gameState.isFastPlay(),
                    gameState.isUseCustomBoard(), originalBoard);

            // A vertical first word is searched only on a custom board that the scorer does not
            // report as empty.
            if (gameState.isUseCustomBoard() && !scorer.isBoardEmpty(gameState)) {
                extendLeft(new Word(""), rackLetters, transposedCells, trie.root, centerRow, centerRow,
                        centerRow, true, centerRow - 1, gameState.isFastPlay(),
                        gameState.isUseCustomBoard(), transposedBoard);
            }
        } else {
            for (int row = 0; row < boardSize; row++) {
                searchRow(row, originalBoard, gameState.getRack(), false, gameState.isFastPlay(), gameState.isUseCustomBoard());
            }
            for (int row = 0; row < boardSize; row++) {
                for (int col = 0; col < boardSize; col++) {
                    // Example: with size 15, original (0, 14) goes to rotated (0, 0), and (0, 0)
                    // goes to (14, 0).
                    transposedBoard[boardSize - col - 1][row] = originalBoard[row][col];
                }
            }
            // Rotated rows from last to first are the original columns from left to right.
            for (int row = boardSize - 1; row >= 0; row--) {
                searchRow(row, transposedBoard, gameState.getRack(), true, gameState.isFastPlay(), gameState.isUseCustomBoard());
            }
        }
        return words;
    }
}
