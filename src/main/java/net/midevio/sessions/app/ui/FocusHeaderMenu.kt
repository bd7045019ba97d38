package net.midevio.sessions.app.ui

import androidx.compose.ui.focus.FocusRequester

/**
 * requestFocus throws when no focusRequester modifier is attached yet.
 */
@Suppress("SwallowedException")
suspend fun requestHeaderMenuFocus(focus: FocusRequester) {
  // A failed focus request is ignored.
  runCatching { focus.requestFocus() }
}
