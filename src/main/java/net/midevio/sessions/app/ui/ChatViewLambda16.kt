@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package net.midevio.sessions.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScopeInstance
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.MutableLongState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import net.midevio.sessions.app.PendingChat
import java.util.HashSet

internal class ChatViewLambda16(
    val linkTap: LinkTap,
    val pressHold: PressHold<*>,
    val listState: LazyListState,
    val flag: Boolean,
    val items: List<*>,
    val scope: CoroutineScope,
    val firstState: MutableState<*>,
    val moreItems: List<*>,
    val otherItems: List<*>,
    val text: String,
    val otherText: String,
    val seenKeys: HashSet<*>,
    val timeState: MutableLongState,
    val secondState: MutableState<*>,
) {
    @Suppress("UNCHECKED_CAST")
    @Composable
    operator fun invoke() {
        run {
            // Full-height column, at most 960dp wide, centred at the top of the box; link taps and press-and-hold are observed on it.
            val modifier = with(BoxScopeInstance) {
                // widthIn before fillMaxWidth caps the fill, so a 1200dp box gives a 960dp column
                // and a 600dp box gives 600dp.
                Modifier.fillMaxHeight().widthIn(max = 960.dp).fillMaxWidth().align(Alignment.TopCenter)
            }.then(linkTap.observe()).pressHold(pressHold)
            val reacting = LocalChatReacting.current
            SelectionContainer(modifier) {
                // The chat column: newest at the bottom, so the lists go in reversed.
                LazyColumn(
                    Modifier.fillMaxWidth().fillMaxHeight(),
                    state = listState,
                    contentPadding = PaddingValues(12.dp),
                    reverseLayout = true,
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // The typing row gets the fixed key "__typing", so it keeps its identity across
                    // recompositions. It is only added while the flag is true.
                    if (flag) item("__typing") { TypingRow() }
                    items((items as List<PendingChat>).reversed(), key = { it.id }) { p ->
                        PendingBubble(p) { copyText(p.text, scope, secondState as MutableState<Boolean>) }
                    }
                    // The second section merges the messages and the answered questions and sorts
                    // them by time before reversing.
                    chatBodyItems(
                        (moreItems + otherItems).sortedWith(FindComparator(1)).reversed(),
                        text.ifEmpty { null }, otherText.ifEmpty { null }, scope,
                        seenKeys as HashSet<String>, firstState as MutableState<Boolean>, timeState,
                        secondState as MutableState<Boolean>, reacting,
                    )
                }
            }
        }
    }
}
