/*
 * Animates the list to the newest message, and does nothing when the list is empty.
 */
package net.midevio.sessions.app.ui

import net.midevio.sessions.core.ChatMessage

internal suspend fun ChatThreadScreen.scrollToLatestMessage() {
    messages.takeIf(List<ChatMessage>::isNotEmpty)?.let { listState.animateScrollToItem(it.lastIndex) }
}
