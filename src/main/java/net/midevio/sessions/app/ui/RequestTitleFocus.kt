/*
 * Suspending wrapper that requests focus from the given FocusRequester when called.
 */
package net.midevio.sessions.app.ui

import androidx.compose.ui.focus.FocusRequester

public suspend fun requestTitleFocus(focus: FocusRequester) {
    focus.requestFocus()
}
