/*
 * Holds one definition and carries it between Android components as a Parcelable. writeToParcel
 * writes the five strings in field order, and the Parcel constructor reads them back in that same
 * order, so the two must change together.
 */
package com.sytetor.snapcheats.common.definition;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One definition of a word: its text, part of speech, source id and an optional word that the text
 * links to.
 */
public class WordDefinition implements Parcelable {
    public String word;
    public String text;
    public String partOfSpeech;
    public String source;
    public String crossReference;

    public WordDefinition(String word, String text, String partOfSpeech, String source, String crossReference) {
        this.word = word;
        this.text = text;
        this.partOfSpeech = partOfSpeech;
        this.source = source;
        this.crossReference = crossReference;
    }

    protected WordDefinition(Parcel in) {
        // Java evaluates these arguments left to right, so the five reads fill word, text,
        // partOfSpeech, source and crossReference in the order they were written; Parcel string
        // reads and writes carry null, so an absent crossReference comes back as null.
        this(in.readString(), in.readString(), in.readString(), in.readString(), in.readString());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(word);
        dest.writeString(text);
        dest.writeString(partOfSpeech);
        dest.writeString(source);
        dest.writeString(crossReference);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<WordDefinition> CREATOR = new Creator<WordDefinition>() {
        @Override
        public WordDefinition createFromParcel(Parcel in) {
            return new WordDefinition(in);
        }

        @Override
        public WordDefinition[] newArray(int size) {
            return new WordDefinition[size];
        }
    };
}
