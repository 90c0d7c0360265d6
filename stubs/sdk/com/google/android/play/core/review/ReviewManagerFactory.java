package com.google.android.play.core.review;

import android.content.Context;

/**
 * Stand-in for Play's ReviewManagerFactory.
 */
public class ReviewManagerFactory {
    public static ReviewManager create(Context context) {
        // The context is ignored here; Play's own factory uses it.
        return new ReviewManager();
    }
}
