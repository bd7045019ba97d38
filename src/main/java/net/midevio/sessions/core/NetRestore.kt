package net.midevio.sessions.core

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

object NetRestore {
    /** One disk from a restore inspection. */
    data class Disk(
        val path: String,
        val bytes: Long,
        val model: String,
        val serial: String,
        val mounted: Boolean,
    ) {
        /**
         * Whether this disk is a selectable restore target: a non-empty serial of
         * at most 64 ASCII letters, digits or `-_.`, and not mounted.
         */
        val usable: Boolean get() {
            val s = serial
            return s.isNotEmpty() && s.length <= 64 &&
                s.all { (it.isLetterOrDigit() && it < '\u0080') || it in "-_." } && !mounted
        }
    }
}

/** Asks the server to inspect the given host with these credentials. */
suspend fun SessionsApi.netRestoreInspect(host: String, port: Int, user: String, password: String): NetInspection =
    NetInspection(json.parseToJsonElement(request(
        "POST",
        "/api/netrestore/inspect",
        buildJsonObject { put("host", host); put("port", port); put("user", user); put("password", password) },
    )).jsonObject)

/** Submits the signed event and stick certificate; returns the started job. */
suspend fun SessionsApi.netRestoreStart(
    signedEventJson: String,
    signedCertJson: String,
    password: String,
): NetJob {
    val resp = request(
        "POST",
        "/api/netrestore/start",
        buildJsonObject {
            // Parsed rather than put as strings, so the signed documents are sent as nested JSON;
            // malformed input throws here, before any request is made.
            put("event", json.parseToJsonElement(signedEventJson))
            put("stick_cert", json.parseToJsonElement(signedCertJson))
            put("password", password)
        },
    )
    // A response without a "job" object throws instead of returning an empty job.
    return NetJob(json.parseToJsonElement(resp).jsonObject["job"]!!.jsonObject)
}
