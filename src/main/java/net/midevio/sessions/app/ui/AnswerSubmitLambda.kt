/*
 * Builds the tap handler that answers a pending question: it records the question id against the
 * session in AnsweredQuestions, then sends the answer in a coroutine on the given scope.
 */
package net.midevio.sessions.app.ui

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import net.midevio.sessions.core.PendingQuestion
import net.midevio.sessions.core.SessionsApi

// Kind 0 answers a question card, any other kind a plan card.
internal class AnswerSubmitLambda(
    private val question: PendingQuestion,
    private val sessionId: String,
    private val scope: CoroutineScope,
    private val api: SessionsApi,
    private val kind: Int,
) : () -> Unit {
    override fun invoke() {
        when (kind) {
            0 -> {
                // Both kinds record the answer first, on the caller's thread, so the record does
                // not wait for the send to finish or succeed.
                AnsweredQuestions.mark(question.id, sessionId)
                scope.launch { sendQuestionAnswer(question, api) }
            }
            else -> {
                AnsweredQuestions.mark(question.id, sessionId)
                scope.launch { sendQuestionAnswer(question, api) }
            }
        }
    }
}
