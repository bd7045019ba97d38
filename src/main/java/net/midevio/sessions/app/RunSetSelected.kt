package net.midevio.sessions.app

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

import net.midevio.kit.core.AuthedHttp

internal suspend fun SessionsViewModel.runSetSelected(session: String) {
    // Report the focused session to the server; failures are ignored.
    runCatching {
        // The body is {"session": name}, and a failed report is neither retried nor surfaced.
        AuthedHttp.request(api, "POST", "/api/session-focus", JsonObject(mapOf("session" to JsonPrimitive(session))))
    }
}
