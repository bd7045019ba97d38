package net.midevio.sessions.app

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import net.midevio.kit.core.ApiException
import net.midevio.kit.core.AuthedHttp
import net.midevio.kit.ui.ClientReporter

internal suspend fun SessionsViewModel.runKill(remote: Boolean, session: String) {
    try {
        // With remote false only the task cleanup runs, and its errors never reach the catch
        // below.
        if (remote) AuthedHttp.request(api, "DELETE", "/api/sessions", JsonObject(mapOf("session" to JsonPrimitive(session))))
        // Clear any background task; failures here are ignored.
        try { AuthedHttp.request(api, "DELETE", "/api/sessions/task", JsonObject(mapOf("session_name" to JsonPrimitive(session)))) } catch (_: Throwable) {}
    } catch (e: ApiException) {
        // Any other status releases the pending mark at once and skips the 10-second hold.
        if (e.status != 404) { // 404 = already gone, treated like success
            _pendingDeletes.update { it - session }
            _error.value = e.message
            if (e.status != 403) ClientReporter.error("kill session", e) // 403 is not reported
            return@runKill
        }
    }
    // Keep the session marked as pending for a while, then release it.
    delay(10_000L)
    _pendingDeletes.update { it - session }
}
