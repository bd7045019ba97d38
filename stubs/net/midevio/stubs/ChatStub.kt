/*
 * The server replacement's chat endpoints (stand-in for the app's server and, behind it, the
 * sessions that read and write their chats): each session's transcript with stream sequence
 * numbers, the session-chat-stream (SSE; the history, then every message after `since`, held open
 * as a long poll until something new arrives), the queued send with its delivery states and acks,
 * reactions, presigned uploads with the file host that serves them (/share/...), and a page on
 * 127.0.0.1 with Open Graph tags for link previews (/preview/{name}).
 */
package net.midevio.stubs

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import okhttp3.mockwebserver.MockResponse
import okio.Buffer

/** One transcript line as the server keeps it. */
class StubMessage(val seq: Long, val id: String, val direction: String, val text: String, val createdAt: Long) {
    fun json(): JsonObject = buildJsonObject {
        put("id", id)
        put("direction", direction)
        put("text", text)
        put("created_at", createdAt)
    }
}

/** A session's chat on the server. */
class StubChat {
    val messages = CopyOnWriteArrayList<StubMessage>()
    val acks = CopyOnWriteArrayList<Pair<Long, JsonObject>>()

    /** Every send asked for, by outbox id: the number of times (refused ones included). */
    val sends = ConcurrentHashMap<String, Int>()
    val reactions = CopyOnWriteArrayList<JsonObject>()

    /** Sends still to refuse with 503, as a server that is briefly down would. */
    @Volatile var failNext = 0
    private val lock = Object()
    private var seq = 0L

    /** Adds a line and wakes the open streams. A known id is not added twice. */
    fun post(id: String, direction: String, text: String, createdAt: Long = System.currentTimeMillis() / 1000): StubMessage? =
        synchronized(lock) {
            if (messages.any { it.id == id }) return null
            val m = StubMessage(++seq, id, direction, text, createdAt)
            messages.add(m)
            lock.notifyAll()
            m
        }

    /** The session has read the user's messages up to [id]. */
    fun ack(id: String, at: Long) = synchronized(lock) {
        acks.add(++seq to buildJsonObject { put("id", id); put("at", at) })
        lock.notifyAll()
    }

    val lastSeq: Long get() = synchronized(lock) { seq }

    /** Waits until something newer than [since] is there, at most [ms]. */
    fun await(since: Long, ms: Long) = synchronized(lock) {
        val end = System.currentTimeMillis() + ms
        while (seq <= since) {
            val left = end - System.currentTimeMillis()
            if (left <= 0) break
            lock.wait(left)
        }
    }
}

/** The chat of a session of [state] (made on first use). */
fun StubState.chat(session: String): StubChat =
    store<ConcurrentHashMap<String, StubChat>>("chat") { ConcurrentHashMap() }.getOrPut(session) { StubChat() }

/** Uploaded files by their share name: type and bytes. */
class StubFile(val mime: String, val bytes: ByteArray)

/** How long an open stream waits for news before it ends (the app reconnects). */
var CHAT_POLL_MS = 15_000L

fun installChat(s: StubServer) {
    val state = s.state

    fun sessionOf(name: String?): StubSession =
        state.session(name ?: throw Halt(400, "missing_session")) ?: throw Halt(404, "no_such_session")

    // SSE: without `since` the history first; then every message and ack after `since`.
    s.route("GET", "/api/session-chat-stream") { call ->
        val session = sessionOf(call.query("session"))
        val chat = state.chat(session.name)
        val since = call.query("since")?.toLongOrNull()
        val out = StringBuilder()
        fun event(o: JsonObject) = out.append("data: ").append(o.toString()).append("\n\n")
        if (since == null) {
            event(buildJsonObject {
                put("type", "history")
                put("messages", JsonArray(chat.messages.map { it.json() }))
                put("fetched_at", System.currentTimeMillis() / 1000)
                put("seq", chat.lastSeq)
            })
        } else {
            chat.await(since, CHAT_POLL_MS)
            chat.messages.filter { it.seq > since }.forEach { m ->
                event(buildJsonObject { put("type", "message"); put("seq", m.seq); put("message", m.json()) })
            }
            chat.acks.filter { it.first > since }.forEach { (_, ack) ->
                event(buildJsonObject { put("type", "ack"); put("ack", ack) })
            }
        }
        MockResponse().setResponseCode(200).addHeader("Content-Type", "text/event-stream").setBody(out.toString())
    }

    // The queued send: the session gets the text (once per outbox id) as `rowan-<id>`, and acks it.
    s.route("POST", "/api/session-chat-send") { call ->
        val session = sessionOf(call.json.str("session"))
        val id = call.json.str("id") ?: throw Halt(400, "missing_id")
        val text = call.json.str("text") ?: throw Halt(400, "missing_text")
        val chat = state.chat(session.name)
        chat.sends.merge(id, 1, Int::plus)
        val gen = call.json["generation"]?.jsonPrimitive?.longOrNull
        if (gen != null && session.generation != null && gen != session.generation) throw Halt(409, "relaunched")
        if (chat.failNext > 0) {
            chat.failNext--
            throw Halt(503, "unavailable")
        }
        val m = chat.post("rowan-$id", "from_alex", text)
        if (m != null) {
            session.lastSent = System.currentTimeMillis()
            chat.ack(m.id, m.createdAt)
            state.changed()
        }
        json(buildJsonObject { put("queued", true); put("state", "delivered") })
    }

    s.route("POST", "/api/session-chat-outbox") { call ->
        val ids = call.json["ids"]?.jsonArray?.map { it.jsonPrimitive.content } ?: throw Halt(400, "missing_ids")
        val chats = state.store<ConcurrentHashMap<String, StubChat>>("chat") { ConcurrentHashMap() }.values
        val known = ids.filter { id -> chats.any { c -> c.messages.any { it.id == "rowan-$id" } } }
        json(buildJsonObject { put("states", buildJsonObject { known.forEach { put(it, "delivered") } }) })
    }

    s.route("GET", "/api/session-chat-reactions") { call ->
        val session = sessionOf(call.query("session"))
        json(buildJsonObject { put("reactions", JsonArray(state.chat(session.name).reactions.toList())) })
    }

    s.route("POST", "/api/session-chat-react") { call ->
        val session = sessionOf(call.json.str("session"))
        val chat = state.chat(session.name)
        val messageId = call.json.str("message_id") ?: throw Halt(400, "missing_message_id")
        val emoji = call.json.str("emoji") ?: throw Halt(400, "missing_emoji")
        if (chat.messages.none { it.id == messageId }) throw Halt(404, "no_such_message")
        chat.reactions.removeIf { it.str("message_id") == messageId && it.str("emoji") == emoji }
        if (call.json["on"]?.jsonPrimitive?.booleanOrNull != false) {
            chat.reactions.add(buildJsonObject {
                put("message_id", messageId)
                put("emoji", emoji)
                put("created_at", System.currentTimeMillis() / 1000)
            })
        }
        ok()
    }

    // Uploads: a presigned PUT, then the file is served from the file host under /share/.
    val files = state.store("files") { ConcurrentHashMap<String, StubFile>() }
    val pendingPuts = state.store("uploads") { ConcurrentHashMap<String, String>() }
    s.route("POST", "/api/upload-presigned") { call ->
        val name = call.json.str("fileName") ?: throw Halt(400, "missing_fileName")
        val key = newToken().take(12)
        val share = key + "-" + name.replace(Regex("[^\\w.-]"), "_")
        pendingPuts[key] = share
        json(buildJsonObject {
            put("presignedUrl", "${s.baseUrl}/upload/$key")
            put("publicUrl", "${s.baseUrl}/share/$share")
        })
    }

    s.route("PUT", "/upload/{key}", auth = false) { call ->
        val share = pendingPuts.remove(call.param("key")) ?: throw Halt(403, "not_presigned")
        files[share] = StubFile(call.header("Content-Type") ?: "application/octet-stream", call.request.body.readByteArray())
        ok()
    }

    s.route("GET", "/share/{name}", auth = false) { call ->
        val f = files[call.param("name")] ?: throw Halt(404, "no_such_file")
        MockResponse().setResponseCode(200).addHeader("Content-Type", f.mime).setBody(Buffer().write(f.bytes))
    }

    // A page for link previews: its title and description come from the name asked for.
    s.route("GET", "/preview/{name}", auth = false) { call ->
        val name = call.param("name")
        val title = name.replace('-', ' ').replaceFirstChar { it.uppercase() }
        MockResponse().setResponseCode(200).addHeader("Content-Type", "text/html; charset=utf-8").setBody(
            """<html><head><title>$title</title>
              |<meta property="og:title" content="$title">
              |<meta property="og:description" content="A page about $name.">
              |</head><body><h1>$title</h1></body></html>""".trimMargin()
        )
    }
}
