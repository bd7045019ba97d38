/*
 * Pointer-input handler that runs closeHoldGesture once per gesture through awaitEachGesture. It
 * passes the same three state holders every time, so the caller's holdFired, quietUntil and
 * resetting values carry across presses and show the current press.
 */
package net.midevio.sessions.app.ui

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import net.midevio.sessions.app.SessionsViewModel
import net.midevio.sessions.core.SessionEntry

class CloseHoldHandler(
    private val vm: SessionsViewModel,
    private val session: SessionEntry,
    private val holdFired: MutableState<Boolean>,
    private val quietUntil: MutableState<Long>,
    private val resetting: MutableState<Boolean>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
awaitEachGesture { closeHoldGesture(vm, session, holdFired, quietUntil, resetting) }
    }
}
