package net.midevio.sessions.app.ui

import androidx.compose.ui.graphics.Color
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import net.midevio.kit.ui.Seq1

// Small readers over the server's raw JSON, and the words the people screens show for a person.

/** The objects in the array under [key]; anything else there reads as none. */
internal fun objs(o: JsonObject, key: String): List<JsonObject> =
    (o[key] as? JsonArray)?.mapNotNull { it as? JsonObject }.orEmpty()

/** A string field, or "" when it is missing, null or not a primitive. */
internal fun s(o: JsonObject, key: String): String = (o[key] as? JsonPrimitive)?.contentOrNull.orEmpty()

@JvmName("sOf")
internal fun JsonObject.s(key: String): String = s(this, key)

/** True only for a JSON true (or the string "true"). */
internal fun bool(o: JsonObject, key: String): Boolean =
    (o[key] as? JsonPrimitive)?.let { it.booleanOrNull ?: (it.contentOrNull == "true") } ?: false

/** The strings in the array under [key]. */
internal fun list(o: JsonObject, key: String): List<String> =
    (o[key] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull }.orEmpty()

/** A compartment code shown as words: "home-lab" reads "Home lab". */
internal fun compartmentLabel(code: String): String =
    code.replace('-', ' ').replace('_', ' ').replaceFirstChar { it.uppercaseChar() }

/** One word for where a person stands: removed, live, dormant, pending or none. */
internal fun statusWord(person: Person): String {
    val open = person.openGrants
    return when {
        person.removed -> "removed"
        open.any { it.status == "live" } -> "live"
        open.any { it.status == "dormant" } -> "dormant"
        open.isNotEmpty() -> "pending"
        else -> "none"
    }
}

/** The colour that goes with a status word (or "error"). */
internal fun statusColour(word: String): Color = when (word) {
    "live", "running" -> Seq1.Teal
    "dormant", "pending" -> Seq1.Amber300
    "error" -> Seq1.Red400
    else -> Seq1.Display.copy(alpha = 0.45f)
}

/** Role and the areas of the open grants, in one line. */
internal fun summary(person: Person): String {
    val areas = person.openGrants.flatMap { it.areaLabels }.distinct()
    val role = person.role.ifBlank { "no role" }
    return if (areas.isEmpty()) "$role \u00b7 no open access" else "$role \u00b7 " + areas.joinToString(", ")
}
