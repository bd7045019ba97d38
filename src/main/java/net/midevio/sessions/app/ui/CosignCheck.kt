package net.midevio.sessions.app.ui

import java.security.MessageDigest
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import net.midevio.sessions.app.recover.RestoreImage
import net.midevio.sessions.core.ServerConfig

// The co-sign screen's checks of a pending restore image, made on this device before it asks
// the owner to co-sign.

/** The feed the [pending] image's manifest is fetched from: the arm64 feed or the amd64 one. */
internal fun NoPreview.baseFor(pending: JsonObject): String =
    if (pending["arch"]?.jsonPrimitive?.contentOrNull == "arm64") "${ServerConfig.baseUrl}/dr/restore-image-arm64/"
    else "${ServerConfig.baseUrl}/dr/restore-image/"

/**
 * Checks the [manifest] of the [pending] image against its feed signature [sig] and against what
 * the request says (version, image and its hash, architecture, the manifest's own hash), and
 * builds the kind-27301 co-signature for [pubkey] to sign: its `x` tag is the manifest's SHA-256.
 */
internal fun NoPreview.check(pending: JsonObject, manifest: ByteArray, sig: ByteArray, pubkey: String?): CosignPhase {
    if (pubkey.isNullOrBlank()) return CosignPhase.Failed("Sign in to Sessions before co-signing.")
    fun field(name: String) = pending[name]?.jsonPrimitive?.contentOrNull ?: error("The co-sign request names no $name.")
    val arm64 = pending["arch"]?.jsonPrimitive?.contentOrNull == "arm64"
    val version = field("version")
    val imageSha = field("image_sha256").lowercase()
    val claimed = RestoreImage.Pointer(version, field("image"), field("manifest_url").substringAfterLast('/'), imageSha, "", 0, null)
    // The feed's key must have signed this manifest, and the manifest must describe the image the
    // request names.
    RestoreImage.verifyManifest(claimed, manifest, sig, RestoreImage.FEED_KEY, if (arm64) RestoreImage.Arch.ARM64 else RestoreImage.Arch.AMD64)
    val manifestSha = MessageDigest.getInstance("SHA-256").digest(manifest).joinToString("") { "%02x".format(it) }
    pending["manifest_sha256"]?.jsonPrimitive?.contentOrNull?.let {
        if (it.lowercase() != manifestSha) error("The manifest is not the one the co-sign request names.")
    }
    val unsigned = JsonObject(
        mapOf(
            "pubkey" to JsonPrimitive(pubkey.lowercase()),
            "created_at" to JsonPrimitive(System.currentTimeMillis() / 1000),
            "kind" to JsonPrimitive(27301),
            "tags" to JsonArray(
                listOf(
                    listOf("purpose", "seq1-restore-image-cosign/1"),
                    listOf("x", manifestSha),
                    listOf("version", version),
                ).map { t -> JsonArray(t.map { JsonPrimitive(it) }) },
            ),
            "content" to JsonPrimitive("Co-sign restore image $version"),
        ),
    ).toString()
    return CosignPhase.Ready(version, manifestSha, imageSha, unsigned, manifest, arm64)
}
