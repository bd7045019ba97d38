package net.midevio.sessions.app.recover

import android.util.Log
import java.util.UUID
import net.midevio.sessions.app.AppHost
import net.midevio.sessions.app.SessionsApp
import net.midevio.sessions.core.ServerConfig
import net.midevio.sessions.core.SessionsApi
import net.midevio.sessions.core.reportRestoreImage

/**
 * Keeps the cached restore image current and reports what's held to the terminal.
 */
object RestoreImageSync {

    /**
     * Downloads or confirms the restore image, logs a one-line status, reports the held image when
     * the device has a public key, and returns that status line.
     */
    suspend fun run(host: AppHost): String {
        // A null result means another download is in progress, so the method returns before
        // logging or reporting.
        val result = RestoreImageDownload.run(
            host,
            "${ServerConfig.baseUrl}/dr/restore-image/",
            RestoreImage.FEED_KEY,
        ) ?: return "restore image: a download is already running"
        // On success the message carries the pointer's version; on failure, any error other than a
        // pending co-signature contributes its message.
        val line = result.fold(
            onSuccess = { outcome ->
                when (outcome) {
                    is RestoreImage.Outcome.Unchanged -> "restore image ${outcome.pointer.version} already held"
                    is RestoreImage.Outcome.Updated ->
                        "restore image ${outcome.pointer.version} downloaded and verified"
                }
            },
            onFailure = { error ->
                when (error) {
                    // The metadata isn't co-signed yet: keep the held copy and wait.
                    is RestoreImage.AwaitingCosign -> "restore image: waiting for Dana's co-signature, keeping the held copy"
                    else -> "restore image not refreshed: ${error.message}"
                }
            },
        )
        // The cast lets later lines use SessionsApp members, and it sits outside the try, so a
        // failed cast is not caught there.
        host as SessionsApp
        Log.i("VENDOR-RESTORE-IMAGE", line)
        // Devices with a key report what they hold. Best-effort: failures are only logged.
        if (host.store.pubkey != null) {
            try {
                // When nothing is held, the report sends null for both hash and version.
                val held = RestoreImage.held(host.storageDir, host.identityPubkey)
                val api = SessionsApi(ServerConfig.baseUrl, host.http) { host.token().token }
                val drPrefs = host.prefs("dr")
                // The id is generated once and saved in the "dr" prefs, so later runs report under
                // the same id.
                val deviceId = drPrefs.p.getString("device_id", null)
                    ?: UUID.randomUUID().toString().also { drPrefs.putString("device_id", it) }
                api.reportRestoreImage(
                    deviceId,
                    host.deviceDescription.take(120),
                    host.clientName,
                    held?.sha256,
                    held?.version,
                )
            } catch (t: Throwable) {
                Log.i("VENDOR-RESTORE-IMAGE", "report skipped: ${t.message}")
            }
        }
        // The returned line does not depend on whether the report succeeded.
        return line
    }
}
