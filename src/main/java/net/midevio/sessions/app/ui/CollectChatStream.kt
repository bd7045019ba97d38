/*
 * Subscribes to one session's chat event stream and feeds each event into a ChatLog. After every
 * event it publishes the rebuilt message list to Compose state and updates the unread state. The
 * upstream flow runs on the IO dispatcher, while collection and the state writes stay in the
 * caller's context. The function suspends until the stream ends or the caller is cancelled.
 */
package net.midevio.sessions.app.ui

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.flowOn
import net.midevio.sessions.app.AppHost
import net.midevio.sessions.app.ChatOutbox
import net.midevio.sessions.app.SessionsViewModel
import net.midevio.sessions.core.ChatEvent
import net.midevio.sessions.core.EngineStatus
import net.midevio.sessions.core.chatMessages

internal suspend fun collectChatStream(
    vm: SessionsViewModel, session: String, generation: Long?, log: net.midevio.sessions.core.ChatLog,
    streamStatus: MutableState<EngineStatus>, instance: String, app: AppHost,
    connectedOnce: MutableState<Boolean>, messages: MutableState<List<ChatEntry>>,
    readUpTo: MutableLongState,
) {
    // Load the outbox before subscribing to the message stream.
    ChatOutbox.load()
    // Sequence numbers go to log.observe and status changes to streamStatus; flowOn moves only the
    // upstream work onto IO.
    vm.api.chatMessages(session, generation,
        onSeq = log::observe,
        onStatus = { streamStatus.value = it },
    )
        .flowOn(Dispatchers.IO)
        .collect { ev ->
            when (ev) {
                is ChatEvent.History -> {
                    // connectedOnce is set true on each history load and is never reset here.
                    log.loadHistory(ev.messages, ev.fetchedAt); connectedOnce.value = true
                }
                is ChatEvent.Message -> log.applyLive(ev.msg, ev.seq)
                is ChatEvent.AckReceived -> log.applyAck(ev.ack)
                is ChatEvent.Incomplete -> {
                }
            }
            // The list is rebuilt after every event, including Incomplete, which changes nothing
            // in the log.
            messages.value = log.chatMessages(instance)
            // readUpTo is read fresh on each event, so a newer read position applies from the next
            // event on.
            ChatUnread.update(app, session, messages.value, readUpTo.longValue)
        }
}
