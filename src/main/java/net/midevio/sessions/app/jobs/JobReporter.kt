package net.midevio.sessions.app.jobs

import java.util.UUID
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import net.midevio.kit.ui.AuthState
import net.midevio.sessions.app.SessionsApp
import net.midevio.sessions.core.ServerConfig
import net.midevio.sessions.core.SessionsApi

/**
 * Mirror a job snapshot to the server under the signed-in owner.
 * Skips when there is no pubkey yet or the user is signed out.
 */
suspend fun SessionsApp.reportJob(job: DurableJobs.Job) {
    // Needs both a pubkey and a signed-in user. Otherwise the snapshot is dropped without
    // reporting.
    if (store.pubkey == null || auth.value !is AuthState.SignedIn) return
    val api = SessionsApi(ServerConfig.baseUrl, http) { token().token }
    val dr = prefs("dr")
    // The device id is generated once and stored, so every later report from this install carries
    // the same id.
    val deviceId = dr.p.getString("device_id", null) ?: UUID.randomUUID().toString()
        .also { dr.putString("device_id", it) }
    api.request("POST", "/api/jobs", buildJsonObject {
        put("device_id", JsonPrimitive(deviceId))
        put("platform", JsonPrimitive(clientName))
        put("job", encode(job))
    })
}
