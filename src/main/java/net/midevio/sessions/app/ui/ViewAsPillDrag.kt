package net.midevio.sessions.app.ui

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

// Pointer handlers sharing one class: `kind` picks the gesture, `drag` is the
// state that gesture writes.
class ViewAsPillDrag(private val kind: Int, private val drag: MutableState<Any?>) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // Any kind other than 0, 1 or 2 falls through to double-tap handling.
        when (kind) {
            // Moves the pill by each drag delta.
            0 -> detectDragGestures { change, dragAmount ->
                change.consume()
                // Needs `drag` to already hold an Offset. Any other value, null included, makes
                // this cast throw.
                drag.value = (drag.value as Offset) + dragAmount
            }
            // Marks a region as hovered on enter, clears it on press.
            1 -> awaitPointerEventScope {
                // Loops until the pointer-input coroutine is cancelled.
                while (true) {
                    // The Initial pass sees events before child handlers do, so hover is tracked
                    // even when children consume them.
                    val event = awaitPointerEvent(PointerEventPass.Initial)
                    when (event.type) {
                        // Unit marks the region as hovered and null clears it.
                        PointerEventType.Enter -> drag.value = Unit
                        PointerEventType.Press -> drag.value = null
                        else -> {}
                    }
                }
            }
            // Records where a pane was pressed.
            2 -> awaitPointerEventScope {
                while (true) {
                    val event = awaitPointerEvent()
                    if (event.type == PointerEventType.Press) {
                        event.changes.firstOrNull()?.let { drag.value = it.position }
                        // Consumes every change in the press, not just the first, so later
                        // handlers can see it was taken.
                        event.changes.forEach { it.consume() }
                    }
                }
            }
            // Reacts to a double tap.
            else -> detectTapGestures(
                onDoubleTap = { drag.value = it },
            )
        }
    }
}
