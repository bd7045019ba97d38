package net.midevio.sessions.core

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

/** A restore job: a thin envelope around the raw job document. */
data class NetJob(val raw: JsonObject) {
    /** Whether the job is still running (finished_at not yet set). */
    fun getRunning(): Boolean = raw["finished_at"]?.jsonPrimitive?.longOrNull == null

    /** Current phase, or "?" when absent. */
    fun getPhase(): String = Ansi.str(raw["phase"]) ?: "?"

    /** Total bytes, or 0 when absent. */
    fun getBytesTotal(): Long = raw["bytes_total"]?.jsonPrimitive?.longOrNull ?: 0

    /** Target host, else empty. */
    fun getHost(): String = Ansi.str(raw["host"]) ?: ""
}
