/*
 * The server replacement's core endpoints (stand-in for the app's server): NIP-98 sign-in, the
 * state token and the state WebSocket, the session list and the session-level calls of the list
 * (kill, focus, force idle, prefs), and client reports.
 */
package net.midevio.stubs

import java.security.SecureRandom
import java.util.Base64
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import net.midevio.kit.core.NostrEvents
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

private val rng = SecureRandom()

/** A fresh random token: 32 bytes as hex. */
fun newToken(): String = ByteArray(32).also { rng.nextBytes(it) }.joinToString("") { "%02x".format(it) }

/** Session tokens last 30 days; state-socket tokens one minute. */
const val SESSION_TOKEN_S = 30L * 24 * 3600
const val STATE_TOKEN_S = 60L

fun installCore(s: StubServer) {
    val state = s.state

    // NIP-98: `Authorization: Nostr base64(<signed kind-27235 event>)` for this URL and method.
    s.route("POST", "/login", auth = false) { call ->
        val header = call.header("Authorization") ?: throw Halt(401, "missing_authorization")
        if (!header.startsWith("Nostr ")) throw Halt(401, "bad_authorization")
        val event = runCatching {
            StubJson.parseToJsonElement(String(Base64.getDecoder().decode(header.removePrefix("Nostr ").trim()))).jsonObject
        }.getOrElse { throw Halt(401, "bad_event") }
        val pubkey = event.str("pubkey") ?: throw Halt(401, "bad_event")
        val createdAt = event["created_at"]?.jsonPrimitive?.longOrNull ?: throw Halt(401, "bad_event")
        val kind = event["kind"]?.jsonPrimitive?.longOrNull ?: throw Halt(401, "bad_event")
        val tags = event["tags"] as? JsonArray ?: throw Halt(401, "bad_event")
        val verified = kind == 27235L && NostrEvents.verify(
            pubkey, createdAt, kind.toInt(), tags, event.str("content") ?: "",
            event.str("id") ?: "", event.str("sig") ?: "",
        )
        if (!verified) throw Halt(401, "bad_signature")
        if (kotlin.math.abs(System.currentTimeMillis() / 1000 - createdAt) > 60) throw Halt(401, "stale_event")
        // The u tag is parsed and compared as a canonical URL. In this stub, a tag still passes if
        // it differs from the request URL only in the case of the scheme or host, or in a
        // written-out default port. NIP-98 instead requires the exact absolute request URL, query
        // included.
        if (tag(tags, "u")?.toHttpUrlOrNull() != call.url) throw Halt(401, "wrong_url")
        if (tag(tags, "method")?.uppercase() != call.method) throw Halt(401, "wrong_method")
        if (pubkey.lowercase() !in state.allowed) {
            return@route json(buildJsonObject { put("error", "unauthorised_pubkey"); put("pubkey", pubkey) }, 403)
        }
        val token = newToken()
        val expiresAt = System.currentTimeMillis() / 1000 + SESSION_TOKEN_S
        state.tokens[token] = Grant(pubkey.lowercase(), expiresAt)
        json(buildJsonObject { put("token", token); put("expires_at", expiresAt) })
    }

    s.route("POST", "/api/state-token") { call ->
        val token = newToken()
        state.tokens[token] = Grant(call.pubkey!!, System.currentTimeMillis() / 1000 + STATE_TOKEN_S)
        json(buildJsonObject { put("token", token) })
    }

    s.route("GET", "/api/state/ws") { call -> call.socket(StateSocket(state)) }

    s.route("GET", "/api/sessions") { _ ->
        json(buildJsonObject { put("sessions", JsonArray(state.sessions.map { it.entry() })) })
    }

    // Kill: the session leaves the list.
    s.route("DELETE", "/api/sessions") { call ->
        val name = call.json.str("session") ?: throw Halt(400, "missing_session")
        val session = state.session(name) ?: throw Halt(404, "no_such_session")
        state.sessions.remove(session)
        if (state.focus == name) state.focus = null
        state.changed()
        ok()
    }

    // The task behind a session (a stand-in: recorded).
    s.route("DELETE", "/api/sessions/task") { call ->
        val name = call.json.str("session_name") ?: throw Halt(400, "missing_session_name")
        state.asked.add("DELETE /api/sessions/task $name")
        ok()
    }

    s.route("GET", "/api/session-prefs") { _ -> json(buildJsonObject { put("prefs", state.prefs) }) }

    s.route("POST", "/api/session-prefs") { call ->
        state.prefs = call.json
        ok()
    }

    s.route("POST", "/api/session-focus") { call ->
        val name = call.json.str("session") ?: throw Halt(400, "missing_session")
        if (state.session(name) == null) throw Halt(404, "no_such_session")
        state.focus = name
        state.changed()
        ok()
    }

    // Force idle.
    s.route("POST", "/api/session-activity") { call ->
        val session = state.session(call.json.str("session") ?: throw Halt(400, "missing_session"))
            ?: throw Halt(404, "no_such_session")
        session.activity = "idle"
        state.changed()
        ok()
    }

    s.route("POST", "/api/client-report") { call ->
        state.store("client-reports") { java.util.concurrent.CopyOnWriteArrayList<JsonObject>() }.add(call.json)
        ok()
    }
}

/** A string field of a JSON object, or null. */
fun JsonObject.str(key: String): String? = (this[key] as? kotlinx.serialization.json.JsonPrimitive)?.contentOrNull

/** The first value of the tag named [name]. */
fun tag(tags: JsonArray, name: String): String? = tags.firstNotNullOfOrNull { t ->
    val a = t as? JsonArray ?: return@firstNotNullOfOrNull null
    if (a.size >= 2 && a[0].jsonPrimitive.contentOrNull == name) a[1].jsonPrimitive.contentOrNull else null
}
