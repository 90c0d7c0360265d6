package scoring;

import fenravik.SquareBonus;

/**
 * The standard bonus squares of the 15x15 and 11x11 (fast play) boards and the tile values: the
 * one table that the board views and fenravik.BoardScorer both read.
 */
public class BonusLayout {
    /** T = triple word, D = double word, t = triple letter, d = double letter, * = start. */
    private static final String[] LARGE_BOARD = {
            "T..d...T...d..T",
            ".D...t...t...D.",
            "..D...d.d...D..",
            "d..D...d...D..d",
            "....D.....D....",
            ".t...t...t...t.",
            "..d...d.d...d..",
            "T..d...*...d..T",
            "..d...d.d...d..",
            ".t...t...t...t.",
            "....D.....D....",
            "d..D...d...D..d",
            "..D...d.d...D..",
            ".D...t...t...D.",
            "T..d...T...d..T"};

    /** s = start square without a bonus. */
    private static final String[] SMALL_BOARD = {
            "T..d...d..T",
            ".D...t...D.",
            "..D.d.d.D..",
            "d..D...D..d",
            "..d.....d..",
            ".t...s...t.",
            "..d.....d..",
            "d..D...D..d",
            "..D.d.d.D..",
            ".D...t...D.",
            "T..d...d..T"};

    /** Tile values from 'a' to 'z'; a blank is worth nothing. */
    private static final int[] LETTER_SCORES = {
            1, 3, 3, 2, 1, 4, 2, 4, 1, 8, 5, 1, 3, 1, 1, 3, 10, 1, 1, 1, 1, 4, 4, 8, 4, 10};

    /**
     * Declared after the tables on purpose: static fields are set in text order, so parse must run
     * after the tables exist.
     */
    public static final SquareBonus[][] LARGE_BOARD_BONUSES = parse(LARGE_BOARD);
    public static final SquareBonus[][] SMALL_BOARD_BONUSES = parse(SMALL_BOARD);

    private static SquareBonus[][] parse(String[] rows) {
        // Boards are square: each row string must be as long as there are rows, 15 or 11.
        SquareBonus[][] bonuses = new SquareBonus[rows.length][rows.length];
        for (int row = 0; row < rows.length; row++) {
            for (int col = 0; col < rows.length; col++) {
                switch (rows[row].charAt(col)) {
                    case 'T': bonuses[row][col] = SquareBonus.TW_BONUS; break;
                    case 'D': bonuses[row][col] = SquareBonus.DW_BONUS; break;
                    case 't': bonuses[row][col] = SquareBonus.TL_BONUS; break;
                    case 'd': bonuses[row][col] = SquareBonus.DL_BONUS; break;
                    case '*': bonuses[row][col] = SquareBonus.START_DW_BONUS; break;
                    case 's': bonuses[row][col] = SquareBonus.START_NO_BONUS; break;
                    // '.' and any other character are plain squares.
                    default: bonuses[row][col] = SquareBonus.NO_BONUS;
                }
            }
        }
        return bonuses;
    }

    /** Either case; 0 for a blank ('.', '?') or anything else that is not a letter. */
    public int getLetterScore(char letter) {
        char lower = Character.toLowerCase(letter);
        // Index 0 is 'a'. E.g. 'Q' lowers to 'q', index 16, worth 10; letters outside a-z score 0.
        return lower >= 'a' && lower <= 'z' ? LETTER_SCORES[lower - 'a'] : 0;
    }
}
