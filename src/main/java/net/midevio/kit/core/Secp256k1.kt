package net.midevio.kit.core

import java.math.BigInteger
import java.security.MessageDigest
import java.security.SecureRandom

/** secp256k1 in affine coordinates with BIP-340 (x-only keys, Schnorr signatures). */
object Secp256k1 {
    class Point(val x: BigInteger, val y: BigInteger)

    val P = BigInteger("fffffffffffffffffffffffffffffffffffffffffffffffffffffffefffffc2f", 16)
    val N = BigInteger("fffffffffffffffffffffffffffffffebaaedce6af48a03bbfd25e8cd0364141", 16)
    val G = Point(
        BigInteger("79be667ef9dcbbac55a06295ce870b07029bfcdb2dce28d959f2815b16f81798", 16),
        BigInteger("483ada7726a3c4655da4fbfc0e1108a8fd17b448a68554199c47d08ffb10d4b8", 16),
    )
    val rng = SecureRandom()

    /** The sum of two points; null stands for the point at infinity. */
    fun add(a: Point?, b: Point?): Point? {
        if (a == null) return b
        if (b == null) return a
        val lambda = if (a.x == b.x) {
            if ((a.y + b.y).mod(P).signum() == 0) return null
            BigInteger.valueOf(3).multiply(a.x).multiply(a.x)
                .multiply(BigInteger.TWO.multiply(a.y).modInverse(P)).mod(P)
        } else {
            (b.y - a.y).multiply((b.x - a.x).modInverse(P)).mod(P)
        }
        val x = (lambda * lambda - a.x - b.x).mod(P)
        return Point(x, (lambda * (a.x - x) - a.y).mod(P))
    }

    /** k·p by double-and-add; null when the result is the point at infinity. */
    fun mul(k: BigInteger, p: Point): Point? {
        var result: Point? = null
        var addend: Point? = p
        val e = k.mod(N)
        for (i in 0 until e.bitLength()) {
            if (e.testBit(i)) result = add(result, addend)
            addend = add(addend, addend)
        }
        return result
    }

    /** The big-endian 32-byte form of a field element or scalar. */
    fun bytes32(v: BigInteger): ByteArray {
        val raw = v.toByteArray()
        return when {
            raw.size == 32 -> raw
            raw.size > 32 -> raw.copyOfRange(raw.size - 32, raw.size)
            else -> ByteArray(32 - raw.size) + raw
        }
    }

    /** BIP-340's tagged hash: SHA-256(SHA-256(tag) || SHA-256(tag) || parts). */
    fun taggedHash(tag: String, vararg parts: ByteArray): ByteArray {
        val tagHash = MessageDigest.getInstance("SHA-256").digest(tag.toByteArray())
        val md = MessageDigest.getInstance("SHA-256")
        md.update(tagHash)
        md.update(tagHash)
        parts.forEach { md.update(it) }
        return md.digest()
    }

    /** The point with this x and an even y, or null when x is not on the curve. */
    fun liftX(x: BigInteger): Point? {
        if (x.signum() < 0 || x >= P) return null
        val c = (x.modPow(BigInteger.valueOf(3), P) + BigInteger.valueOf(7)).mod(P)
        val y = c.modPow((P + BigInteger.ONE).shiftRight(2), P)
        if (y.modPow(BigInteger.TWO, P) != c) return null
        return Point(x, if (y.testBit(0)) P - y else y)
    }

    /** BIP-340 verification of a 64-byte signature over a 32-byte message by an x-only key. */
    fun schnorrVerify(msg: ByteArray, pub: ByteArray, sig: ByteArray): Boolean {
        if (pub.size != 32 || sig.size != 64) return false
        val p = liftX(BigInteger(1, pub)) ?: return false
        val r = BigInteger(1, sig.copyOfRange(0, 32))
        val s = BigInteger(1, sig.copyOfRange(32, 64))
        if (r >= P || s >= N) return false
        val e = BigInteger(1, taggedHash("BIP0340/challenge", sig.copyOfRange(0, 32), pub, msg)).mod(N)
        val point = add(mul(s, G), mul(N - e, p)) ?: return false
        return !point.y.testBit(0) && point.x == r
    }
}
