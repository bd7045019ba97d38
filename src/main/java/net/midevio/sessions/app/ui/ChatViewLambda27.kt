/*
 * Declares the chat list's items into a LazyListIntervalContent. First comes an optional typing
 * row, then f1 in reverse order, then f2 and f3 combined, sorted and reversed. Each section gets
 * its own key, content-type and item-content objects built over its reversed view. The composable
 * item lambdas receive the shared scope and states.
 */
package net.midevio.sessions.app.ui

import androidx.compose.foundation.lazy.LazyListIntervalContent
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.ParcelableSnapshotMutableLongState
import androidx.compose.runtime.internal.ComposableLambdaImpl
import androidx.work.impl.`WorkerWrapperKt$awaitWithin$2$1`
import kotlinx.coroutines.CoroutineScope
import kotlin.collections.ReversedListReadOnly

// Fills the chat column: an optional typing row, the messages, then the merged and sorted second section.
class ChatViewLambda27(
    @JvmField val f0: Boolean,
    @JvmField val f1: List<*>,
    @JvmField val f2: List<*>,
    @JvmField val f3: List<*>,
    @JvmField val f4: CoroutineScope,
    @JvmField val f5: MutableState<*>,
    @JvmField val f6: MutableState<*>,
    @JvmField val f7: String,
    @JvmField val f8: String,
    @JvmField val f9: HashSet<*>,
    @JvmField val f10: ParcelableSnapshotMutableLongState,
) : Function1<Any?, Any?> {

    override fun invoke(o: Any?): Any? {
        val content = o as LazyListIntervalContent
        // Added only when f0 is true, under the fixed key "__typing", ahead of every message.
        if (f0) {
            LazyListIntervalContent.`item$default`(content, "__typing", ListPaneKt.`lambda$366836624`, 2)
        }
        // Items are emitted from f1's last element to its first.
        val reversed = ReversedListReadOnly(f1)
        val keyLambda = ListPaneLambda2(3)
        val size = reversed.size
        val key = `WorkerWrapperKt$awaitWithin$2$1`(14, keyLambda, reversed)
        val contentType = `ChatViewKt$ChatBody$lambda$50$1$0$1$0$0$0$$inlined$items$default$3`(reversed, 0)
        val scope = f4
        val state = f5
        val state1 = f6
        val itemContent = `ChatViewKt$ChatBody$lambda$50$1$0$1$0$0$0$$inlined$items$default$4`(reversed,
            scope, state, state1, 0)
        content.items(size, key, contentType, ComposableLambdaImpl(-632812321, true, itemContent))
        // plus keeps every element of both lists, duplicates included; for example, 3 and 2
        // entries give 5 items after sorting and reversing.
        val list = f2.plus(f3).sortedWith(`Wordmarks$find$$inlined$sortedBy$1`(1))
        val reversed1 = ReversedListReadOnly(list)
        val keyLambda1 = ListPaneLambda2(4)
        val size1 = reversed1.size
        val key1 = `WorkerWrapperKt$awaitWithin$2$1`(15, keyLambda1, reversed1)
        val contentType1 = `ChatViewKt$ChatBody$lambda$50$1$0$1$0$0$0$$inlined$items$default$3`(reversed1, 1)
        val itemContent1 = `ChatViewKt$ChatBody$lambda$50$1$0$1$0$0$0$$inlined$items$default$8`(reversed1,
            f7, f8, scope, f9, state1, f10, state)
        content.items(size1, key1, contentType1, ComposableLambdaImpl(-632812321, true, itemContent1))
        return Unit
    }
}
