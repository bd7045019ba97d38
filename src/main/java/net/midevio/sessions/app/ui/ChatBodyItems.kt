package net.midevio.sessions.app.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import net.midevio.sessions.core.ChatMessage
import net.midevio.sessions.core.Reactions

/** Rows of the chat list: answered-question cards, reaction turn lines for
 *  Kyle's reaction messages, and message bubbles for everything else. */
internal fun LazyListScope.chatBodyItems(
    rows: List<Any?>,
    lifecycleOn: String?,
    lifecycle: String?,
    scope: CoroutineScope,
    known: HashSet<String>,
    settled: MutableState<Boolean>,
    readUpTo: MutableLongState,
    copiedToast: MutableState<Boolean>,
    reacting: ChatReacting = ChatReacting(emptyMap(), null),
) {
    items(rows) { item ->
        if (item is AnsweredQuestions.Answered) {
            AnsweredCard(item)
        } else {
            // Rows may hold only AnsweredQuestions.Answered or ChatMessage; anything else fails
            // this cast and throws.
            val message = item as ChatMessage
            val id = message.id
            // The lifecycle line belongs to one specific message only.
            val lifecycleLine = if (id == lifecycleOn) lifecycle else null
            // A reaction turn is a Kyle message whose first line matches Reactions.TURN.
            val turn = if (message.fromKyle) {
                // Only the first line is tested, and matchEntire must match all of it. TURN needs
                // at least two capture groups, or the indexing below throws.
                message.text.lineSequence().firstOrNull()
                    ?.let { Reactions.TURN.matchEntire(it) }
                    ?.let { it.groupValues[1] to it.groupValues[2] }
            } else null
            if (turn != null) {
                ReactionTurnLine(turn.first, turn.second, lifecycleLine)
            } else {
                // Animate only own messages first seen after the list has settled.
                val animate = remember(id) {
                    // The id is recorded inside the remember, so an item that leaves composition
                    // and comes back sees it as known and does not animate again.
                    val fresh = settled.value && !message.fromKyle && !known.contains(id)
                    known.add(id)
                    fresh
                }
                Bubble(
                    message.text,
                    message.fromKyle,
                    message.created_at,
                    if (message.fromKyle) message.created_at <= readUpTo.longValue else null,
                    remember(scope, message) { { copyMessage(message, scope, copiedToast) } },
                    animate,
                    if (message.fromKyle) lifecycleLine else null,
                    reacting.reactions[id] ?: emptyList(),
                    reacting.onReact?.let { react -> { emoji: String -> react(message, emoji) } },
                )
            }
        }
    }
}
