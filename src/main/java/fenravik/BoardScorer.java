package fenravik;

import com.sytetor.snapcheats.common.solver.Word;

import app.board.GameState;
import scoring.BonusLayout;

/**
 * Scores a move's main word from the tables in BonusLayout.
 */
public class BoardScorer {
    /** Added when a move uses all seven rack tiles. */
    static final int BINGO_BONUS = 50;
    private static final int RACK_SIZE = 7;

    private final BonusLayout layout = new BonusLayout();

    public SquareBonus bonusAt(int row, int col, boolean isSmallBoard) {
        // Indexed [row][col]; a row or column outside the chosen table throws
        // ArrayIndexOutOfBoundsException.
        return (isSmallBoard ? BonusLayout.SMALL_BOARD_BONUSES : BonusLayout.LARGE_BOARD_BONUSES)[row][col];
    }

    public int letterValue(char letter) {
        return layout.getLetterScore(letter);
    }

    /**
     * Letter values times the letter bonuses of the squares the move fills (blanks count 0),
     * times their word bonuses, plus the bingo bonus.
     */
    public int score(Word word) {
        int sum = 0;
        int wordMultiplier = 1;
        for (int i = 0; i < word.text.length(); i++) {
            // A blank scores 0 even on a letter bonus.
            int value = word.getBlankIndices().contains(i) ? 0 : letterValue(word.text.charAt(i));
            // Null for an already occupied square: the letter counts at face value and adds no
            // multiplier.
            SquareBonus bonus = word.getBonus(i);
            if (bonus == SquareBonus.DL_BONUS) {
                value *= 2;
            } else if (bonus == SquareBonus.TL_BONUS) {
                value *= 3;
            } else if (bonus == SquareBonus.QL_BONUS) {
                value *= 4;
            } else if (bonus == SquareBonus.DW_BONUS || bonus == SquareBonus.START_DW_BONUS) {
                wordMultiplier *= 2;
            } else if (bonus == SquareBonus.TW_BONUS) {
                wordMultiplier *= 3;
            }
            sum += value;
        }
        // Tiles worth 1, 2 and 3, with the 2 on TL and another square DW, score (1 + 6 + 3) × 2 =
        // 20. Bingo is added after the multiplier: 20 + 50 = 70.
        return sum * wordMultiplier + (word.tilesUsed == RACK_SIZE ? BINGO_BONUS : 0);
    }

    public boolean isBoardEmpty(GameState gameState) {
        return gameState.isEmpty();
    }
}
