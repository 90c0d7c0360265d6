package app.crypto;

/**
 * Field elements mod 2^255 - 19 as ten limbs in radix 2^25.5: limbs of 26 and 25 bits in turn.
 */
final class FieldLimbs {

    /**
     * Bit position of each limb in the number.
     */
    private static final int[] SHIFT = {0, 26, 51, 77, 102, 128, 153, 179, 204, 230};

    private FieldLimbs() {}

    /**
     * Expands a 32-byte little-endian number into its ten limbs; the top bit (bit 255) is dropped.
     */
    static long[] toLimbs(byte[] littleEndian) {
        long[] limbs = new long[10];
        for (int i = 0; i < 10; i++) {
            int bits = (i % 2 == 0) ? 26 : 25;
            int first = SHIFT[i] / 8;
            long word = 0;
            // Five bytes hold any limb, whatever its bit offset within the first byte.
            for (int k = 4; k >= 0; k--) {
                int index = first + k;
                // Bytes past the 32nd read as zero; limb 9 starts at byte 28, so its fifth byte
                // would be index 32.
                word = (word << 8) | (index < 32 ? littleEndian[index] & 0xff : 0);
            }
            // Shift off the bits below the limb, then mask to 26 or 25 bits; limb 9 ends at bit
            // 254, so bit 255 never enters.
            limbs[i] = (word >>> (SHIFT[i] % 8)) & ((1L << bits) - 1);
        }
        return limbs;
    }
}
