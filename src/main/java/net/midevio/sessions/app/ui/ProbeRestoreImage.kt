/*
 * Fetches the feed's current.json pointer and its signature and verifies them with the feed key,
 * then fetches the manifest the pointer names and verifies it against its own signature. A
 * cosignature over the raw manifest bytes is checked last with the app's identity key, and the
 * verified manifest is returned.
 */
package net.midevio.sessions.app.ui

import net.midevio.sessions.app.AppHost
import net.midevio.sessions.app.SessionsApp
import net.midevio.sessions.app.recover.RestoreImage
import net.midevio.sessions.core.ServerConfig

private val FEED_BASE get() = "${ServerConfig.baseUrl}/dr/restore-image/"
private val FEED_PUBKEY get() = RestoreImage.FEED_KEY

internal suspend fun probeRestoreImage(host: AppHost): RestoreImage.Pointer {
    val app = host as SessionsApp
    val http = app.http
    val identityPubkey = app.identityPubkey
    val pointer = RestoreImage.fetchSmall(FEED_BASE, "current.json", http)
    val sig = RestoreImage.fetchSmall(FEED_BASE, "current.json.sig", http)
    val v = RestoreImage.verifyPointer(pointer, sig, FEED_PUBKEY)
    // Without a cosign entry the probe stops here, before the manifest is downloaded.
    val cos = v.cosign ?: throw RestoreImage.AwaitingCosign()
    val manifestBytes = RestoreImage.fetchSmall(FEED_BASE, v.manifest, http)
    val manifest = RestoreImage.verifyManifest(
        v, manifestBytes,
        RestoreImage.fetchSmall(FEED_BASE, "${v.manifest}.sig", http),
        FEED_PUBKEY,
        RestoreImage.archOf(FEED_BASE),
    )
    RestoreImage.verifyCosign(
        RestoreImage.fetchSmall(FEED_BASE, cos, http), manifestBytes, identityPubkey,
    )
    return manifest
}
