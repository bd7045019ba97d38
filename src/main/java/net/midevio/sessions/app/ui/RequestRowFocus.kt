package net.midevio.sessions.app.ui

import androidx.compose.ui.focus.FocusRequester

/**
 * Moves focus to the given requester.
 */
suspend fun requestRowFocus(focus: FocusRequester) {
    // Never suspends itself; marked suspend so it runs inside a coroutine.
    focus.requestFocus()
}
