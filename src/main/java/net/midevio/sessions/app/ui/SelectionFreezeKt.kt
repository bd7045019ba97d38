@file:JvmName("SelectionFreezeKt")

package net.midevio.sessions.app.ui

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerType
import androidx.compose.ui.input.pointer.isSecondaryPressed
import androidx.compose.ui.input.pointer.pointerInput

/** Read-only press observation: writes `hold.held` while ANY pointer is
 *  down on this node, and never consumes the event. */
internal fun Modifier.pressHold(
    hold: net.midevio.sessions.app.ui.PressHold<*>,
): Modifier = pointerInput(hold) {
    awaitPointerEventScope {
        while (true) {
            // Initial pass sees the event before children do; nothing is consumed, so the terminal
            // still gets every press.
            val ev = awaitPointerEvent(PointerEventPass.Initial)
            hold.held = ev.changes.isNotEmpty() && ev.changes.any { it.pressed }
        }
    }
}

/** Freezes the selection while a press is held past the long-press
 *  timeout, or while a mouse drags past the touch slop. On a plain
 *  release a mouse click within 400ms of the previous one freezes it,
 *  any other plain release clears it. Secondary-button presses are
 *  ignored. */
internal fun Modifier.selectionFreeze(
    freeze: net.midevio.sessions.app.ui.SelectionFreeze,
): Modifier = pointerInput(freeze) {
    awaitEachGesture {
        // Take the first pressed pointer and follow only it from here on.
        val first = awaitPointerEvent(PointerEventPass.Initial)
        // A secondary press ends the gesture before any write, so the freeze stays as it was.
        if (first.buttons.isSecondaryPressed) return@awaitEachGesture
        val down = first.changes.firstOrNull { it.pressed } ?: return@awaitEachGesture
        val isMouse = down.type == PointerType.Mouse
        val slop = viewConfiguration.touchSlop
        val timeout = viewConfiguration.longPressTimeoutMillis
        var pressedTooLong = false
        // Once the pointer has moved past the slop, the long-press timeout
        // no longer applies.
        var moved = false
        // Time since the press began, as of the last event from the followed pointer.
        var elapsedMs = 0L
        while (true) {
            // Until a touch has moved or been held long, wait only for the
            // rest of the long-press timeout; otherwise wait up to an hour, so a missed
            // up-event can't keep the observer waiting forever.
            val maxWaitMs = if (isMouse || moved || pressedTooLong) 60 * 60 * 1000L else timeout - elapsedMs
            val ev = withTimeoutOrNull(maxWaitMs) { awaitPointerEvent(PointerEventPass.Initial) }
            // No event within the wait means the pointer is still held.
            if (ev == null) {
                // held past the long-press
                freeze.frozen = true
                pressedTooLong = true
                // Keep following until release; pressedTooLong skips the release logic below, so
                // the freeze survives the lift.
                continue
            }
            // Follow the original pointer; if it's gone, treat it as released.
            val c = ev.changes.firstOrNull { it.id == down.id }
            if (c != null) elapsedMs = c.uptimeMillis - down.uptimeMillis
            // Moving past the slop counts as a drag; a mouse drag freezes
            // at once.
            if (c != null && !moved && (c.position - down.position).getDistance() > slop) {
                // A touch drag only marks moved; it leaves the freeze unchanged.
                if (isMouse) freeze.frozen = true
                moved = true
            }
            if (c == null || !c.pressed) break
        }
        // A plain release: for a mouse, a second click within 400ms
        // freezes (and resets the click clock); otherwise the freeze clears.
        if (!moved && !pressedTooLong) {
            if (isMouse) {
                val t = freeze.now()
                // Clicks at 1000 and 1300 ms freeze (300 < 400); a third at 1800 clears, since the
                // clock was reset to 0.
                freeze.frozen = t - freeze.lastClickAt < 400L
                freeze.lastClickAt = if (freeze.frozen) 0L else t
            } else freeze.frozen = false
        }
    }
}
