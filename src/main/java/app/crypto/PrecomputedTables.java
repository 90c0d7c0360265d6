package app.crypto;

/**
 * Entries of Curve25519's precomputed point tables.
 */
final class PrecomputedTables {

    private PrecomputedTables() {}

    /**
     * A point as (y+x, y-x, 2d·x·y), each in FieldLimbs form.
     */
    static final class Entry {
        final long[] yPlusX;
        final long[] yMinusX;
        final long[] t2d;

        /**
         * The arrays are kept as passed, not copied; callers must not change them afterwards.
         */
        Entry(long[] yPlusX, long[] yMinusX, long[] t2d) {
            this.yPlusX = yPlusX;
            this.yMinusX = yMinusX;
            this.t2d = t2d;
        }
    }
}
