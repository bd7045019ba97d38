package net.midevio.kit.core

import java.math.BigInteger
import java.security.MessageDigest
import java.util.Base64

object PivP256 {

@JvmField
val P = BigInteger(
    "ffffffff00000001000000000000000000000000ffffffffffffffffffffffff", 16,
)

@JvmField
val B = BigInteger(
    "5ac635d8aa3a93e7b3ebbd55769886bc651d06b0cc53b0f63bce3c3e27d2604b", 16,
)

@JvmField
val dec: Base64.Decoder = Base64.getDecoder()

// SEC1 compressed encoding of an uncompressed P-256 point (65 bytes, prefix 04).
fun compress(uncompressed: ByteArray): ByteArray {
    require(uncompressed.size == 65 && uncompressed[0] == 0x04.toByte()) {
        "an uncompressed P-256 point is 65 bytes starting 04"
    }
    val out = ByteArray(33)
    // The prefix is 02 or 03 depending on whether byte 64, the last byte of y, is odd, so y can be
    // dropped.
    out[0] = if ((uncompressed[64].toInt() and 1) == 1) 0x03 else 0x02
    uncompressed.copyInto(out, 1, 1, 33) // x
    return out
}

// The piv-p256 stanza whose first argument is this key's 4-byte tag (the
// start of the SHA-256 of its compressed point), or null when there is none.
fun stanzaFor(body: List<Age.Stanza>, uncompressed: ByteArray): Age.Stanza? {
    val id = MessageDigest.getInstance("SHA-256")
        .digest(compress(uncompressed)).copyOf(4)
    // Stanzas with another tag, a different arg count or an undecodable first arg are skipped
    // rather than raising an error.
    return body.firstOrNull {
        it.tag == "piv-p256" && it.args.size == 2 &&
            runCatching { dec.decode(it.args[0]) }.getOrNull()?.contentEquals(id) == true
    }
}
}
