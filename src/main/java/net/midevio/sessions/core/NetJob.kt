package net.midevio.sessions.core

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

/** A restore job: a thin envelope around the raw job document. */
data class NetJob(val raw: JsonObject) {
    /** Whether the job is still running (finished_at not yet set). */
    val running: Boolean get() = raw["finished_at"]?.jsonPrimitive?.longOrNull == null

    /** Current phase, or "?" when absent. */
    val phase: String get() = Ansi.str(raw["phase"]) ?: "?"

    /** Total bytes, or 0 when absent. */
    val bytesTotal: Long get() = raw["bytes_total"]?.jsonPrimitive?.longOrNull ?: 0

    /** Target host, else empty. */
    val host: String get() = Ansi.str(raw["host"]) ?: ""
}
