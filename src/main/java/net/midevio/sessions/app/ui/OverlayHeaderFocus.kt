package net.midevio.sessions.app.ui

import androidx.compose.ui.focus.FocusRequester

/**
 * Moves keyboard focus to the overlay header.
 */
internal fun requestOverlayHeaderFocus(focus: FocusRequester) {
    // Throws if the requester is not yet attached to a composed focus target, so call it only
    // after composition.
    focus.requestFocus()
}
