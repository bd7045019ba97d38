/*
 * Computes X25519 scalar multiples modulo P: scalarMult clamps the scalar, masks u, runs the
 * Montgomery ladder in (X:Z) form and inverts Z once; le32 writes the result and also serves
 * Ed25519's encode.
 */
package net.midevio.kit.core

import java.math.BigInteger

/** X25519 Diffie-Hellman (RFC 7748): the Montgomery ladder over 2^255 - 19. */
object X25519 {
    private val P: BigInteger = BigInteger.ONE.shiftLeft(255).subtract(BigInteger.valueOf(19))
    /**
     * (A - 2)/4 for the curve coefficient A = 486662, used when doubling into z2.
     */
    private val A24: BigInteger = BigInteger.valueOf(121665)

    /** The base point, u = 9. */
    @JvmField
    val BASE: ByteArray = ByteArray(32).also { it[0] = 9 }

    /** [k] times the point [u] (both 32 bytes little-endian); the scalar is clamped. */
    fun scalarMult(k: ByteArray, u: ByteArray): ByteArray {
        require(k.size == 32 && u.size == 32) { "X25519 keys are 32 bytes" }
        val kc = k.copyOf()
        // Clamping makes the scalar a multiple of 8 with bit 254 set; the copies leave the
        // caller's arrays untouched.
        kc[0] = (kc[0].toInt() and 248).toByte()
        kc[31] = ((kc[31].toInt() and 127) or 64).toByte()
        val scalar = BigInteger(1, kc.reversedArray())
        val uc = u.copyOf()
        uc[31] = (uc[31].toInt() and 127).toByte()
        val x1 = BigInteger(1, uc.reversedArray()).mod(P)
        var x2 = BigInteger.ONE
        var z2 = BigInteger.ZERO
        var x3 = x1
        var z3 = BigInteger.ONE
        // swap tracks whether the two ladder points are exchanged; the final swap puts the result
        // back in x2/z2.
        var swap = false
        for (t in 254 downTo 0) {
            val bit = scalar.testBit(t)
            if (swap != bit) { x2 = x3.also { x3 = x2 }; z2 = z3.also { z3 = z2 } }
            swap = bit
            val a = x2.add(z2)
            val aa = a.multiply(a).mod(P)
            val b = x2.subtract(z2)
            val bb = b.multiply(b).mod(P)
            val e = aa.subtract(bb)
            val c = x3.add(z3)
            val d = x3.subtract(z3)
            val da = d.multiply(a).mod(P)
            val cb = c.multiply(b).mod(P)
            x3 = da.add(cb).pow(2).mod(P)
            z3 = x1.multiply(da.subtract(cb).pow(2)).mod(P)
            x2 = aa.multiply(bb).mod(P)
            z2 = e.multiply(aa.add(A24.multiply(e))).mod(P)
        }
        if (swap) { x2 = x3; z2 = z3 }
        // Inverts z2 as z2^(P-2); a zero z2 yields an all-zero output.
        val x = x2.multiply(z2.modPow(P.subtract(BigInteger.TWO), P)).mod(P)
        return le32(x)
    }

    /** [x] as 32 bytes little-endian. */
    internal fun le32(x: BigInteger): ByteArray {
        // Reading big-endian bytes from the end drops a leading sign byte and zero-pads short
        // values.
        val be = x.toByteArray()
        return ByteArray(32) { i -> val j = be.size - 1 - i; if (j >= 0) be[j] else 0 }
    }
}
