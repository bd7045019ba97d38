/*
 * Handles a chat being opened by name: it closes the root pane, clears the local selection, then
 * asks the model to open the chat.
 */
package net.midevio.sessions.app.ui

import androidx.compose.runtime.MutableState
import net.midevio.sessions.app.SessionsViewModel

internal class OpenChatAction(private val kind: Int, private val model: SessionsViewModel, private val panelOpen: MutableState<Boolean>, private val selected: MutableState<String?>) : Function1<String, Unit> {
    override fun invoke(p1: String) {
    // Both branches run the same three steps, so the result does not depend on kind.
    when (kind) {
        0 -> {
            setRootPaneOpen(panelOpen, false)
            selected.value = null
            model.openChat(p1)
        }
        else -> {
            setRootPaneOpen(panelOpen, false)
            selected.value = null
            model.openChat(p1)
        }
    }
    }
}
