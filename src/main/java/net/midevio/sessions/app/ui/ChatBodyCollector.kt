/*
 * Renders one session's chat as a single scrolling list: the session's pending outbox entries come
 * first, followed by the transcript messages held in remembered state. Copying any bubble puts its
 * text on the clipboard and sets a toast value that a coroutine clears again after 1.5 seconds.
 * Each change to the message list relaunches the outbox sync. Scrolling is handed to
 * ChatScrollCollector through the same list state.
 */
package net.midevio.sessions.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import net.midevio.sessions.app.ChatOutbox
import net.midevio.sessions.app.PlatformBridge
import net.midevio.sessions.app.SessionsViewModel
import net.midevio.sessions.core.ChatMessage

@Composable
internal fun ChatBody(session: String, vm: SessionsViewModel) {
    val listState = rememberLazyListState()
    val scope = rememberCoroutineScope()
    // Keyed on session, so switching sessions replaces the list with the new session's chat
    // instead of keeping the old one.
    val messages = remember(session) { mutableStateOf<List<ChatMessage>>(vm.sessionChat(session).messages) }
    val copiedToast = remember { mutableStateOf<String?>(null) }

    // Copies a bubble's text and briefly shows a confirmation.
    fun copyBubble(scope: CoroutineScope, copiedToast: MutableState<String?>, text: String) {
        PlatformBridge.copyText(text)
        copiedToast.value = "Copied"
        // Launched in the composable's scope, so a pending clear is cancelled if ChatBody leaves
        // composition.
        scope.launch {
            delay(1_500)
            copiedToast.value = null
        }
    }

    // Outbox entries are reconciled against the transcript after composition.
    LaunchedEffect(messages.value) { ChatOutboxSync(messages)() }

    LazyColumn(
        state = listState,
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // The outbox is reloaded every time this list content runs and filtered to this session,
        // so pending entries sit above the transcript.
        items(ChatOutbox.load().filter { it.session == session }) { p ->
            PendingBubble(
                p = p,
                onCopy = { copyBubble(scope, copiedToast, p.text) },
            )
        }
        items(messages.value) { msg ->
            Bubble(
                msg.text, msg.fromKyle, msg.created_at,
                onCopy = { copyBubble(scope, copiedToast, msg.text) },
            )
        }
    }

    // Gets the same listState, so incoming scroll events move this list.
    ChatScrollCollector(vm, session, listState)
}
