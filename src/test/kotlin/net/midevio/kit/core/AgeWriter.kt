package net.midevio.kit.core

import java.io.ByteArrayOutputStream
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Test support: writes age-encryption.org/v1 files to X25519 recipients (the app only reads them),
 * and makes identities. `AgeWriter.identity(secret)` is the `AGE-SECRET-KEY-1…` text of a 32-byte secret.
 */
object AgeWriter {
    private val rng = SecureRandom()
    private val b64 = Base64.getEncoder().withoutPadding()

    fun identity(secret: ByteArray): String = Bech32.encode("age-secret-key-", secret).uppercase()

    /** The recipient (X25519 public key) of a secret. */
    fun recipient(secret: ByteArray): ByteArray = X25519.scalarMult(secret, X25519.BASE)

    fun encrypt(recipient: ByteArray, plain: ByteArray): ByteArray = encrypt(plain) { fileKey ->
        val eph = random(32)
        val share = X25519.scalarMult(eph, X25519.BASE)
        val wrap = Age.hkdf(X25519.scalarMult(eph, recipient), share + recipient, "age-encryption.org/v1/X25519")
        Age.Stanza("X25519", listOf(b64.encodeToString(share)), seal(wrap, ByteArray(12), fileKey))
    }

    /** An age file of [plain] whose one recipient stanza [stanza] wraps the file key. */
    fun encrypt(plain: ByteArray, stanza: (ByteArray) -> Age.Stanza): ByteArray {
        val fileKey = random(16)
        val s = stanza(fileKey)
        val header = StringBuilder("age-encryption.org/v1\n-> ").append((listOf(s.tag) + s.args).joinToString(" ")).append('\n')
        val bodyText = b64.encodeToString(s.body)
        bodyText.chunked(64).forEach { header.append(it).append('\n') }
        if (bodyText.length % 64 == 0) header.append('\n')
        header.append("---")
        val mac = Mac.getInstance("HmacSHA256").run {
            init(SecretKeySpec(Age.hkdf(fileKey, ByteArray(0), "header"), "HmacSHA256"))
            doFinal(header.toString().toByteArray())
        }
        header.append(' ').append(b64.encodeToString(mac)).append('\n')
        val out = ByteArrayOutputStream()
        out.write(header.toString().toByteArray())
        val nonce = random(16)
        out.write(nonce)
        val key = Age.hkdf(fileKey, nonce, "payload")
        val chunks = if (plain.isEmpty()) listOf(plain) else plain.toList().chunked(64 * 1024).map { it.toByteArray() }
        chunks.forEachIndexed { i, chunk ->
            val iv = ByteArray(12)
            for (k in 0 until 8) iv[10 - k] = (i.toLong() ushr (8 * k)).toByte()
            if (i == chunks.lastIndex) iv[11] = 1
            out.write(seal(key, iv, chunk))
        }
        return out.toByteArray()
    }

    fun seal(key: ByteArray, nonce: ByteArray, plain: ByteArray): ByteArray =
        Cipher.getInstance("ChaCha20-Poly1305").run {
            init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "ChaCha20"), IvParameterSpec(nonce))
            doFinal(plain)
        }

    fun random(n: Int): ByteArray = ByteArray(n).also { rng.nextBytes(it) }
}
