/*
 * One board cell or rack tile: a letter, where a space means empty, plus a blank flag, a display
 * symbol, a bonus and a row and column. Equality compares only letter and blank.
 */
package app.board;

import fenravik.SquareBonus;

public class Square {
    public char letter;
    public boolean blank = false;
    public char symbol = '?';
    public SquareBonus bonus = SquareBonus.NO_BONUS;

// Fields not included in equal
    public int row = -1;
    public int column = -1;

    public Square() {
        letter = ' ';
    }

    public boolean isEmpty() {
        return letter == ' ';
    }

    public char getLowerCase() {
        return Character.toLowerCase(letter);
    }

    public char getUpperCase() {
        return Character.toUpperCase(letter);
    }

    @Override
    public boolean equals(Object object) {
        if (this == object)
            return true;
        if (!(object instanceof Square))
            return false;
        Square square = (Square) object;
        // Two squares with the same letter and blank flag compare equal even with different
        // bonuses or positions.
        return letter == square.letter && blank == square.blank;
    }

    @Override
    public String toString() {
        return String.valueOf(letter);
    }

    /**
     * Copies letter, blank flag, bonus and position into a new object.
     */
    public Square(Square copy) {
        letter = copy.letter;
        blank = copy.blank;
        bonus = copy.bonus;
        row = copy.row;
        column = copy.column;
    }

    public Square(char letter, boolean blank) {
        this.letter = letter;
        this.blank = blank;
    }
}
