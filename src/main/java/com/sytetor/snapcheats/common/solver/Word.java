/*
 * Describes one solver move and its per-letter extras, and flattens it into a Parcel so it can
 * pass between screens. Blank positions and square bonuses are kept by position in text. The copy
 * constructor duplicates both collections, so a copy can gain or lose blanks without touching the
 * move it came from. writeToParcel and the Parcel constructor must keep the same field order.
 */
package com.sytetor.snapcheats.common.solver;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import fenravik.SquareBonus;

/**
 * One move found by the solver, starting at row and column; priority is its score.
 */
public class Word implements Parcelable {
    public String text;
    public int priority;
    public int row;
    public int column;
    public boolean isVertical;
    /** Rack tiles the move uses. */
    public int tilesUsed;
    /** Hidden from users who have not upgraded. */
    public boolean isHidden;

    /** Positions in text played by a blank tile. */
    private final ArrayList<Integer> blankIndices = new ArrayList<>();
    /** Bonuses of the squares this move fills, by position in text. */
    private final HashMap<Integer, SquareBonus> bonuses = new HashMap<>();

    public Word(String text) {
        this.text = text;
    }

    public Word(Word copy) {
        text = copy.text;
        priority = copy.priority;
        row = copy.row;
        column = copy.column;
        isVertical = copy.isVertical;
        tilesUsed = copy.tilesUsed;
        isHidden = copy.isHidden;
        blankIndices.addAll(copy.blankIndices);
        bonuses.putAll(copy.bonuses);
    }

    /**
     * Adding the same position twice keeps one entry, so the list behaves like a set.
     */
    public void addBlank(int index) {
        if (!blankIndices.contains(index)) {
            blankIndices.add(index);
        }
    }

    public void removeBlank(int index) {
        // Boxing matters here: remove(int) would drop the element at that list position, while
        // remove(Integer) drops the value; with blanks [4, 0], removeBlank(0) leaves [4].
        blankIndices.remove(Integer.valueOf(index));
    }

    /**
     * Returns the live list, not a copy, so changes made through it change this word.
     */
    public List<Integer> getBlankIndices() {
        return blankIndices;
    }

    public void putBonus(SquareBonus bonus, int index) {
        bonuses.put(index, bonus);
    }

    /** Null for a square that was already occupied. */
    public SquareBonus getBonus(int index) {
        return bonuses.get(index);
    }

    protected Word(Parcel in) {
        text = in.readString();
        priority = in.readInt();
        row = in.readInt();
        column = in.readInt();
        isVertical = in.readInt() != 0;
        tilesUsed = in.readInt();
        isHidden = in.readInt() != 0;
        // Each collection is preceded by its size, and the loop reads that many entries; a size of
        // 0 leaves the collection empty.
        for (int i = in.readInt(); i > 0; i--) {
            blankIndices.add(in.readInt());
        }
        for (int i = in.readInt(); i > 0; i--) {
            // Each bonus travels as its enum ordinal, so reordering SquareBonus changes what an
            // already written parcel decodes to.
            bonuses.put(in.readInt(), SquareBonus.values()[in.readInt()]);
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(text);
        dest.writeInt(priority);
        dest.writeInt(row);
        dest.writeInt(column);
        dest.writeInt(isVertical ? 1 : 0);
        dest.writeInt(tilesUsed);
        dest.writeInt(isHidden ? 1 : 0);
        dest.writeInt(blankIndices.size());
        for (int index : blankIndices) {
            dest.writeInt(index);
        }
        dest.writeInt(bonuses.size());
        // HashMap iteration order is not fixed, but each key is written next to its bonus, so the
        // reader rebuilds the same map.
        for (Map.Entry<Integer, SquareBonus> entry : bonuses.entrySet()) {
            dest.writeInt(entry.getKey());
            dest.writeInt(entry.getValue().ordinal());
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Word> CREATOR = new Creator<Word>() {
        @Override
        public Word createFromParcel(Parcel in) {
            return new Word(in);
        }

        @Override
        public Word[] newArray(int size) {
            return new Word[size];
        }
    };
}
