package net.midevio.sessions.core

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull

/**
 * The relay's box status, kept as raw JSON and read by key path.
 */
data class BoxStatus(val raw: JsonObject) {
    /**
     * Stops at the first step that is not an object, and a JSON null at the end reads as absent.
     * For example, at("a", "b") on {"a": 1} is null.
     */
    fun at(vararg keys: String): JsonElement? =
        keys.fold(raw as JsonElement?) { node, k -> (node as? JsonObject)?.get(k) }
            ?.takeUnless { it is JsonNull }

    /** String at a key path; null when absent, JSON null, or not a primitive. */
    fun s(vararg keys: String): String? = (at(*keys) as? JsonPrimitive)?.let {
        if (it is JsonNull) null else it.content
    }

    /**
     * A missing, null or non-boolean value reads as unhealthy.
     */
    val healthy: Boolean get() = (at("box_looks_healthy") as? JsonPrimitive)?.booleanOrNull ?: false
}
