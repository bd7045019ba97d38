package net.midevio.sessions.core

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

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
