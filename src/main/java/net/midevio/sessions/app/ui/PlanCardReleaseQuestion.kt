package net.midevio.sessions.app.ui

import net.midevio.sessions.core.PendingQuestion
import net.midevio.sessions.core.SessionsApi
import net.midevio.sessions.core.releaseQuestion

/** Releases the server's pending question when the card is left without an answer. Failures are ignored. */
suspend fun releaseQuestionQuietly(api: SessionsApi, question: PendingQuestion) {
    // Every Throwable is caught, so no failure from releaseQuestion reaches the caller.
    try {
        api.releaseQuestion(question.id)
    } catch (ignored: Throwable) {
        // best effort
    }
}
