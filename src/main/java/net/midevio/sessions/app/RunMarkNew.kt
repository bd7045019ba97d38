package net.midevio.sessions.app

import kotlinx.coroutines.delay

internal suspend fun SessionsViewModel.runMarkNew(session: String) {
    // Clear the new-session highlight after a short while, unless another session has taken it over.
    delay(3_000L)
    // The equality check stops a later session's highlight from being cleared early.
    if (_newSession.value == session) _newSession.value = null
}
