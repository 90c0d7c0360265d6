package fenravik;

/**
 * Bonus kinds a square can carry.
 */
public enum SquareBonus {
    START_NO_BONUS, START_DW_BONUS, NO_BONUS, DL_BONUS, TL_BONUS, QL_BONUS, DW_BONUS, TW_BONUS
}
