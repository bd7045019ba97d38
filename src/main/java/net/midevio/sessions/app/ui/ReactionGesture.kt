package net.midevio.sessions.app.ui

import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerType
import androidx.compose.ui.input.pointer.isSecondaryPressed

// Opens the reaction palette on a long press that stays within touch slop: the
// palette opens when the press is still held once the long-press timeout elapses,
// or when it is released after that timeout. Moving past the slop, or releasing
// before the timeout, cancels it. A mouse opens it with a secondary-button press
// instead.
internal suspend fun AwaitPointerEventScope.reactionGesture(onOpen: () -> Unit) {
    val down = awaitPointerEvent(PointerEventPass.Initial)
    if (down.type != PointerEventType.Press) return
    val start = down.changes.firstOrNull() ?: return
    if (start.type == PointerType.Mouse) {
        // A secondary-button press opens the palette right away.
        if (down.buttons.isSecondaryPressed) onOpen()
        return
    }
    val waitLongPress = viewConfiguration.longPressTimeoutMillis
    var moved = false
    var fullPress = false
    // A null result means the timeout elapsed while the press stayed within slop and unreleased.
    val held = withTimeoutOrNull(waitLongPress) {
        while (!moved && !fullPress) {
            val event = awaitPointerEvent(PointerEventPass.Initial)
            val kept = event.changes.firstOrNull { it.id == start.id }
            // Losing the pointer's id counts as moving, so the gesture cancels.
            if (kept == null || (kept.position - start.position).getDistance() > viewConfiguration.touchSlop) {
                moved = true
            } else if (!kept.pressed) {
                // A release stamped at or after the timeout counts as a full long press, even if
                // it arrives before the timer fires.
                if (kept.uptimeMillis - start.uptimeMillis >= waitLongPress) {
                    fullPress = true
                } else {
                    moved = true
                }
            }
        }
    }
    // Opens on a timeout or a full press, never after movement.
    if ((held == null || fullPress) && !moved) onOpen()
}
