package net.midevio.sessions.app

import kotlinx.coroutines.delay
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

internal suspend fun SessionsViewModel.forceIdle(session: String) {
        // Tell the Sessions server about this session's activity. Best
        // effort: errors are swallowed rather than failing the dismiss.
        runCatching {
            api.request(
                "POST", "/api/session-activity",
                JsonObject(mapOf("session" to JsonPrimitive(session))),
            )
        }
        // Waits 5 seconds whether or not the POST succeeded; removing an absent session changes
        // nothing.
        delay(5_000)
        _forcedIdle.value = _forcedIdle.value - session
}
