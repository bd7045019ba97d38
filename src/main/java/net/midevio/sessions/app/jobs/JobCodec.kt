/*
 * Converts a DurableJobs.Job to and from a flat JsonObject with snake_case keys, and the two
 * functions are written to round-trip. Status is stored as the lowercase enum name, and an absent
 * fraction is stored as JSON null. Decoding throws on any missing or malformed required field.
 */
package net.midevio.sessions.app.jobs

import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.float
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import net.midevio.sessions.core.json

/** A job as JSON: the job file on disk and the `job` of a report to the server. */
fun encode(job: DurableJobs.Job): JsonObject = buildJsonObject {
    put("id", JsonPrimitive(job.id))
    put("kind", JsonPrimitive(job.kind))
    put("title", JsonPrimitive(job.title))
    // decode matches this name ignoring case, so "RUNNING" in a file reads the same as "running".
    put("status", JsonPrimitive(job.status.name.lowercase()))
    // A null fraction is written explicitly rather than omitted; decode treats an explicit null
    // and a missing key alike.
    put("fraction", job.fraction?.let { JsonPrimitive(it) } ?: JsonNull)
    put("line", JsonPrimitive(job.line))
    put("started_at", JsonPrimitive(job.startedAt))
    put("updated_at", JsonPrimitive(job.updatedAt))
    put("subject", JsonPrimitive(job.subject))
}

/** Reads a job file; throws on anything that is not a job. */
fun decode(text: String): DurableJobs.Job {
    val o = json.parseToJsonElement(text).jsonObject
    // getValue throws NoSuchElementException on a missing key, and jsonPrimitive throws if the
    // value is an object or array.
    fun str(key: String) = o.getValue(key).jsonPrimitive.content
    // The times must be integer JSON numbers; .long throws on anything else. An unknown status
    // makes first() throw.
    return DurableJobs.Job(
        id = str("id"),
        kind = str("kind"),
        title = str("title"),
        status = DurableJobs.Status.entries.first { it.name.equals(str("status"), ignoreCase = true) },
        fraction = (o["fraction"] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.float,
        line = str("line"),
        startedAt = o.getValue("started_at").jsonPrimitive.long,
        updatedAt = o.getValue("updated_at").jsonPrimitive.long,
        subject = str("subject"),
    )
}
