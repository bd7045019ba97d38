package net.midevio.sessions.core

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import net.midevio.kit.core.ApiException

// The recover, restore-image and network-restore calls of the sessions server that the
// screens make, on SessionsApi's request().

/** Whether the server answers at all; throws when it does not. */
suspend fun SessionsApi.health(): String = request("GET", "/api/health")

/**
 * The restore image waiting for this owner's co-signature (`version`, `manifest_url`,
 * `manifest_sha256`, `image_sha256`, `arch`, `unsigned`), or null when none waits.
 */
suspend fun SessionsApi.cosignPending(): JsonObject? =
    try {
        json.parseToJsonElement(request("GET", "/api/restore-image/cosign")).jsonObject["pending"] as? JsonObject
    } catch (e: ApiException) {
        if (e.status == 404) null else throw e
    }

/** Hands the signed kind-27301 co-signature to the server, which publishes it beside the image. */
suspend fun SessionsApi.cosignSubmit(signedEventJson: String): String =
    request("POST", "/api/restore-image/cosign", buildJsonObject { put("event", json.parseToJsonElement(signedEventJson)) })

/** Tells the server which restore image this device holds (null when none). */
suspend fun SessionsApi.reportRestoreImage(
    deviceId: String,
    device: String,
    client: String,
    sha256: String?,
    version: String?,
): String =
    request(
        "POST",
        "/api/restore-image/report",
        buildJsonObject {
            put("device_id", deviceId)
            put("device", device)
            put("client", client)
            put("sha256", sha256)
            put("version", version)
        },
    )

/**
 * The unsigned kind-27305 request that asks the relay to boot [server] into the provider's rescue
 * system, under the relay's [challenge]; it expires ten minutes after [createdAt]. [override] adds
 * `override=healthy` for a box that still answers.
 */
fun Ansi.restoreRescueRequest(
    pubkey: String,
    server: String,
    challenge: String,
    createdAt: Long,
    override: Boolean,
): String {
    require(printable(server) && printable(challenge)) { "server and challenge must be printable ASCII" }
    val tags = buildList {
        add(listOf("purpose", "seq1-network-restore/1"))
        add(listOf("step", "rescue"))
        add(listOf("server", server))
        add(listOf("challenge", challenge))
        add(listOf("expiration", (createdAt + 600L).toString()))
        if (override) add(listOf("override", "healthy"))
    }
    return JsonObject(
        mapOf(
            "pubkey" to JsonPrimitive(pubkey),
            "created_at" to JsonPrimitive(createdAt),
            "kind" to JsonPrimitive(27305),
            "tags" to JsonArray(tags.map { t -> JsonArray(t.map { JsonPrimitive(it) }) }),
            "content" to JsonPrimitive("Restart $server into the provider's rescue system"),
        ),
    ).toString()
}

/** The content of a JSON primitive, or null (the property form of [Ansi.str]). */
val kotlinx.serialization.json.JsonElement.str: String? get() = Ansi.str(this)
