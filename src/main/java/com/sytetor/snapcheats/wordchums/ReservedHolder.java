/*
 * Declares an empty final class that cannot be subclassed and has no members of its own.
 */
package com.sytetor.snapcheats.wordchums;

public final class ReservedHolder {
}
