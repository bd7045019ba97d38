/*
 * Verifies Ed25519 signatures with BigInteger arithmetic modulo P. verify decodes the public key
 * and the signature's R half into points through decode and recoverX, hashes R, key and message
 * with SHA-512 into k mod L, and compares the encodings of sG and R + kA. Points stay in extended
 * coordinates through add and mul and are divided by Z only in encode.
 */
package net.midevio.kit.core

import java.math.BigInteger
import java.security.MessageDigest

/** Ed25519 (RFC 8032): points in extended coordinates and signature verification. */
object Ed25519 {
    /** 2^255 - 19. */
    @JvmField
    val P: BigInteger = BigInteger.ONE.shiftLeft(255).subtract(BigInteger.valueOf(19))

    /** The group order. */
    @JvmField
    val L: BigInteger = BigInteger.ONE.shiftLeft(252).add(BigInteger("27742317777372353535851937790883648493"))

    /**
     * The curve constant d = -121665/121666 mod P, used by add and recoverX.
     */
    private val D: BigInteger = BigInteger.valueOf(-121665).multiply(BigInteger.valueOf(121666).modInverse(P)).mod(P)
    /**
     * 2^((P-1)/4), a square root of -1 mod P, which recoverX multiplies in when its first root
     * squares to -x2.
     */
    private val SQRT_M1: BigInteger = BigInteger.TWO.modPow(P.subtract(BigInteger.ONE).shiftRight(2), P)

    /** A point (x, y) = (X/Z, Y/Z) with T = XY/Z. */
    class Point(val x: BigInteger, val y: BigInteger, val z: BigInteger, val t: BigInteger)

    /** The base point. */
    @JvmField
    val G: Point = run {
        // The base point has y = 4/5 mod P and the even x, picked by sign false.
        val y = BigInteger.valueOf(4).multiply(BigInteger.valueOf(5).modInverse(P)).mod(P)
        val x = recoverX(y, false)!!
        Point(x, y, BigInteger.ONE, x.multiply(y).mod(P))
    }

    /**
     * The neutral point (0, 1), mul's starting accumulator.
     */
    private val IDENTITY = Point(BigInteger.ZERO, BigInteger.ONE, BigInteger.ONE, BigInteger.ZERO)

    /**
     * Addition with no inversion; mul also passes the same point twice to double it.
     */
    fun add(p: Point, q: Point): Point {
        val a = p.y.subtract(p.x).multiply(q.y.subtract(q.x)).mod(P)
        val b = p.y.add(p.x).multiply(q.y.add(q.x)).mod(P)
        val c = BigInteger.TWO.multiply(p.t).multiply(q.t).multiply(D).mod(P)
        val d = BigInteger.TWO.multiply(p.z).multiply(q.z).mod(P)
        val e = b.subtract(a)
        val f = d.subtract(c)
        val g = d.add(c)
        val h = b.add(a)
        return Point(e.multiply(f).mod(P), g.multiply(h).mod(P), f.multiply(g).mod(P), e.multiply(h).mod(P))
    }

    /** [s] times the point [p]. */
    fun mul(p: Point, s: BigInteger): Point {
        // Right-to-left double-and-add: r runs through p, 2p, 4p, and q gains r for each set bit,
        // so s = 5 (binary 101) gives p + 4p. A zero or negative s returns the identity.
        var q = IDENTITY
        var r = p
        var k = s
        while (k.signum() > 0) {
            if (k.testBit(0)) q = add(q, r)
            r = add(r, r)
            k = k.shiftRight(1)
        }
        return q
    }

    /** Little-endian bytes as an unsigned integer. */
    fun leInt(b: ByteArray): BigInteger = BigInteger(1, b.reversedArray())

    /**
     * Solves x² = (y² - 1)/(d·y² + 1); x2^((P+3)/8) is a root of x2 or -x2, and if neither fits, y
     * has no point. The root whose low bit equals sign is kept.
     */
    private fun recoverX(y: BigInteger, sign: Boolean): BigInteger? {
        if (y >= P) return null
        val x2 = y.multiply(y).subtract(BigInteger.ONE).multiply(D.multiply(y).multiply(y).add(BigInteger.ONE).modInverse(P)).mod(P)
        if (x2.signum() == 0) return if (sign) null else BigInteger.ZERO
        var x = x2.modPow(P.add(BigInteger.valueOf(3)).shiftRight(3), P)
        if (x.multiply(x).subtract(x2).mod(P).signum() != 0) x = x.multiply(SQRT_M1).mod(P)
        if (x.multiply(x).subtract(x2).mod(P).signum() != 0) return null
        if (x.testBit(0) != sign) x = P.subtract(x)
        return x
    }

    /**
     * y is little-endian in 255 bits, with x's low bit in the top bit of byte 31.
     */
    private fun decode(b: ByteArray): Point? {
        if (b.size != 32) return null
        val sign = (b[31].toInt() and 0x80) != 0
        val yb = b.copyOf().also { it[31] = (it[31].toInt() and 0x7f).toByte() }
        val y = leInt(yb)
        val x = recoverX(y, sign) ?: return null
        return Point(x, y, BigInteger.ONE, x.multiply(y).mod(P))
    }

    /**
     * Divides out Z, then stores x's parity in the top bit, mirroring decode.
     */
    private fun encode(p: Point): ByteArray {
        val zInv = p.z.modInverse(P)
        val x = p.x.multiply(zInv).mod(P)
        val y = p.y.multiply(zInv).mod(P)
        val out = X25519.le32(y)
        if (x.testBit(0)) out[31] = (out[31].toInt() or 0x80).toByte()
        return out
    }

    /** Whether [sig] (64 bytes) is [pub]'s (32 bytes) signature of [msg]. */
    fun verify(pub: ByteArray, msg: ByteArray, sig: ByteArray): Boolean {
        // Bad lengths, undecodable points or s ≥ L give false rather than throwing.
        if (pub.size != 32 || sig.size != 64) return false
        val a = decode(pub) ?: return false
        val rBytes = sig.copyOfRange(0, 32)
        val r = decode(rBytes) ?: return false
        val s = leInt(sig.copyOfRange(32, 64))
        if (s >= L) return false
        val h = MessageDigest.getInstance("SHA-512").run { update(rBytes); update(pub); update(msg); digest() }
        val k = leInt(h).mod(L)
        // Comparing encodings makes differing Z values irrelevant.
        return encode(mul(G, s)).contentEquals(encode(add(r, mul(a, k))))
    }
}
