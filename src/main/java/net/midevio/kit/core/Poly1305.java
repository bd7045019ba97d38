/*
 * Holds the Poly1305 prime 2^130 - 5 and its key clamp mask.
 */
package net.midevio.kit.core;

import java.math.BigInteger;

public abstract class Poly1305 {
    public static final BigInteger P = BigInteger.ONE.shiftLeft(130).subtract(BigInteger.valueOf(5));
    public static final BigInteger CLAMP = new BigInteger("0ffffffc0ffffffc0ffffffc0fffffff", 16);
}
