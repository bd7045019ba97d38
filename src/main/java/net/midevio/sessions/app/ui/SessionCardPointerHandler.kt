/*
 * Pointer-input handler built on detectTapGestures: a completed tap sets pickTerminal and a long
 * press sets pickModifier. Neither flag is cleared here, so each stays true until something else
 * resets it.
 */
package net.midevio.sessions.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.foundation.gestures.detectTapGestures

class SessionCardPointerHandler(
    private val pickModifier: MutableState<Boolean>,
    private val pickTerminal: MutableState<Boolean>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
detectTapGestures(
            onPress = {
            },
            onTap = { pickTerminal.value = true },
            onLongPress = { pickModifier.value = true },
        )
    }
}
