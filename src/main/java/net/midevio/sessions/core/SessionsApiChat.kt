package net.midevio.sessions.core

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.add

// The sessions plane's chat, reaction, upload and terminal-token calls, on SessionsApi's request.

/**
 * Hands one outbox entry to the server's send queue. The server delivers it to the session within
 * [sendWindowMs], retrying every [retryDelayMs]; [ageMs] is how long the entry has waited here.
 */
suspend fun SessionsApi.chatSendQueued(
    session: String,
    text: String,
    generation: Long?,
    id: String,
    ageMs: Long,
    sendWindowMs: Long,
    retryDelayMs: Long,
): SessionsApi.ChatQueued {
    val body = buildJsonObject {
        put("session", session)
        put("text", text)
        put("generation", generation)
        put("id", id)
        put("age_ms", ageMs)
        put("send_window_ms", sendWindowMs)
        put("retry_delay_ms", retryDelayMs)
    }
    val o = json.parseToJsonElement(withContext(Dispatchers.IO) { request("POST", "/api/session-chat-send", body) }).jsonObject
    return SessionsApi.ChatQueued(
        o["queued"]?.jsonPrimitive?.booleanOrNull == true,
        o["state"]?.jsonPrimitive?.contentOrNull,
    )
}

/** The server's delivery state of each queued outbox entry, by id; ids it does not know are absent. */
suspend fun SessionsApi.chatOutboxStates(ids: List<String>): Map<String, String> {
    val body = buildJsonObject { putJsonArray("ids") { ids.forEach { add(it) } } }
    val o = json.parseToJsonElement(withContext(Dispatchers.IO) { request("POST", "/api/session-chat-outbox", body) }).jsonObject
    return json.decodeFromJsonElement(MapSerializer(String.serializer(), String.serializer()), o["states"] ?: return emptyMap())
}

/** Every reaction on the session's chat. */
suspend fun SessionsApi.chatReactions(session: String, generation: Long?): List<ChatReaction> {
    val query = HashMap<String, String>()
    query["session"] = session
    generation?.let { query["generation"] = it.toString() }
    val text = withContext(Dispatchers.IO) { request("GET", "/api/session-chat-reactions", null, query) }
    return json.decodeFromString(ReactionsResponse.serializer(), text).reactions
}

/** Puts [emoji] on a message, or takes it off when [on] is false. */
suspend fun SessionsApi.chatReact(session: String, messageId: String, emoji: String, on: Boolean) {
    val body = buildJsonObject {
        put("session", session)
        put("message_id", messageId)
        put("emoji", emoji)
        put("on", on)
    }
    withContext(Dispatchers.IO) { request("POST", "/api/session-chat-react", body) }
}

/** Uploads a file through a presigned URL; returns the link the file is served from. */
suspend fun SessionsApi.uploadFile(name: String, mime: String, bytes: ByteArray): String {
    val body = buildJsonObject {
        put("fileName", name)
        put("fileType", mime)
        put("fileSize", bytes.size)
    }
    val o = json.parseToJsonElement(withContext(Dispatchers.IO) { request("POST", "/api/upload-presigned", body) }).jsonObject
    val put = o["presignedUrl"]!!.jsonPrimitive.content
    withContext(Dispatchers.IO) { UploadFileSuspendLambda(put, mime, this@uploadFile, bytes).invoke(CoroutineScope(Dispatchers.IO)) }
    return o["publicUrl"]!!.jsonPrimitive.content
}

/** A one-use token for the session's terminal WebSocket, with the screen as it stands. */
suspend fun SessionsApi.terminalToken(session: String): TerminalToken {
    val text = withContext(Dispatchers.IO) {
        request("POST", "/api/terminal-token", buildJsonObject { put("session", session) })
    }
    return json.decodeFromString(TerminalToken.serializer(), text)
}
