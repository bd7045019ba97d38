/*
 * Turns key text a user enters into a 32-byte secp256k1 secret and reports which format it was
 * read as. `parse` trims the input and tries the formats in a fixed order: nsec, 64-digit hex,
 * SeedQR digits, recovery words, then binary compact SeedQR. Word-based inputs all pass through
 * `nip06`, which checks the BIP-39 checksum, stretches the phrase into a seed and derives the
 * child key. `entropyToWords` turns raw compact-SeedQR bytes into words first, and both directions
 * index the same lazily loaded `words` list. Every failure is reported as `InvalidKey` with a
 * message meant for the user.
 */
package net.midevio.sessions.core

import net.midevio.kit.core.Bech32
import net.midevio.kit.core.Secp256k1
import net.midevio.kit.core.hexToBytes
import java.math.BigInteger
import java.security.MessageDigest
import java.text.Normalizer
import javax.crypto.Mac
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

object PrincipalKey {

    /**
     * Thrown when a key is invalid or a mnemonic doesn't check out.
     */
    class InvalidKey(message: String) : Exception(message)

    /**
     * A recovered 32-byte secret, plus the text it came from.
     */
    class Parsed(
        val secret: ByteArray,
        val source: String,
    ) {
        /**
         * Arrays compare by identity by default, so the secret is compared by content here;
         * `hashCode` below follows the same rule.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is Parsed) return false
            return secret.contentEquals(other.secret) && source == other.source
        }

        override fun hashCode(): Int {
            var result = secret.contentHashCode()
            result = 31 * result + source.hashCode()
            return result
        }

        override fun toString(): String =
            "Parsed(secret=${secret.contentToString()}, source=$source)"
    }

    // ── Words ────────────────────────────────────────────────────────────────

    /** BIP-39 English, 2048 words. */
    internal val words: List<String> by lazy {
        // The list is read on first access; a missing resource raises IllegalStateException
        // instead of returning an empty list.
        val text = PrincipalKey::class.java
            .getResourceAsStream("/net/midevio/sessions/bip39-english.txt")
            ?.bufferedReader()?.use { it.readText() }
            ?: error("BIP-39 wordlist missing from resources.")
        // Trimming removes stray carriage returns, and dropping blank lines keeps each word's
        // position equal to its 11-bit index.
        text.split('\n')
            .map { it.trim().lowercase() }
            .filter { it.isNotEmpty() }
    }

    // ── Entropy → words ──────────────────────────────────────────────────────

    /**
     * BIP-39: append `ent/32` bits of SHA-256 checksum, then read the bits
     * eleven at a time.
     */
    fun entropyToWords(entropy: ByteArray): List<String> {
        require(entropy.size in setOf(16, 20, 24, 28, 32))
        // One checksum bit per 32 bits of entropy: 16 bytes gives 4 bits and 128 + 4 = 132 bits,
        // while 32 bytes gives 8 bits and 264 bits.
        val checkBits = entropy.size / 4
        val bits = StringBuilder()
        for (b in entropy) {
            // Each byte becomes exactly eight binary digits, zero-padded on the left, so the bit
            // string stays aligned.
            bits.append(String.format("%8s", (b.toInt() and 0xff).toString(2)).replace(' ', '0'))
        }
        val hash = MessageDigest.getInstance("SHA-256").digest(entropy)
        bits.append(
            String.format("%8s", (hash[0].toInt() and 0xff).toString(2)).replace(' ', '0')
                .substring(0, checkBits)
        )
        // A total of 132 bits splits into 12 groups of eleven, and each group's value (0..2047)
        // selects one word.
        return bits.toString().chunked(11).map { words[it.toInt(2)] }
    }

    // ── Mnemonic → secret (NIP-06) ───────────────────────────────────────────

    /**
     * NIP-06 / BIP-39 / BIP-32: checksummed entropy, PBKDF2-HMAC-SHA512
     * (2048 rounds) over the phrase with salt `"mnemonic"` plus the
     * passphrase, then the master key derived down the `m/44'/1237'/0'/0/0`
     * path from `HMAC-SHA512("Bitcoin seed", seed)`.
     */
    fun nip06(mnemonic: List<String>, passphrase: String = ""): ByteArray {
        // Checksum and index.
        val indices = mnemonic.map { w ->
            val i = words.indexOf(w)
            if (i < 0) throw InvalidKey("\"$w\" is not a recovery word.")
            i
        }
        val allBits = indices
            .joinToString("") { it.toString(2).padStart(11, '0') }
        // Each word carries 11 bits and every 33 bits hold one checksum bit: 12 words give 132
        // bits, so 4 check bits and 128 entropy bits.
        val checkBits = allBits.length / 33
        val entropyBits = allBits.substring(0, allBits.length - checkBits)
        val entropy = entropyBits.chunked(8)
            .map { it.toInt(2).toByte() }
            .toByteArray()

        val hash = MessageDigest.getInstance("SHA-256").digest(entropy)
        val expected = String.format("%8s", (hash[0].toInt() and 0xff).toString(2))
            .replace(' ', '0').substring(0, checkBits)
        if (allBits.substring(allBits.length - checkBits) != expected) {
            throw InvalidKey("Those words do not check out: one is wrong or out of order.")
        }

        // Seed: PBKDF2-HMAC-SHA512, 2048 rounds, salt "mnemonic" + passphrase.
        val phrase = Normalizer.normalize(mnemonic.joinToString(" "), Normalizer.Form.NFKD)
        // The passphrase is NFKD-normalized along with the fixed prefix, so differently composed
        // Unicode gives the same seed.
        val salt = Normalizer.normalize("mnemonic" + passphrase, Normalizer.Form.NFKD)
        // A 512-bit output length yields a 64-byte seed.
        val seed = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA512")
            .generateSecret(
                PBEKeySpec(
                    phrase.toCharArray(), salt.toByteArray(Charsets.UTF_8), 2048, 512
                )
            )
            .encoded

        // Master node.
        fun hmac(key: ByteArray, data: ByteArray): ByteArray {
            val mac = Mac.getInstance("HmacSHA512")
            mac.init(SecretKeySpec(key, "HmacSHA512"))
            return mac.doFinal(data)
        }
        // The left 32 bytes of the HMAC become the key and the right 32 bytes the chain code.
        var il = hmac("Bitcoin seed".toByteArray(Charsets.UTF_8), seed)
        var key = il.copyOfRange(0, 32)
        var chain = il.copyOfRange(32, 64)

        // m/44'/1237'/0'/0/0
        for (index in listOf(44L + 0x80000000L, 1237L + 0x80000000L, 0x80000000L, 0L, 0L)) {
            val data = if (index >= 0x80000000L) {
                // hardened: 0x00 || k || i
                byteArrayOf(0) + key + byteArrayOf(
                    (index ushr 24).toByte(), (index ushr 16).toByte(),
                    (index ushr 8).toByte(), index.toByte(),
                )
            } else {
                // normal: compressed public key || i
                val point = Secp256k1.mul(BigInteger(1, key), Secp256k1.G)!!
                // The compressed public key starts with 3 for an odd y and 2 for an even y.
                val prefix = if (point.y.testBit(0)) 3 else 2
                byteArrayOf(prefix.toByte()) + Secp256k1.bytes32(point.x) + byteArrayOf(
                    (index ushr 24).toByte(), (index ushr 16).toByte(),
                    (index ushr 8).toByte(), index.toByte(),
                )
            }
            il = hmac(chain, data)
            val child = BigInteger(1, il.copyOfRange(0, 32))
            if (child >= Secp256k1.N) throw InvalidKey("Derivation failed; use another key.")
            val sum = (child + BigInteger(1, key)).mod(Secp256k1.N)
            if (sum.signum() == 0) throw InvalidKey("Derivation failed; use another key.")
            key = Secp256k1.bytes32(sum)
            chain = il.copyOfRange(32, 64)
        }
        return key
    }

    // ── Any key text → secret ────────────────────────────────────────────────

    /**
     * Accepts an nsec, a 64-digit hex secret, SeedQR digits, recovery words or a binary compact
     * SeedQR, and tells which of these it was.
     */
    fun parse(input: String): Parsed {
        val t = input.trim()
        if (t.isEmpty()) throw InvalidKey("Nothing to read.")
        val tl = t.lowercase()
        val tokens: List<String> = tl.split("\\s+".toRegex())
        // ISO-8859-1 encodes one byte per character, so the raw byte count matches the character
        // count for a binary payload.
        val raw: ByteArray = input.toByteArray(Charsets.ISO_8859_1)
        return if (tl.startsWith("nsec1")) {
            val bech: Pair<String, ByteArray> = try {
                Bech32.decode(tl)
            } catch (_: Throwable) {
                throw InvalidKey("That nsec is not valid.")
            }
            if (bech.first != "nsec" || bech.second.size != 32) {
                throw InvalidKey("That nsec is not valid.")
            }
            val secBytes: ByteArray = bech.second
            checkSecret(secBytes)
            Parsed(secBytes, "nsec")
        } else if (t.length == 64 && t.all { (it.isDigit() || it.lowercaseChar() in 'a'..'f') }) {
            val secBytes: ByteArray = hexToBytes(tl)
            checkSecret(secBytes)
            Parsed(secBytes, "hex")
        } else if (t.all { it.isDigit() } && (t.length == 48 || t.length == 96)) {
            // Each group of four digits is a word index below 2048, so 48 digits give 12 words and
            // 96 digits give 24 words.
            Parsed(nip06(t.chunked(4).map { g -> if (g.toInt() < 2048) words[g.toInt()] else throw InvalidKey("That SeedQR is not valid.") }), "seedqr")
        } else if (tokens.size in setOf(12, 15, 18, 21, 24) && tokens.all { tt -> tt.all { it.isLetter() } }) {
            Parsed(nip06(tokens), "words")
        } else if (!(raw.size == 16 || raw.size == 32) || !input.any { it < ' ' || it > '~' }) {
            throw InvalidKey("Not a key this app understands: scan the key card's QR, or paste an nsec or the recovery words.")
        } else {
            Parsed(nip06(entropyToWords(raw)), "compact-seedqr")
        }
    }

    // ── Validation ───────────────────────────────────────────────────────────

    fun checkSecret(secret: ByteArray) {
        // A secret is accepted only as a scalar from 1 through N-1, read as an unsigned big-endian
        // number.
        val n = BigInteger(1, secret)
        if (n.signum() == 0 || n >= Secp256k1.N) {
            throw InvalidKey("That key is out of range.")
        }
    }
}
