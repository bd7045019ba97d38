/*
 * The encrypting half of age for the stand-ins and tests (the app only decrypts): the feed stand-in
 * seals the recovery document with it, and tests seal files to an identity or to a YubiKey.
 */
package net.midevio.stubs

import java.io.ByteArrayOutputStream
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import net.midevio.kit.core.Age
import net.midevio.kit.core.Bech32
import net.midevio.kit.core.X25519

/**
 * age-encryption.org/v1, encrypting: it seals a file to an X25519 identity, or to a stanza the
 * caller wraps the file key into (the YubiKey's piv-p256), on the project's own Age.hkdf and X25519.
 */
object AgeWriter {
    private val rng = SecureRandom()
    private val b64 = Base64.getEncoder().withoutPadding()

    /** A new X25519 identity, `AGE-SECRET-KEY-1...`, or the one of [secret]. */
    fun identity(secret: ByteArray = ByteArray(32).also(rng::nextBytes)): String =
        Bech32.encode("age-secret-key-", secret).uppercase()

    /** Seals [plain] to the X25519 [identity]'s recipient. */
    fun encrypt(identity: String, plain: ByteArray): ByteArray {
        val secret = Bech32.decode(identity.lowercase()).second
        val recipient = X25519.scalarMult(secret, X25519.BASE)
        return encryptWith(plain) { fileKey ->
            val eph = ByteArray(32).also(rng::nextBytes)
            val share = X25519.scalarMult(eph, X25519.BASE)
            val wrap = Age.hkdf(X25519.scalarMult(eph, recipient), share + recipient, "age-encryption.org/v1/X25519")
            "X25519 ${b64.encodeToString(share)}" to seal(wrap, ByteArray(12), fileKey)
        }
    }

    /** Seals [plain] under a fresh file key that [stanza] wraps: it returns the stanza line's args and body. */
    fun encryptWith(plain: ByteArray, stanza: (fileKey: ByteArray) -> Pair<String, ByteArray>): ByteArray {
        val fileKey = ByteArray(16).also(rng::nextBytes)
        val (args, body) = stanza(fileKey)
        val bodyB64 = b64.encodeToString(body)
        val header = StringBuilder("age-encryption.org/v1\n-> $args\n")
        bodyB64.chunked(64).forEach { header.append(it).append('\n') }
        if (bodyB64.length % 64 == 0) header.append('\n')
        header.append("---")
        val mac = Mac.getInstance("HmacSHA256").run {
            init(SecretKeySpec(Age.hkdf(fileKey, ByteArray(0), "header"), "HmacSHA256"))
            doFinal(header.toString().toByteArray())
        }
        val out = ByteArrayOutputStream()
        out.write((header.toString() + " " + b64.encodeToString(mac) + "\n").toByteArray())
        val nonce = ByteArray(16).also(rng::nextBytes)
        out.write(nonce)
        val key = Age.hkdf(fileKey, nonce, "payload")
        val chunks = if (plain.isEmpty()) listOf(plain) else plain.toList().chunked(64 * 1024) { it.toByteArray() }
        chunks.forEachIndexed { i, chunk ->
            val iv = ByteArray(12)
            for (b in 0 until 8) iv[10 - b] = (i.toLong() ushr (8 * b)).toByte()
            if (i == chunks.size - 1) iv[11] = 1
            out.write(seal(key, iv, chunk))
        }
        return out.toByteArray()
    }

    fun seal(key: ByteArray, nonce: ByteArray, data: ByteArray): ByteArray =
        Cipher.getInstance("ChaCha20-Poly1305").run {
            init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "ChaCha20"), IvParameterSpec(nonce))
            doFinal(data)
        }
}
