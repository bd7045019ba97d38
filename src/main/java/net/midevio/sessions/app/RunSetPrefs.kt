package net.midevio.sessions.app

import kotlinx.serialization.json.JsonObject

import net.midevio.kit.core.AuthedHttp
import net.midevio.sessions.core.SessionPrefs
import net.midevio.sessions.core.json

internal suspend fun SessionsViewModel.runSetPrefs(p: SessionPrefs) {
    // Send the prefs to the server; failures are ignored.
    runCatching {
        // The cast is inside runCatching, so an encoding that is not a JSON object is dropped
        // silently.
        AuthedHttp.request(api, "POST", "/api/session-prefs", json.encodeToJsonElement(SessionPrefs.serializer(), p) as JsonObject)
    }
}
