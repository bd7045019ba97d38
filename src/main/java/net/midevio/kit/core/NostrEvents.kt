package net.midevio.kit.core

import kotlin.math.max
import kotlin.math.pow
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive

object NostrEvents {

// A Nostr event id: the SHA-256 of the canonical serialization of
// [0, pubkey, created_at, kind, tags, content].
fun id(pubkey: String, createdAt: Long, kind: Int, tags: JsonArray, content: String): String {
    // The compact JSON text of this array is hashed; any change in element order or spacing yields
    // a different id.
    val canonical = JsonArray(
        listOf(
            JsonPrimitive(0),
            JsonPrimitive(pubkey),
            JsonPrimitive(createdAt),
            JsonPrimitive(kind),
            tags,
            JsonPrimitive(content),
        )
    ).toString()
    return toHex(sha256(canonical.encodeToByteArray()))
}

// Formats the value rounded to one decimal place; NaN and infinities are spelled out.
fun toStringAsFixed(value: Float): String {
    if (value.isNaN()) return "NaN"
    if (value.isInfinite()) return if (value < 0f) "-Infinity" else "Infinity"
    val digits = max(1, 0)
    val factor = 10f.pow(digits)
    val scaled = value * factor
    val truncated = scaled.toInt()
    // For example, 1.26 becomes 12.6, which rounds up to 13 and then divides back to 1.3.
    val rounded = (if (scaled - truncated >= 0.5f) truncated + 1 else if (scaled - truncated <= -0.5f) truncated - 1 else truncated) / factor
    return if (digits > 0) rounded.toString() else rounded.toInt().toString()
}

// It re-derives the id and checks the Schnorr signature on it.
fun verify(
    pubkey: String,
    createdAt: Long,
    kind: Int,
    tags: JsonArray,
    content: String,
    id: String,
    signature: String,
): Boolean = try {
    // The signature is checked only when the id matches; malformed hex or any other exception
    // yields false.
    id == id(pubkey, createdAt, kind, tags, content) &&
        Secp256k1.schnorrVerify(hexToBytes(id), hexToBytes(pubkey), hexToBytes(signature))
} catch (_: Throwable) {
    false
}
}
