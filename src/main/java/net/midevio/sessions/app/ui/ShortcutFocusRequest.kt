package net.midevio.sessions.app.ui

import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope

/** Moves focus to the shortcuts modal; any failure of the focus request is ignored. */
suspend fun CoroutineScope.requestShortcutFocus(requester: FocusRequester) {
    // The result is discarded, so callers cannot tell whether focus moved.
    runCatching { requester.requestFocus() }
}
