package net.midevio.kit.core

import java.util.Base64
import javax.crypto.AEADBadTagException
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/** The pieces of the age file format (age-encryption.org/v1) that the project reads. */
object Age {
    /** One recipient stanza of an age header: `-> tag args...` then its base64 body. */
    class Stanza(val tag: String, val args: List<String>, val body: ByteArray)

    class AgeException(message: String) : Exception(message)

    /** A parsed header: its stanzas, its MAC, the bytes the MAC covers, and where the payload starts. */
    class Header(val stanzas: List<Stanza>, val mac: ByteArray, val macInput: ByteArray, val payloadStart: Int)

    private const val INTRO = "age-encryption.org/v1"
    private const val CHUNK = 64 * 1024
    private val b64: Base64.Decoder = Base64.getDecoder()

    /** The recipient stanzas in the header of an age [file]. */
    fun header(file: ByteArray): List<Stanza> = parseHeader(file).stanzas

    /** Reads the header of an age [file]. */
    fun parseHeader(file: ByteArray): Header {
        var pos = 0
        fun line(): String {
            val end = (pos until file.size).firstOrNull { file[it] == '\n'.code.toByte() }
                ?: throw AgeException("truncated header")
            val s = String(file, pos, end - pos, Charsets.US_ASCII)
            pos = end + 1
            return s
        }
        if (line() != INTRO) throw AgeException("not an age file")
        val stanzas = ArrayList<Stanza>()
        while (true) {
            val start = pos
            val l = line()
            if (l.startsWith("---")) {
                val mac = decode64(l.removePrefix("---").trim())
                if (mac.size != 32) throw AgeException("bad header MAC")
                return Header(stanzas, mac, file.copyOfRange(0, start + 3), pos)
            }
            if (!l.startsWith("-> ")) throw AgeException("bad stanza")
            val args = l.removePrefix("-> ").split(' ')
            if (args.isEmpty() || args[0].isEmpty()) throw AgeException("bad stanza")
            val body = StringBuilder()
            // The body is wrapped at 64 columns and ends with a shorter (possibly empty) line.
            while (true) {
                val b = line()
                if (b.length > 64) throw AgeException("bad stanza body")
                body.append(b)
                if (b.length < 64) break
            }
            stanzas.add(Stanza(args[0], args.drop(1), decode64(body.toString())))
        }
    }

    /** Decrypts [file] with an X25519 identity (`AGE-SECRET-KEY-1...`). */
    fun decrypt(identity: String?, file: ByteArray): ByteArray {
        if (identity.isNullOrBlank()) throw AgeException("no identity")
        val (hrp, secret) = runCatching { Bech32.decode(identity.trim()) }.getOrElse { throw AgeException("not an age identity") }
        if (hrp != "age-secret-key-" || secret.size != 32) throw AgeException("not an age identity")
        val recipient = X25519.scalarMult(secret, X25519.BASE)
        return decryptWith(file) { stanzas ->
            stanzas.filter { it.tag == "X25519" }.firstNotNullOfOrNull { s ->
                if (s.args.size != 1 || s.body.size != 32) throw AgeException("bad X25519 stanza")
                val share = decode64(s.args[0])
                if (share.size != 32) throw AgeException("bad X25519 stanza")
                val shared = X25519.scalarMult(secret, share)
                if (shared.all { it == 0.toByte() }) throw AgeException("bad X25519 share")
                val wrap = hkdf(shared, share + recipient, "age-encryption.org/v1/X25519")
                runCatching { chachaPoly(wrap, ByteArray(12), s.body) }.getOrNull()
            }
        }
    }

    /**
     * Decrypts [file] with the file key that [unwrap] finds in the header's stanzas (null when
     * none of them is for this key). The header MAC and every payload chunk are checked.
     */
    fun decryptWith(file: ByteArray, unwrap: (List<Stanza>) -> ByteArray?): ByteArray {
        val h = parseHeader(file)
        val fileKey = unwrap(h.stanzas) ?: throw AgeException("no identity matched any of the recipients")
        if (fileKey.size != 16) throw AgeException("bad file key")
        val mac = Mac.getInstance("HmacSHA256").run {
            init(SecretKeySpec(hkdf(fileKey, ByteArray(0), "header"), "HmacSHA256"))
            doFinal(h.macInput)
        }
        if (!mac.contentEquals(h.mac)) throw AgeException("header MAC mismatch")
        if (file.size < h.payloadStart + 16) throw AgeException("truncated payload")
        val nonce = file.copyOfRange(h.payloadStart, h.payloadStart + 16)
        val key = hkdf(fileKey, nonce, "payload")
        val out = java.io.ByteArrayOutputStream()
        var pos = h.payloadStart + 16
        var counter = 0L
        // STREAM: 64 KiB chunks, each sealed under an 11-byte big-endian counter and a last-chunk flag.
        while (true) {
            val end = minOf(file.size, pos + CHUNK + 16)
            val last = end == file.size
            if (end - pos < 16) throw AgeException("truncated payload")
            val iv = ByteArray(12)
            for (i in 0 until 8) iv[10 - i] = (counter ushr (8 * i)).toByte()
            if (last) iv[11] = 1
            val plain = chachaPoly(key, iv, file.copyOfRange(pos, end))
            if (last && plain.isEmpty() && counter > 0) throw AgeException("empty last chunk")
            out.write(plain)
            if (last) break
            pos = end
            counter++
        }
        return out.toByteArray()
    }

    /** HKDF-SHA-256 (RFC 5869) of [ikm] with [salt] and [info], 32 bytes. */
    fun hkdf(ikm: ByteArray, salt: ByteArray, info: String): ByteArray {
        val prk = Mac.getInstance("HmacSHA256").run {
            init(SecretKeySpec(if (salt.isEmpty()) ByteArray(32) else salt, "HmacSHA256"))
            doFinal(ikm)
        }
        return Mac.getInstance("HmacSHA256").run {
            init(SecretKeySpec(prk, "HmacSHA256"))
            update(info.toByteArray(Charsets.US_ASCII))
            update(1)
            doFinal()
        }
    }

    /** Opens ChaCha20-Poly1305 [data] (ciphertext and tag) sealed under [key] and [nonce]. */
    fun chachaPoly(key: ByteArray, nonce: ByteArray, data: ByteArray): ByteArray = try {
        Cipher.getInstance("ChaCha20-Poly1305").run {
            init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "ChaCha20"), IvParameterSpec(nonce))
            doFinal(data)
        }
    } catch (e: AEADBadTagException) {
        throw AgeException("decryption failed")
    }

    private fun decode64(s: String): ByteArray =
        runCatching { b64.decode(s) }.getOrElse { throw AgeException("bad base64") }
}
