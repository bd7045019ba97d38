package net.midevio.sessions.app.ui

import androidx.compose.foundation.layout.BoxScopeInstance
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.ParcelableSnapshotMutableLongState
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import java.util.HashSet

class ChatViewLambda16(
    val linkTap: LinkTap,
    val pressHold: PressHold,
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
    val timeState: ParcelableSnapshotMutableLongState,
    val secondState: MutableState<*>,
) : (ComposerImpl, Int) -> Unit {
    override fun invoke(p1: ComposerImpl, p2: Int) {
        // Content is built unless the low two bits of p2 equal 2 and skipping is allowed.
        if (p1.shouldExecute(p2 and 1, (p2 and 3) != 2)) {
            // Full-height column, at most 960dp wide, centred at the top of the box; link taps and press-and-hold are observed on it.
            val modifier = with(BoxScopeInstance) {
                // widthIn after fillMaxWidth caps the fill, so a 1200dp box gives a 960dp column
                // and a 600dp box gives 600dp.
                Modifier.fillMaxHeight().fillMaxWidth().widthIn(max = 960.dp).align(Alignment.TopCenter)
            }.then(linkTap.observe()).pressHold(pressHold)
            SelectionContainer(
                modifier,
                rememberComposableLambda(
                    -2129035680,
                    ChatViewLambda20(
                        listState, flag, items, scope, firstState, moreItems, otherItems, text, otherText,
                        seenKeys, timeState, secondState,
                    ),
                    p1,
                ),
                p1,
                48,
                0,
            )
        } else {
            // When skipped, the earlier content is left in place.
            p1.skipToGroupEnd()
        }
    }
}
