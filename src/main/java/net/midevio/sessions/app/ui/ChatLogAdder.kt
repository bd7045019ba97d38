/*
 * Feeds each incoming chat message into the log, and only when the log accepts it republishes the
 * log's message list to Compose state.
 */
package net.midevio.sessions.app.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector
import net.midevio.sessions.core.ChatLog
import net.midevio.sessions.core.ChatMessage

public class ChatLogAdder(private val log: ChatLog, private val messages: MutableState<Any?>, private val flag: MutableState<Boolean>) : FlowCollector<ChatMessage> {
    override suspend fun emit(value: ChatMessage) {
        if (log.add(value)) {
            messages.value = log.messages()
            // Clears the flag only for a message that is neither fromKyle nor a status ping.
            if (!value.fromKyle && !value.isStatusPing) flag.value = false
        }
    }
}
