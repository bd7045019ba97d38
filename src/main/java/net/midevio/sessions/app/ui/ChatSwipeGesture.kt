package net.midevio.sessions.app.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import net.midevio.sessions.app.SessionsViewModel

/** Horizontal swipe on the chat pane: starting a drag clears focus, dragging
 *  pans [drag], releasing decides via [SwipeReleaseAction] whether to switch
 *  chats, and a cancelled drag springs back to zero.
 *  [focusManager] is the focus holder; [widthPx] is the container width;
 *  [scope] is the coroutine scope; [vm] feeds [animateSwipe].
 */
class ChatSwipeGesture(
    private val focusManager: FocusManager,
    private val drag: Animatable<Float, AnimationVector1D>,
    private val widthPx: Float,
    private val scope: CoroutineScope,
    private val vm: SessionsViewModel,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // Runs at drag start, so dragging clears focus.
        val clearFocus: (Offset) -> Unit = { focusManager.clearFocus() }
        // The drag callback cannot suspend, so each delta launches its own snap.
        val nudge: (PointerInputChange, Float) -> Unit = { _, dx -> scope.launch { nudgeDrag(drag, dx) } }
        // this supplies the density for the 120dp threshold. widthPx stays fixed for as long as
        // this handler runs.
        val release = SwipeReleaseAction(drag, widthPx, this, scope, vm)
        val settle: () -> Unit = { scope.launch { settleDrag(drag) } }
        // Arguments are positional: onDragStart, onDragEnd, onDragCancel, onHorizontalDrag.
        // Swapping release and settle would switch chats on a cancelled drag.
        detectHorizontalDragGestures(clearFocus, release, settle, nudge)
    }
}
