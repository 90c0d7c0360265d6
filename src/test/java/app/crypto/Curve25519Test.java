/*
 * Checks the Curve25519 constant tables against independent BigInteger arithmetic modulo P. Each
 * table value is stored as ten limbs, and value() sums them back into one integer while checking
 * each limb's width. Both tests then compare that integer with a known constant or with a value
 * recomputed from the entry's own coordinates.
 */
package app.crypto;

import static org.junit.Assert.*;

import java.math.BigInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Curve25519Test {
    /**
     * P = 2^255 - 19, the field modulus; every expected value below is reduced mod P before it is
     * compared.
     */
    private static final BigInteger P = BigInteger.ONE.shiftLeft(255).subtract(BigInteger.valueOf(19));
    // Published Ed25519 constants (RFC 8032): d, sqrt(-1) and the base point B.
    private static final BigInteger D = new BigInteger(
            "37095705934669439343138083508754565189542113879843219016388785533085940283555");
    private static final BigInteger SQRT_M1 = new BigInteger(
            "19681161376707505956807079304988542015446066515923890162744021073123829784752");
    private static final BigInteger BX = new BigInteger(
            "15112221349535400772501151409588531511454012693041857206046113283949847762202");
    private static final BigInteger BY = new BigInteger(
            "46316835694926478169428394003475163141307993866256225615783033603165251855960");

    /** Adds the limbs back up, each checked to fit its 26 or 25 bits. */
    private static BigInteger value(long[] limbs) {
        assertEquals(10, limbs.length);
        BigInteger sum = BigInteger.ZERO;
        // The shift grows by 26 after each even limb and by 25 after each odd one, so the shifts
        // run 0, 26, 51, 77, ... and ten limbs cover 5*26 + 5*25 = 255 bits.
        for (int i = 0, shift = 0; i < 10; shift += (i % 2 == 0) ? 26 : 25, i++) {
            // A limb outside its width fails here, so the tables must hold fully carried limbs,
            // not merely limbs whose sum is right.
            assertTrue(limbs[i] >= 0 && limbs[i] < (1L << ((i % 2 == 0) ? 26 : 25)));
            sum = sum.add(BigInteger.valueOf(limbs[i]).shiftLeft(shift));
        }
        return sum;
    }

    @Test
    public void tablesExpandToLimbsOfKnownValues() {
        assertEquals(D, value(Curve25519.curveDLimbs));
        assertEquals(D.shiftLeft(1).mod(P), value(Curve25519.twoCurveDLimbs));
        assertEquals(SQRT_M1, value(Curve25519.sqrtMinusOneLimbs));

        PrecomputedTables.Entry base = Curve25519.baseTable[0];
        // A base entry stores y+x, y-x and 2dxy of the point rather than x and y themselves.
        assertEquals(BY.add(BX).mod(P), value(base.yPlusX));
        assertEquals(BY.subtract(BX).mod(P), value(base.yMinusX));
        assertEquals(D.shiftLeft(1).multiply(BX).multiply(BY).mod(P), value(base.t2d));
        assertEquals(value(base.yPlusX), value(Curve25519.precomputedTable[0][0].yPlusX));
    }

    @Test
    public void everyTableEntryIsACurvePoint() {
        // half is the inverse of 2 mod P, which undoes the y+x / y-x encoding: x = (sum - diff)/2
        // and y = (sum + diff)/2.
        BigInteger half = BigInteger.TWO.modInverse(P);
        for (PrecomputedTables.Entry[] row : Curve25519.precomputedTable) {
            for (PrecomputedTables.Entry e : row) {
                BigInteger sum = value(e.yPlusX), diff = value(e.yMinusX);
                BigInteger x = sum.subtract(diff).multiply(half).mod(P);
                BigInteger y = sum.add(diff).multiply(half).mod(P);
                BigInteger xx = x.multiply(x), yy = y.multiply(y);
                // -x^2 + y^2 = 1 + d x^2 y^2, and t2d = 2 d x y.
                assertEquals(yy.subtract(xx).mod(P), BigInteger.ONE.add(D.multiply(xx).multiply(yy)).mod(P));
                assertEquals(D.shiftLeft(1).multiply(x).multiply(y).mod(P), value(e.t2d));
            }
        }
        // 3B twice: once from the odd multiples, once from the row of B, 2B, 3B...
        assertEquals(value(Curve25519.baseTable[1].yPlusX), value(Curve25519.precomputedTable[0][2].yPlusX));
    }
}
