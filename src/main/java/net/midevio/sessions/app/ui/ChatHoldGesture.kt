package net.midevio.sessions.app.ui

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import net.midevio.kit.ui.Haptic
import net.midevio.kit.ui.Kit
import net.midevio.sessions.app.SessionsViewModel
import net.midevio.sessions.core.SessionEntry

// A tap opens the chat, a 500 ms hold opens the terminal.
public suspend fun AwaitPointerEventScope.chatHoldGesture(vm: SessionsViewModel, session: SessionEntry) {
val down = awaitFirstDown()
    val startPos = down.position
    val pressAt = System.currentTimeMillis()
    var fired = false
    var slop = false
    // Poll every 16 ms so the hold can fire while the finger rests without producing events.
    var event = withTimeoutOrNull(16L) { awaitMainEvent() }
    while (true) {
        if (!fired) {
            // The hold fires once, 500 ms after the down, unless slop occurred; the check repeats
            // on every poll.
            if (System.currentTimeMillis() - pressAt >= 500L && !slop) {
                Kit.resolve().haptic(Haptic.MEDIUM); vm.openTerminal(session.name); fired = true
            }
        }
        if (event != null) {
            // An event with no changes ends the gesture without a tap or a hold.
            val ch = event.changes.firstOrNull() ?: break
            // Moving more than 10dp cancels both tap and hold for the rest of this press.
            val off = ch.position - startPos
            if (off.getDistance() > 10 * density) slop = true
            if (!ch.pressed) {
                ch.consume()
                // A release counts as a tap only if the hold did not fire and no slop occurred.
                if (!fired && !slop) vm.openChat(session.name)
                break
            }
        }
        event = withTimeoutOrNull(16L) { awaitMainEvent() }
    }
}
