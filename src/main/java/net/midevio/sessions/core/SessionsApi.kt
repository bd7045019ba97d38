package net.midevio.sessions.core

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import net.midevio.kit.core.AuthedHttp
import okhttp3.OkHttpClient

/**
 * Calls into the sessions plane used by the remote chat path.
 *
 * The third constructor argument has one meaning at every call site: [getToken] supplies the
 * current session token (the app's own, a view's, or a relay's), which [request] sends as
 * `x-session-token`. It is not an error handler and not a pubkey. Screens add their own calls as
 * extension functions built on [request], [http], [baseUrl], [token] and [wsUrl].
 */
class SessionsApi(baseUrl: String, http: OkHttpClient, getToken: suspend () -> String?) :
    AuthedHttp(baseUrl, http, getToken) {

    /** A token for the state WebSocket (`POST /api/state-token`). */
    suspend fun stateToken(): String =
        json.decodeFromString(StateTokenResponse.serializer(), request("POST", "/api/state-token", buildJsonObject {})).token

    /** The server's sessions. */
    suspend fun listSessions(): List<SessionEntry> =
        json.decodeFromString(SessionListResponse.serializer(), request("GET", "/api/sessions")).sessions

    /** The list preferences saved on the server. */
    suspend fun getPrefs(): SessionPrefs =
        json.decodeFromString(PrefsEnvelope.serializer(), request("GET", "/api/session-prefs")).prefs

    /** Acknowledgement of a chat message: whether it was queued, and an optional state. */
    data class ChatQueued(val queued: Boolean, val state: String?)
}

/**
 * Unknown keys from the server are skipped when decoding typed classes.
 */
val json: Json = Json { ignoreUnknownKeys = true }
