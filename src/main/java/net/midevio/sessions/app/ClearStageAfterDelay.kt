package net.midevio.sessions.app

import kotlinx.coroutines.delay

/** Clear the stage after a beat. */
internal suspend fun SessionsViewModel.clearStageAfterDelay(session: String) {
    // The stage stays visible for 2.5 seconds before it is cleared.
    delay(2500)
    setStage(session, null)
}
