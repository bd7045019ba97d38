/*
 * Pointer-input handler that runs chatHoldGesture inside awaitEachGesture, so each new press on
 * the session starts a fresh tap-or-hold check with the same view model and entry.
 */
package net.midevio.sessions.app.ui

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import net.midevio.sessions.app.SessionsViewModel
import net.midevio.sessions.core.SessionEntry

class ChatHoldHandler(
    private val vm: SessionsViewModel,
    private val session: SessionEntry,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
awaitEachGesture { chatHoldGesture(vm, session) }
    }
}
