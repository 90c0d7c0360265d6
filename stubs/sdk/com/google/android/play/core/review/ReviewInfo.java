package com.google.android.play.core.review;

/**
 * Stand-in for Play's ReviewInfo: opaque.
 */
public class ReviewInfo {
}
