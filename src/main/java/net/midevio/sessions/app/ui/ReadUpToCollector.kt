/*
 * Marks the connection as seen on each incoming message and adds the message to the log. When the
 * log accepts it, the collector publishes the message list and readUpTo to Compose state. When an
 * instance is set, it also writes the transcript to that session and instance's local cache file.
 */
package net.midevio.sessions.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.MutableLongState
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.serialization.builtins.ListSerializer
import net.midevio.sessions.app.AppHost
import net.midevio.sessions.app.LocalCache
import net.midevio.sessions.app.SessionsApp
import net.midevio.sessions.core.ChatLog
import net.midevio.sessions.core.ChatMessage

class ReadUpToCollector(private val log: ChatLog, private val instance: String?, private val app: AppHost, private val session: String, private val connectedOnce: MutableState<Boolean>, private val messages: MutableState<Any?>, private val readUpToState: MutableLongState) : FlowCollector<ChatMessage> {
    override suspend fun emit(value: ChatMessage) {
        // Set before the add, so a message the log rejects still counts as having connected.
        connectedOnce.value = true
        if (log.add(value)) {
            messages.value = log.messages()
            readUpToState.longValue = log.readUpTo
            if (instance != null) {
                val cache = (app as SessionsApp).cache
                // Cache the transcript plus the ping messages, keeping the latest 300 entries.
                val screen = log.messages() + arrayOf(log.receivedPing, log.newestPing).filterNotNull().distinct()
                // Write failures are ignored, and the state published above stays updated.
                runCatching {
                    LocalCache.write(cache.chatFile(session, instance!!), cache.json.encodeToString(ListSerializer(ChatMessage.serializer()), screen.takeLast(300)))
                }
            }
        }
    }
}
