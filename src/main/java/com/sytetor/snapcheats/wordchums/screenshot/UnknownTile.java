/*
 * Describes one tile by a file name, its row and column and three flags, and can be written to a
 * Parcel and rebuilt from one. The private Parcel constructor must read fields in the same order
 * writeToParcel writes them: name, row, column, then each flag as an int where 1 means true.
 */
package com.sytetor.snapcheats.wordchums.screenshot;

import android.os.Parcel;
import android.os.Parcelable;

public class UnknownTile implements Parcelable {
    public String fileName;
    public int row;
    public int column;
    public boolean isOnBoard;
    public boolean isLocked;
    public boolean isHighlighted;

    /**
     * Parcelable needs this static field so Android can rebuild instances and arrays of them from
     * a Parcel.
     */
    public static final Parcelable.Creator<UnknownTile> CREATOR = new Parcelable.Creator<UnknownTile>() {
        public UnknownTile createFromParcel(Parcel in) {
            return new UnknownTile(in);
        }

        public UnknownTile[] newArray(int size) {
            return new UnknownTile[size];
        }
    };

    public UnknownTile(String fileName, int row, int column, boolean isOnBoard, boolean isLocked, boolean isHighlighted) {
        this.fileName = fileName;
        this.row = row;
        this.column = column;
        this.isOnBoard = isOnBoard;
        this.isLocked = isLocked;
        this.isHighlighted = isHighlighted;
    }

    private UnknownTile(Parcel parcel) {
        this.fileName = parcel.readString();
        this.row = parcel.readInt();
        this.column = parcel.readInt();
        // Any value other than 1 reads back as false; writeToParcel writes only 0 or 1.
        this.isOnBoard = parcel.readInt() == 1;
        this.isLocked = parcel.readInt() == 1;
        this.isHighlighted = parcel.readInt() == 1;
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(this.fileName);
        parcel.writeInt(this.row);
        parcel.writeInt(this.column);
        parcel.writeInt(this.isOnBoard ? 1 : 0);
        parcel.writeInt(this.isLocked ? 1 : 0);
        parcel.writeInt(this.isHighlighted ? 1 : 0);
    }
}
