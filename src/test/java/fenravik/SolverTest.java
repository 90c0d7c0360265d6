/*
 * Runs the application's word validator on small hand-built game states and checks the moves it
 * returns: their order, their scores, their places and that every word they form is listed.
 * state() builds an empty square board, optionally lays one word across from a given cell, and
 * turns a rack string into tiles with dots as blanks. solve() runs the validator and reads back
 * its result list. One test lays each move on a fresh board and reads every cross word it makes.
 * The last one edits the custom dictionary and reloads it between solves.
 */
package fenravik;

import static org.junit.Assert.*;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.sytetor.snapcheats.common.solver.Word;
import com.sytetor.snapcheats.wordchums.SnapAssistWordChumsApplication;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.board.GameState;
import app.board.Square;
import stats.SolveStats;

@RunWith(RobolectricTestRunner.class)
public class SolverTest {
    /**
     * The Robolectric application cast to the app's own class, which provides the word validator.
     */
    private final SnapAssistWordChumsApplication app = (SnapAssistWordChumsApplication) RuntimeEnvironment.getApplication();

    /**
     * A size of 11 sets the fourth GameState argument, which selects the fast play board; col plus
     * the length of across must not exceed size.
     */
    static GameState state(String rack, int size, int row, int col, String across) {
        Square[][] board = new Square[size][size];
        for (Square[] line : board) for (int i = 0; i < size; i++) line[i] = new Square();
        for (int i = 0; i < across.length(); i++) board[row][col + i] = new Square(across.charAt(i), false);
        Square[] tiles = new Square[rack.length()];
        // A dot becomes a tile created with true; every other character becomes a plain tile.
        for (int i = 0; i < tiles.length; i++) tiles[i] = new Square(rack.charAt(i), rack.charAt(i) == '.');
        return new GameState("test", tiles, board, size == 11, false, false);
    }

    private List<Word> solve(GameState state) {
        WordValidator validator = app.getWordValidator();
        // getResults() reads what the last solve() left in the validator, so the two calls must
        // stay in this order.
        validator.solve(state, new SolveStats());
        return validator.getResults();
    }

    @Test
    public void firstMoveScoresLettersBonusesAndBingo() {
        List<Word> results = solve(state("example", 15, 0, 0, ""));
        Word best = results.get(0);
        // e1 x8*2(DL at column 3) a1 m3 p3 l1 e1 = 26, x2 for the start square, +50 for all 7 tiles
        assertEquals("example", best.text);
        assertEquals(102, best.priority);
        // Row 7, columns 2 to 8, covers the middle column 7 and puts the x on column 3.
        assertEquals(7, best.row);
        assertEquals(2, best.column);
        assertFalse(best.isVertical);
        // Results must be sorted by priority, highest first; ties may come in any order.
        for (int i = 1; i < results.size(); i++) {
            assertTrue(results.get(i - 1).priority >= results.get(i).priority);
        }
        // On the fast play board the best start is at the left edge: x8*3 on the triple letter.
        best = solve(state("example", 11, 0, 0, "")).get(0);
        assertEquals(84, best.priority);
        assertEquals(0, best.column);
    }

    @Test
    public void movesOnABoardFormOnlyListedWords() throws IOException {
        // The list is read from the source assets relative to the working directory, so the test
        // must run from the module root.
        Set<String> words = new HashSet<>(Files.readAllLines(Paths.get("src/main/assets/words.txt")));
        // cat lies across row 7 from column 6, and the rack holds one blank.
        GameState state = state("sdoe.rn", 15, 7, 6, "cat");
        List<Word> results = solve(state);
        // More than 20 moves are required, so an empty result cannot pass the loops below.
        assertTrue(results.size() > 20);
        Set<String> placements = new HashSet<>();
        for (Word w : results) {
            // A placement, made of word, row, column and direction, may appear only once.
            assertTrue(placements.add(w.text + w.row + "," + w.column + w.isVertical));
            // Each move is laid on the board of a new GameState built from the test state.
            Square[][] board = new GameState(state).getBoard();
            for (int i = 0; i < w.text.length(); i++) {
                int r = w.row + (w.isVertical ? i : 0), c = w.column + (w.isVertical ? 0 : i);
                // Each letter either fills an empty square or matches the letter already there.
                assertTrue(board[r][c].isEmpty() || board[r][c].getLowerCase() == w.text.charAt(i));
                board[r][c] = new Square(w.text.charAt(i), false);
            }
            assertTrue(w.text, words.contains(w.text));
            for (int i = 0; i < w.text.length(); i++) {
                int r = w.row + (w.isVertical ? i : 0), c = w.column + (w.isVertical ? 0 : i);
                // For each letter, the word running the other way through it is read back; a lone
                // letter is not a word and passes.
                String cross = crossWord(board, r, c, !w.isVertical);
                assertTrue(w.text + " makes " + cross, cross.length() < 2 || words.contains(cross));
            }
        }
    }

    @Test
    public void extendsALoneBoardLetter() {
        GameState state = state("xe", 15, 7, 7, "a");
        // With t below the a, axe must extend the a to the right using the x and e from the rack.
        state.getBoard()[8][7] = new Square('t', false);
        boolean found = false;
        for (Word w : solve(state)) {
            found |= w.text.equals("axe") && w.row == 7 && w.column == 7 && !w.isVertical;
        }
        assertTrue(found);
    }

    @Test
    public void aBlankOnACrossWordAddsNoLetterPointsToIt() {
        // "too" below the h at (4,4): a blank o under the h makes "ho" worth h4 only, and the real
        // o on the triple letter at (5,5) scores 3: t1 + 0 + o3 + 4 = 8.
        for (Word w : solve(state("to.", 15, 4, 4, "h"))) {
            // Only the placement one row below the h, starting one column to its left, is checked.
            if (w.text.equals("too") && w.row == 5 && w.column == 3 && !w.isVertical) {
                assertEquals(8, w.priority);
                return;
            }
        }
        fail("too not found");
    }

    /** The word through (r, c) across the move's direction. */
    private static String crossWord(Square[][] board, int r, int c, boolean down) {
        // One step along the chosen line: down moves by rows, across moves by columns.
        int dr = down ? 1 : 0, dc = down ? 0 : 1;
        // Backs up to the first letter of the run, then reads forward to an empty square or the
        // edge; board.length bounds both indices because the board is square.
        while (r - dr >= 0 && c - dc >= 0 && !board[r - dr][c - dc].isEmpty()) { r -= dr; c -= dc; }
        StringBuilder text = new StringBuilder();
        for (; r < board.length && c < board.length && !board[r][c].isEmpty(); r += dr, c += dc) {
            text.append(board[r][c].getLowerCase());
        }
        return text.toString();
    }

    @Test
    public void removedWordStaysOutUntilAddedAgain() {
        Context context = app;
        GameState state = state("example", 15, 0, 0, "");
        // Removing Example, capitalised, must keep the lower-case example out of every result once
        // the dictionary is reloaded.
        CustomDictionary.getInstance(context).removeWord("Example", context);
        CustomDictionary.getInstance(context).reload(context);
        for (Word w : solve(state)) assertNotEquals("example", w.text);
        // The word is added back, so later solves find it again.
        CustomDictionary.getInstance(context).addWord("example", context);
        CustomDictionary.getInstance(context).reload(context);
        assertEquals("example", solve(state).get(0).text);
    }
}
