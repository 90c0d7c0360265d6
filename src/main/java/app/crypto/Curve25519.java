/*
 * Builds, once at class load, tables of multiples of a fixed base point on the twisted Edwards
 * curve over the prime 2^255 - 19, using BigInteger arithmetic. Each entry stores y+x, y-x and
 * 2d·x·y, converted to limb arrays through FieldLimbs. The base point's x comes from its y by a
 * field square root, and points are added with the affine Edwards formula. The curve constant d,
 * 2d and a square root of -1 are also exposed as limbs to the package.
 */
package app.crypto;

import java.math.BigInteger;

final class Curve25519 {

    private static class Point {
        private BigInteger x;
        private BigInteger y;
    }

    private static final BigInteger prime = BigInteger.valueOf(2).pow(255).subtract(BigInteger.valueOf(19));
    private static final BigInteger curveD = BigInteger.valueOf(-121665)
            .multiply(BigInteger.valueOf(121666).modInverse(prime)).mod(prime);
    private static final BigInteger twoCurveD = BigInteger.valueOf(2)
            .multiply(curveD).mod(prime);
    /**
     * 2 raised to (p-1)/4 is a square root of -1 modulo p, used by recoverX when the first
     * candidate root is off by that factor.
     */
    private static final BigInteger sqrtMinusOne = BigInteger.valueOf(2)
            .modPow(prime.subtract(BigInteger.ONE).divide(BigInteger.valueOf(4)), prime);

    static final PrecomputedTables.Entry[][] precomputedTable;
    static final PrecomputedTables.Entry[] baseTable;

    static final long[] curveDLimbs;
    static final long[] twoCurveDLimbs;
    static final long[] sqrtMinusOneLimbs;

    static {
        Point base = new Point();
        base.y = BigInteger.valueOf(4).multiply(BigInteger.valueOf(5).modInverse(prime)).mod(prime);
        base.x = recoverX(base.y);

        curveDLimbs = FieldLimbs.toLimbs(toLittleEndianBytes(curveD));
        twoCurveDLimbs = FieldLimbs.toLimbs(toLittleEndianBytes(twoCurveD));
        sqrtMinusOneLimbs = FieldLimbs.toLimbs(toLittleEndianBytes(sqrtMinusOne));

        // Multiples of the base point, each row starting at 2^8 times the previous row's start
        precomputedTable = new PrecomputedTables.Entry[32][8];
        Point baseInitial = base;
        // Row i holds (k+1)·256^i·B for k = 0 to 7: the first inner loop stores 1 to 8 times
        // baseInitial, then eight doublings multiply baseInitial by 256 for the next row.
        for (int i = 0; i < 32; i++) {
            Point b = baseInitial;
            for (int k = 0; k < 8; k++) {
                precomputedTable[i][k] = precompute(b);
                b = addPoints(b, baseInitial);
            }
            for (int k = 0; k < 8; k++)
                baseInitial = addPoints(baseInitial, baseInitial);
        }

        // Odd multiples of the base point
        Point doubleBase = addPoints(base, base);
        Point baseLarge = base;
        baseTable = new PrecomputedTables.Entry[8];
        // Stores B, 3B, 5B up to 15B by repeatedly adding 2B.
        for (int k = 0; k < 8; k++) {
            baseTable[k] = precompute(baseLarge);
            baseLarge = addPoints(baseLarge, doubleBase);
        }
    }

    /**
     * Affine addition on -x^2 + y^2 = 1 + d x^2 y^2: x3 = (x1y2 + x2y1)/(1 + d x1x2y1y2) and y3 =
     * (y1y2 + x1x2)/(1 - d x1x2y1y2). The same formula doubles a point, which the table loops rely
     * on.
     */
    private static Point addPoints(Point a, Point b) {
        Point sum = new Point();
        BigInteger dTerm = curveD.multiply(a.x).multiply(b.x).multiply(a.y).multiply(b.y).mod(prime);
        sum.x = a.x.multiply(b.y).add(b.x.multiply(a.y)).multiply(BigInteger.ONE.add(dTerm).modInverse(prime))
                .mod(prime);
        sum.y = a.y.multiply(b.y).add(a.x.multiply(b.x)).multiply(BigInteger.ONE.subtract(dTerm).modInverse(prime))
                .mod(prime);
        return sum;
    }

    private static PrecomputedTables.Entry precompute(Point point) {
        return new PrecomputedTables.Entry(
                FieldLimbs.toLimbs(toLittleEndianBytes(point.y.add(point.x).mod(prime))),
                FieldLimbs.toLimbs(toLittleEndianBytes(point.y.subtract(point.x).mod(prime))),
                FieldLimbs.toLimbs(toLittleEndianBytes(twoCurveD.multiply(point.x).multiply(point.y).mod(prime)))
        );
    }

    /**
     * Solves the curve equation for x^2 = (y^2 - 1)/(d y^2 + 1) and raises it to (p+3)/8 for a
     * candidate root. When the candidate's square is not x^2, it multiplies by the square root of
     * -1. An odd result is negated, so the even root is returned.
     */
    private static BigInteger recoverX(BigInteger y) {
        BigInteger x2 = y.pow(2).subtract(BigInteger.ONE).multiply(curveD.multiply(y.pow(2)).add(BigInteger.ONE)
                .modInverse(prime));
        BigInteger xCandidate = x2.modPow(prime.add(BigInteger.valueOf(3)).divide(BigInteger.valueOf(8)), prime);
        if (!xCandidate.pow(2).subtract(x2).mod(prime).equals(BigInteger.ZERO))
            xCandidate = xCandidate.multiply(sqrtMinusOne).mod(prime);
        if (xCandidate.testBit(0))
            xCandidate = prime.subtract(xCandidate);
        return xCandidate;
    }

    /**
     * toByteArray is big-endian, and for reduced values below 2^255 it needs at most 32 bytes. The
     * result is right-aligned into 32 zero-padded bytes and then reversed, so 1 becomes the byte
     * 01 followed by 31 zero bytes.
     */
    private static byte[] toLittleEndianBytes(BigInteger bigEndian) {
        byte[] bytes = new byte[32];
        byte[] bigBytes = bigEndian.toByteArray();

        System.arraycopy(bigBytes, 0, bytes, 32 - bigBytes.length, bigBytes.length);

        // Swap the byte order to little endian
        for (int i = 0; i < 16; i++) {
            byte b = bytes[i];
            bytes[i] = bytes[32 - i - 1];
            bytes[32 - i - 1] = b;
        }
        return bytes;
    }
}
