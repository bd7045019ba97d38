/*
 * Lays out three buttons in a row; each one changes the shared menuOpen flag and then calls its
 * callback.
 */
package net.midevio.sessions.app.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** The shell's top bar: Chats, Recordings and sign-out; each action also updates the menu state. */
@Composable
internal fun ChatShellAction(
    menuOpen: MutableState<Boolean>,
    onChats: () -> Unit,
    onRecordings: () -> Unit,
    onSignedOut: () -> Unit,
) {
    Row {
        TextButton(onClick = {
            menuOpen.value = false
            onChats()
        }) {
            Text("Chats")
        }

        // Recordings toggles menuOpen instead of closing it, so a second tap undoes the first.
        TextButton(onClick = {
            menuOpen.value = !menuOpen.value
            onRecordings()
        }) {
            Text("Recordings")
        }

        // Sign-out closes the menu before handing off, the same as Chats.
        SignOutButton {
            menuOpen.value = false
            onSignedOut()
        }
    }
}
