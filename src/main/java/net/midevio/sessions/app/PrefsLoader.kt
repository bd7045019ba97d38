package net.midevio.sessions.app

import kotlinx.serialization.json.Json
import net.midevio.sessions.core.SessionPrefs

// Loads the display prefs once and fails silently. On success they are
// published and cached locally; prefsLoaded is set either way.
class PrefsLoader(private val model: SessionsViewModel) {
    suspend fun run() {
        runCatching { model.api.getPrefs() }.onSuccess { p ->
            model._prefs.value = p
            model.local.putString("prefs", Json.encodeToString(SessionPrefs.serializer(), p))
        }
        // Set after the fetch whether it succeeded or threw, because runCatching absorbs the
        // failure.
        model.prefsLoaded = true
    }
}
