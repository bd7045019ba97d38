/*
 * Turns a signed disposability report into a Snapshot and a display level. parse first verifies an
 * Ed25519 signature over the raw body with a base64 key supplied by the caller. Only after that
 * does it read the JSON, throwing Untrusted when the format tag, date, verdict or checks list is
 * wrong or missing. level maps a snapshot and its age to a Level, and checkLabel and ago turn ids
 * and ages into display text. fetchBytes is a separate HTTP helper that returns a body as bytes.
 */
package net.midevio.sessions.app.recover

import java.time.Instant
import java.time.OffsetDateTime
import java.util.Base64
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import net.midevio.kit.core.Ed25519
import okhttp3.OkHttpClient
import okhttp3.Request

/** Reads the signed disposability snapshot. The snapshot is only shown
 *  after its signature has been checked against the key handed in by
 *  the caller; an old snapshot is reported as STALE. */
object Disposability {
    enum class Level { Green, Amber, Grey, Unknown }

    class Untrusted(reason: String) : Exception(reason)

    val json = Json { ignoreUnknownKeys = true }

    data class Check(val id: String, val ok: Boolean, val reason: String)

    data class Snapshot(
        val host: String,
        val generatedAt: Instant,
        val disposable: Boolean,
        val headline: String,
        val checks: ArrayList<Check>,
        val notCovered: List<String>,
    ) {
        /**
         * Clamps to 0, so a generatedAt in the future counts as fresh.
         */
        fun ageSecs(now: Instant = Instant.now()): Long = maxOf(0, now.epochSecond - generatedAt.epochSecond)
        /**
         * Builds a new list on each access from the checks whose ok is false.
         */
        val failing: ArrayList<Check> get() = ArrayList(checks.filter { !it.ok })
    }

    /** A snapshot older than 3 h is STALE no matter what it says. */
    fun level(snapshot: Snapshot?, now: Instant = Instant.now()): Level {
        if (snapshot == null) return Level.Unknown
        // The limit is 10800 s, so an age of 10801 s gives Grey even when disposable is true.
        if (snapshot.ageSecs(now) > 3 * 3600) return Level.Grey
        return if (snapshot.disposable) Level.Green else Level.Amber
    }

    /** Verifies the signature with the given key before reading anything.
     *  A bad signature or a missing field throws Untrusted. */
    fun parse(body: ByteArray, sigB64: ByteArray, pubB64: String): Snapshot {
        // Any failure here, such as bad base64 or an exception from verify, is folded into false,
        // so it surfaces as the same Untrusted error as a wrong signature.
        val ok = runCatching {
            val key = Base64.getDecoder().decode(pubB64)
            // The signature arrives as ASCII base64 text, and it is trimmed so that surrounding
            // whitespace does not break decoding.
            val sig = Base64.getDecoder().decode(String(sigB64, Charsets.US_ASCII).trim())
            Ed25519.verify(key, body, sig)
        }.getOrDefault(false)
        if (!ok) throw Untrusted("disposability signature does not match")
        val text = body.toString(Charsets.UTF_8)
        val root = runCatching { json.parseToJsonElement(text).jsonObject }.getOrNull()
            ?: throw Untrusted("disposability unreadable")
        if (str(root, "format") != "seq1-box-disposability/1") {
            throw Untrusted("unknown disposability format")
        }
        val stamp = runCatching {
            OffsetDateTime.parse(str(root, "generated_at")).toInstant()
        }.getOrNull() ?: throw Untrusted("disposability has no date")
        val verdict = root["disposable"]?.jsonPrimitive?.booleanOrNull
            ?: throw Untrusted("disposability has no verdict")
        return Snapshot(
            host = str(root, "host") ?: "",
            generatedAt = stamp,
            disposable = verdict,
            headline = str(root, "headline") ?: "",
            checks = root["checks"]?.jsonArray?.map {
                // An entry with no ok field, or a non-boolean one, counts as failing. A missing
                // checks array throws, but an empty one is accepted.
                val c = it.jsonObject
                Check(
                    id = str(c, "id") ?: "?",
                    reason = str(c, "reason") ?: "",
                    ok = c["ok"]?.jsonPrimitive?.booleanOrNull ?: false,
                )
            }?.toCollection(ArrayList()) ?: throw Untrusted("disposability has no checks"),
            notCovered = root["not_covered"]?.jsonArray
                ?.mapNotNull { runCatching { it.jsonPrimitive.content }.getOrNull() }
                ?: emptyList(),
        )
    }

    /**
     * Only string primitives count, so a number or boolean under the key yields null.
     */
    private fun str(obj: JsonObject, key: String): String? =
        obj[key]?.let { it.jsonPrimitive.takeIf { p -> p.isString }?.content }

    /** Plain GET without auth and without caching; a bad status or an
     *  empty body throws. */
    fun fetchBytes(client: OkHttpClient, url: String): ByteArray {
        val request = Request.Builder().url(url).header("Cache-Control", "no-cache").build()
        client.newCall(request).execute().use { resp ->
            if (!resp.isSuccessful) {
                throw java.io.IOException("media.example answered ${resp.code}")
            }
            // The return sits inside use, so the response is closed on every path.
            return resp.body?.bytes() ?: throw java.io.IOException("empty answer")
        }
    }

    /**
     * Unknown ids are shown as they are.
     */
    fun checkLabel(id: String): String = when (id) {
        "stores" -> "Data stores"
        "crucial" -> "Crucial drive"
        "bundle" -> "Recovery bundle"
        "only_on_box" -> "Only on the box"
        "drills" -> "Restore drills"
        "devices" -> "Restore image on devices"
        else -> id
    }

    /** Plain age words. A negative age (clock skew) reads as just now. */
    fun ago(s: Long): String = when {
        // Negative ages also fall here.
        s < 90 -> "just now"
        // Rounds to the nearest minute: 150 s gives (150+30)/60 = 3 min.
        s < 90 * 60 -> "${(s + 30) / 60} min ago"
        // Rounds to the nearest hour: 5400 s gives 2 h. Days below are floored, so 172800 s gives
        // 2 days.
        s < 48 * 3600 -> "${(s + 1800) / 3600} h ago"
        else -> "${s / 86400} days ago"
    }
}
