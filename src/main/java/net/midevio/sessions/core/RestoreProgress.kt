package net.midevio.sessions.core

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.longOrNull

/** A restore progress report, kept as its raw JSON object, and the time it was received. */
data class RestoreProgress(val raw: JsonObject, val receivedAt: Long) {

    /** Top-level string field, or null when it is missing, null or blank. */
    fun s(key: String): String? = (raw[key] as? JsonPrimitive)?.contentOrNull?.takeIf { it.isNotBlank() }

    /** Top-level numeric field, or null. */
    fun n(key: String): Long? = (raw[key] as? JsonPrimitive)?.longOrNull
}
