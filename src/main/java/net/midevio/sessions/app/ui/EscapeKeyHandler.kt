/*
 * Key handler that compares the native key code with Escape and clears the shared editing flag on
 * a match.
 */
package net.midevio.sessions.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent as ComposeKeyEvent

// Escape ends title editing; returns whether the key was consumed.
class EscapeKeyHandler(
    private val editing: MutableState<Boolean>,
) : (ComposeKeyEvent) -> Boolean {
    override fun invoke(event: ComposeKeyEvent): Boolean {
val ne = event.nativeKeyEvent
        // The event type is not checked, so both down and up of Escape return true; any other key
        // returns false and leaves editing untouched.
        return if (Key(ne.keyCode) == Key.Escape) {
            editing.value = false; true
        } else false
    }
}
