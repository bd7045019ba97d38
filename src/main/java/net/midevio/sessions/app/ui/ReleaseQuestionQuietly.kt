/*
 * Asks the server to release the question, and the caller carries on whether or not that succeeds.
 */
package net.midevio.sessions.app.ui

import net.midevio.sessions.core.PendingQuestion
import net.midevio.sessions.core.SessionsApi
import net.midevio.sessions.core.releaseQuestion

/** Releases the question; errors are ignored. */
suspend fun releaseQuestionQuietly(api: SessionsApi, question: PendingQuestion) {
    runCatching { api.releaseQuestion(question.id) }
}
