/*
 * Watches every pointer event in the initial pass, before child handlers see it, and calls the
 * current focus callback on each press without consuming the event. The callback is read from the
 * state on each press, so a replaced callback applies to the next press, and the loop runs until
 * the pointer scope is cancelled.
 */
package net.midevio.sessions.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType

internal suspend fun AwaitPointerEventScope.marksPaneFocusHandler(focus: MutableState<() -> Unit>) {
    while (true) {
        val event = awaitPointerEvent(PointerEventPass.Initial)
        if (event.type == PointerEventType.Press) {
            focus.value.invoke()
        }
    }
}
