/*
 * Renders one row of a lazy list, in one of three forms chosen by classId: a pending chat bubble,
 * a note row, or a recording card with start and delete buttons. The generic fields scope,
 * copiedToast and settled mean different things in each branch. For example, copiedToast is a
 * toast flag, a view model or an API. A caller must therefore pass the types the chosen branch
 * casts to. Click handlers are built with remember, keyed on the values they capture, so they are
 * rebuilt only when those inputs change.
 */
package net.midevio.sessions.app.ui

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import java.text.SimpleDateFormat
import java.util.Date
import kotlinx.coroutines.CoroutineScope
import net.midevio.kit.ui.Seq1
import net.midevio.kit.ui.mono
import net.midevio.sessions.app.PendingChat
import net.midevio.sessions.app.SessionsViewModel
import net.midevio.sessions.app.voice.LocalRecording
import net.midevio.sessions.core.Note
import net.midevio.sessions.core.PrincipalApi

/** Lazy list item content shared by several lists; [classId] picks the kind of row. */
class ChatBodyItem(
    val items: List<*>,
    val scope: Any,
    val copiedToast: Any,
    val settled: Any,
    val classId: Int,
) : @Composable LazyItemScope.(Int) -> Unit {

    @Composable
    override fun invoke(itemScope: LazyItemScope, index: Int) {
        when (classId) {
            0 -> {
                val text = items[index] as PendingChat
                // Integer division by 1_000 drops the remainder, e.g. 12_345 becomes 12.
                val createdSeconds = text.createdAt / 1_000
                val onCopy = remember(scope as CoroutineScope, text) {
                    chatBubbleAction(text, scope, copiedToast as MutableState<Boolean>, 0)
                }
                // remember with no keys reads settled only on first composition. A bubble
                // therefore keeps the freshFade it started with even after settled changes.
                val freshFade = remember { (settled as MutableState<Boolean>).value }
                Bubble(
                    text = text.text,
                    isMine = true,
                    createdSeconds = createdSeconds,
                    onCopy = onCopy,
                    freshFade = freshFade,
                )
            }
            1 -> {
                val session = items[index] as Note
                // Here settled is a function returning Int and copiedToast is the view model. The
                // tap handler is rebuilt when any of the four keys change.
                val onTap = remember(session, scope as CoroutineScope, copiedToast as SessionsViewModel, settled as () -> Int) {
                    recordingsScreenAction(session, settled, scope, copiedToast, 2)
                }
                // The long press reuses the shared bubble action with mode 2, keyed on the same
                // scope, view model and note.
                val onLongPress = remember(scope, copiedToast, session) {
                    chatBubbleAction(session, scope, copiedToast, 2)
                }
                NoteRow(session, onTap, onLongPress)
            }
            else -> {
                val account = items[index] as LocalRecording
                val onStartChat = settled as () -> Int
                val api = copiedToast as PrincipalApi
                val id = account.id
                // Test tags embed the recording id, so each card and its two buttons can be found
                // separately.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .border(1.dp, Seq1.Display.copy(alpha = 0.12f), RoundedCornerShape(10.dp))
                        .padding(12.dp)
                        .testTag("chat-recording-$id"),
                ) {
                    // Duration shows as minutes:seconds with the seconds zero-padded. For example,
                    // durationMs 125_400 gives seconds 125 and the text 2:05.
                    val seconds = account.durationMs / 1000
                    // Without a label, the creation time is formatted by the SimpleDateFormat
                    // passed in as scope.
                    val label = account.label ?: (scope as SimpleDateFormat).format(Date(account.createdAt))
                    Text(
                        "$label \u00b7 ${seconds / 60}:${"%02d".format(seconds % 60)}",
                        color = Seq1.Display.copy(alpha = 0.85f),
                        style = mono(12),
                    )
                    // Equal min and max make this a fixed 8dp gap.
                    Spacer(Modifier.heightIn(8.dp, 8.dp))
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        // The start handler is keyed on the API, the recording and the callback it
                        // captures.
                        val start = remember(api, account, onStartChat) {
                            chatBubbleAction(api, account, onStartChat, 3)
                        }
                        PButton("START A CHAT", "chat-recording-start-$id", onClick = start)
                        // Keyed only on account, so the delete handler is recreated only when the
                        // row shows a different recording.
                        val remove = remember(account) {
                            recordingDeleteAction(account)
                        }
                        PButton("DELETE", "chat-recording-delete-$id", color = Seq1.Red400, onClick = remove)
                    }
                }
            }
        }
    }

}
