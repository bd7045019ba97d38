package net.midevio.sessions.app.recover

import com.google.zxing.WriterException
import java.io.IOException
import java.time.Instant
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Base64
import java.util.Locale
import net.midevio.kit.core.Age
import net.midevio.kit.core.Ed25519
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Recovery document: an age-encrypted, Ed25519-signed file that is either bundled
 * with the build or downloaded from the feed, then decrypted and verified here.
 */
object Recover {

    /**
     * Generated equals and hashCode compare the ByteArray fields by reference, not by content.
     */
    data class Doc(
        val text: String,
        /** Parsed from the document's own "Generated ..." line. Null if it has none. */
        val generated: String?,
        val source: Source,
        val sig: ByteArray,
        val sealed: ByteArray,
    )

    enum class Source { SNAPSHOT, FETCHED }

    class Failure(message: String) : Exception(message)

    /**
     * MULTILINE lets ^ match at any line start, and only the first match is used. The offset part
     * (Z or ±hh:mm) is required, so a match can be read by OffsetDateTime.parse.
     */
    val GENERATED =
        Regex("""^Generated (\d{4}-\d{2}-\d{2}T[0-9:.]+(?:Z|[+-]\d{2}:\d{2}))""", RegexOption.MULTILINE)

    // Both the sealed document and its signature must be bundled; otherwise there is nothing to open.
    fun embedded(): Pair<ByteArray, ByteArray>? {
        val sealed = embeddedRes("RECOVERY.md.age") ?: return null
        val sig = embeddedRes("RECOVERY.md.sig") ?: return null
        return sealed to sig
    }

    private fun embeddedRes(name: String): ByteArray? =
        Recover::class.java.getResourceAsStream("/recovery/$name")?.use { it.readBytes() }

    /** Downloads one file from the feed, bypassing caches. */
    fun fetchGet(feedBase: String, name: String, client: OkHttpClient): ByteArray {
        // The name is appended directly, so feedBase must end with its separator.
        val req = Request.Builder().url("$feedBase$name").header("Cache-Control", "no-cache").build()
        client.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) throw IOException("feed.example answered ${resp.code} for $name")
            return resp.body?.bytes() ?: throw IOException("empty answer for $name")
        }
    }

    /** Decrypts the sealed bytes with the secret key and checks the signature against verifyKeyB64. */
    fun open(
        secretKey: String?,
        verifyKeyB64: String,
        source: Source,
        sealed: ByteArray,
        sigB64: ByteArray,
    ): Doc {
        val plain = try {
            Age.decrypt(secretKey, sealed)
        } catch (e: Age.AgeException) {
            throw Failure(e.message ?: "cannot open")
        }
        val sig = try {
            // The .sig file holds Base64 text; trimming drops a trailing newline that would
            // otherwise make decoding fail.
            Base64.getDecoder().decode(String(sigB64, Charsets.US_ASCII).trim())
        } catch (e: IllegalArgumentException) {
            throw Failure("signature unreadable")
        }
        // The signature is checked over the decrypted bytes, so decryption must come first, and a
        // copy with a bad signature is never returned.
        if (!Ed25519.verify(Base64.getDecoder().decode(verifyKeyB64), plain, sig)) {
            throw Failure("SIGNATURE DOES NOT MATCH - do not trust this copy")
        }
        val text = String(plain, Charsets.UTF_8)
        return Doc(text, GENERATED.find(text)?.groupValues?.get(1), source, sig, sealed)
    }

    /** Opens the bundled snapshot [pair] (sealed document, signature) with the typed sheet. */
    fun unlock(pair: Pair<ByteArray, ByteArray>, secretKey: String, verifyKeyB64: String = VERIFY_KEY): Doc =
        open(secretKey, verifyKeyB64, Source.SNAPSHOT, pair.first, pair.second)

    /** Downloads the live copy from [feedBase] and opens it with the typed sheet, checked against [verifyKeyB64]. */
    fun fetch(client: OkHttpClient, feedBase: String, verifyKeyB64: String, secretKey: String): Doc =
        open(secretKey, verifyKeyB64, Source.FETCHED,
            fetchGet(feedBase, "RECOVERY.md.age", client), fetchGet(feedBase, "RECOVERY.md.sig", client))

    /** The key the bundled snapshot is signed with: the feed's key. */
    val VERIFY_KEY: String get() = RestoreImage.FEED_KEY

    /** Formats a generated timestamp for display; falls back to the raw string, or "unknown". */
    fun label(generated: String?): String {
        // A null or unparseable value returns the raw string, or "unknown" if null.
        val at = runCatching { OffsetDateTime.parse(generated).toInstant() }.getOrNull()
            ?: return generated ?: "unknown"
        return DateTimeFormatter.ofPattern("d MMM yyyy HH:mm 'UTC'", Locale.UK)
            .withZone(ZoneOffset.UTC).format(at).uppercase()
    }

    /**
     * Null for a missing or unparseable timestamp.
     */
    fun instant(generated: String?): Instant? =
        runCatching { OffsetDateTime.parse(generated).toInstant() }.getOrNull()

    /** Only the built-in test key is answered; any other key gets null. */
    private const val TEST_KEY = "AGE-SECRET-KEY-PLACEHOLDER"

    fun selfTest(key: String): String? {
        // Decryption failure or a missing file throws Failure rather than returning null.
        if (key != TEST_KEY) return null
        val sealed = Recover::class.java.getResourceAsStream("/recovery/SELFTEST.txt.age")
            ?.use { it.readBytes() } ?: throw Failure("this build has no self-test file")
        return try { String(Age.decrypt(key, sealed), Charsets.UTF_8).trim() }
        catch (e: Age.AgeException) { throw Failure("self-test FAILED on this device: ${e.message}") }
    }
}
