package net.midevio.sessions.core

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

/**
 * One event of the session-chat-stream, decoded from a `data:` payload: a history batch, a live
 * message with its stream sequence number, an acknowledgement that the session received the user's
 * messages up to a time, or a notice that the stream could not replay everything asked for.
 */
sealed class ChatEvent {
    class History(val messages: List<ChatMessage>, val fetchedAt: Long) : ChatEvent()
    class Message(val msg: ChatMessage, val seq: Long) : ChatEvent()
    class AckReceived(val ack: ChatAck) : ChatEvent()
    object Incomplete : ChatEvent()

    companion object {
        /**
         * Decodes one payload: `{"type":"history","messages":[…],"fetched_at":…,"seq":…}`,
         * `{"type":"message","seq":…,"message":{…}}`, `{"type":"ack","ack":{"id":…,"at":…}}` or
         * `{"type":"incomplete"}`. Anything else gives null.
         */
        fun parse(data: String, onSeq: (Long) -> Unit): ChatEvent? {
            val o = runCatching { json.parseToJsonElement(data).jsonObject }.getOrNull() ?: return null
            val seq = o["seq"]?.jsonPrimitive?.longOrNull
            return when (o["type"]?.jsonPrimitive?.contentOrNull) {
                "history" -> {
                    val list = o["messages"] ?: return null
                    seq?.let(onSeq)
                    History(
                        json.decodeFromJsonElement(ListSerializer(ChatMessage.serializer()), list),
                        o["fetched_at"]?.jsonPrimitive?.longOrNull ?: 0L,
                    )
                }
                "message" -> {
                    val m = o["message"] as? JsonObject ?: return null
                    seq?.let(onSeq)
                    Message(json.decodeFromJsonElement(ChatMessage.serializer(), m), seq ?: 0L)
                }
                "ack" -> AckReceived(json.decodeFromJsonElement(ChatAck.serializer(), o["ack"] ?: return null))
                "incomplete" -> Incomplete
                else -> null
            }
        }
    }
}

/** The session received the user's messages up to [at] (seconds); [id] is the newest one. */
@Serializable
data class ChatAck(val id: String, val at: Long)

/**
 * The chat stream as [ChatEvent]s. A reconnect resumes after the newest sequence number handed to
 * [onSeq]; [onStatus] gets the stream's status line on every answered attempt.
 */
fun SessionsApi.chatMessages(
    session: String,
    generation: Long?,
    onSeq: (Long) -> Unit,
    onStatus: (EngineStatus) -> Unit,
): Flow<ChatEvent> {
    var since: Long? = null
    val seen: (Long) -> Unit = { seq ->
        if (seq > (since ?: 0L)) since = seq
        onSeq(seq)
    }
    return chatMessages(session, generation, since = { since }, onStatus = { line: String -> onStatus(EngineStatus(line)) })
        .mapNotNull { ChatEvent.parse(it, seen) }
}

/** The chat stream's status line, such as "ANSI · live · 200"; [code] is its HTTP status. */
data class EngineStatus(val line: String) {
    val code: Int get() = line.substringAfterLast(' ').toIntOrNull() ?: 0
}
