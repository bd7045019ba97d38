/*
 * Runs one press on the close cell. After 300 ms it raises resetting, and at 3 s without moving
 * more than 10dp it fires a haptic and launches closeReset on the view model's scope. The three
 * MutableStates are shared with the caller. holdFired blocks a second firing within the press.
 * quietUntil is set to now plus 800 ms when the hold fires, and again on release after a fired
 * hold.
 */
package net.midevio.sessions.app.ui

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import net.midevio.kit.ui.Haptic
import net.midevio.kit.ui.Kit
import net.midevio.sessions.app.SessionsViewModel
import net.midevio.sessions.app.closeReset
import net.midevio.sessions.core.SessionEntry

// Holding the close cell for 3 s resets the session's close state.
public suspend fun AwaitPointerEventScope.closeHoldGesture(
    vm: SessionsViewModel,
    session: SessionEntry,
    holdFired: MutableState<Boolean>,
    quietUntil: MutableState<Long>,
    resetting: MutableState<Boolean>,
) {
    // Listens on the Initial pass and accepts an already consumed down, so the hold still starts
    // when a child handles the press first.
    val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
    val startPos = down.position
    val PRESS = System.currentTimeMillis()
    // Set once the finger moves more than 10dp from the down position; stays set for the rest of the press.
    var moved = false
    // A timeout yields null, so the loop keeps ticking every 50 ms while the finger rests and
    // elapsed time is rechecked without events.
    var event = withTimeoutOrNull(50L) { awaitInitialEvent() }
    while (true) {
        val elapsed = System.currentTimeMillis() - PRESS
        // Example: a still finger reaching 3010 ms fires once; holdFired then stays true, so later
        // ticks skip both branches until release.
        if (!moved && !holdFired.value && elapsed >= 3000L) {
            holdFired.value = true; quietUntil.value = System.currentTimeMillis() + 800L
            resetting.value = false
            Kit.resolve().haptic(Haptic.MEDIUM)
            vm.viewModelScope.launch { vm.closeReset(session.name) }
        } else if (!moved && !holdFired.value) {
            // Example: at 120 ms resetting stays false, and from 300 ms it turns true.
            resetting.value = elapsed >= 300L
        }
        if (event != null) {
            val ch = event.changes.firstOrNull()
            if (ch != null) {
                if ((ch.position - startPos).getDistance() > 10 * density) {
                    resetting.value = false; moved = true
                }
                // Release clears resetting and holdFired for the next press; the quiet window is
                // refreshed only if this press fired.
                if (!ch.pressed) { resetting.value = false
                    if (holdFired.value) quietUntil.value = System.currentTimeMillis() + 800L
                    holdFired.value = false; break }
            }
        }
        event = withTimeoutOrNull(50L) { awaitInitialEvent() }
    }
}
