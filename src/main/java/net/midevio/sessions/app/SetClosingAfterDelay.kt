package net.midevio.sessions.app

import kotlinx.coroutines.delay

/** After a beat, move the card to closing. */
internal suspend fun SessionsViewModel.setClosingAfterDelay(session: String) {
    // If the coroutine is cancelled during these 2 seconds, CLOSING is never set.
    delay(2000)
    setStage(session, CloseStage.CLOSING)
}
