package net.midevio.sessions.core

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

/**
 * The parsed restore inspection document: a thin envelope around the raw
 * JSON, giving the observed host key, the inspected disks, and the blocker set.
 */
data class NetInspection(val raw: JsonObject) {

    /** The blocker strings; empty when absent. */
    val blockers: List<String> get() =
        (raw["blockers"] as? JsonArray)?.mapNotNull { Ansi.str(it) } ?: emptyList()

    /** The inspected disks; entries that are not objects are skipped. */
    val disks: List<NetRestore.Disk> get() =
        (i?.get("disks") as? JsonArray)?.mapNotNull { v ->
            val o = v as? JsonObject ?: return@mapNotNull null
            NetRestore.Disk(
                path = Ansi.str(o["path"]) ?: "",
                bytes = o["bytes"]?.jsonPrimitive?.longOrNull ?: 0,
                model = Ansi.str(o["model"]) ?: "",
                serial = Ansi.str(o["serial"]) ?: "",
                mounted = (o["mounted"] as? JsonPrimitive)?.booleanOrNull ?: false,
            )
        } ?: emptyList()

    /** The observed host label, else empty. */
    val host: String get() =
        Ansi.str(raw["host"]?.jsonObject?.get("host")) ?: ""

    /** Observed host-key fingerprint, else empty. */
    val hostKey: String get() =
        Ansi.str(raw["host_key"]?.jsonObject?.get("fingerprint")) ?: ""

    /** The inspection body, or null when absent or not an object. */
    val i: JsonObject? get() = raw["inspection"] as? JsonObject

    /** The live-box flag; false when absent or not a boolean. */
    val liveBox: Boolean get() = (raw["live_box"] as? JsonPrimitive)?.booleanOrNull == true
}
