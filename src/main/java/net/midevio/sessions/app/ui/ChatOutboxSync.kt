package net.midevio.sessions.app.ui

import androidx.compose.runtime.MutableState
import net.midevio.sessions.app.ChatOutbox
import net.midevio.sessions.core.ChatMessage

/**
 * Drop every accepted outbox entry whose transcript copy
 * (`rowan-<entry id>`) is now among the loaded messages.
 *
 * Runs from [androidx.compose.runtime.LaunchedEffect] (post-composition).
 */
internal class ChatOutboxSync(private val messages: MutableState<List<ChatMessage>>) {
    operator fun invoke() {
        // A set keeps each membership test constant-time.
        val ids = messages.value.mapTo(HashSet()) { it.id }
        val drained = ChatOutbox.load()
            .filter { it.acceptedAt != null && "rowan-${it.id}" in ids }
            .mapTo(HashSet()) { it.id }
        // Reloads instead of reusing the first read, so entries added to the outbox in between are
        // kept; nothing is written when no entry drained.
        if (drained.isNotEmpty()) ChatOutbox.store(ChatOutbox.load().filterNot { it.id in drained })
    }
}
