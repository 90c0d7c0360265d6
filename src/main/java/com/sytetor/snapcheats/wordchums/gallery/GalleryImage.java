/*
 * Holds one media image's content URI and its modification date, plus a key joining both, so the
 * same URI with a changed date gets a different key.
 */
package com.sytetor.snapcheats.wordchums.gallery;

import android.net.Uri;

public class GalleryImage {
    private Uri uri;
    private String dateModified;
    private String key;

    public GalleryImage(Uri uri, String dateModified) {
        this.uri = uri;
        this.dateModified = dateModified;
        this.key = uri.toString() + ":" +dateModified;
    }

    public String getDateModified() {
        return dateModified;
    }

    public String getKey() {
        return key;
    }

    public Uri getUri() {
        return uri;
    }

}
