/*
 * Loops over pointer events on the Initial pass and updates the two shared flags only on Press
 * events, so their values reflect the keys held when the latest press began.
 */
package net.midevio.sessions.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.isCtrlPressed
import androidx.compose.ui.input.pointer.isMetaPressed
import androidx.compose.ui.input.pointer.isShiftPressed

/* On every press, records whether Meta or Ctrl is held and whether Shift is held. */
public suspend fun AwaitPointerEventScope.trackKeyModifiers(
    pickModifier: MutableState<Boolean>,
    pickTerminal: MutableState<Boolean>,
) {
    // The loop never returns; it stops only when the enclosing pointer-input coroutine is
    // cancelled.
    while (true) {
        val event = awaitPointerEvent(PointerEventPass.Initial)
        val mods = event.keyboardModifiers
        // Moves and releases are ignored, so lifting Shift mid-press leaves pickTerminal as it
        // was. Example: a Ctrl+Shift press sets both flags true, and a later plain press clears
        // both.
        if (event.type == PointerEventType.Press) {
            pickModifier.value = mods.isMetaPressed ||
                mods.isCtrlPressed
            pickTerminal.value = mods.isShiftPressed
        }
    }
}
