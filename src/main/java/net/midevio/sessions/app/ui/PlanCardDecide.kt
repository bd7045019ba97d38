/*
 * Sends the decision. On success it plays a medium haptic and records the answer. An ApiException
 * passes its status to markClosed and shows a status-specific message, and any other exception
 * shows a connection message.
 */
package net.midevio.sessions.app.ui

import androidx.compose.runtime.MutableState
import net.midevio.kit.core.ApiException
import net.midevio.kit.ui.Haptic
import net.midevio.kit.ui.Kit
import net.midevio.sessions.core.PendingQuestion
import net.midevio.sessions.core.SessionsApi
import net.midevio.sessions.core.decidePlan

/**
 * Sends the Plan card's Approve / Revise decision (a Revise carries the trimmed feedback)
 * and records the question as answered.
 */
suspend fun planCardDecide(api: SessionsApi, question: PendingQuestion, approve: Boolean, session: String, feedback: MutableState<String>, errorText: MutableState<String>, sending: MutableState<Boolean>) {
    try {
        // Feedback is trimmed and sent even with an approval.
        api.decidePlan(question.id, approve, feedback.value.trim())
        (Kit.current ?: throw IllegalStateException("Kit.install() not called")).haptic(Haptic.MEDIUM)
        // Both the summary and the single "Plan" pair trim the feedback again, so " tighten scope
        // " is recorded as "Plan → Revise: tighten scope".
        AnsweredQuestions.mark(
            question.id, session,
            if (approve) "Plan → Approved" else "Plan → Revise: " + feedback.value.trim(),
            listOf("Plan" to if (approve) "Approved" else "Revise: " + feedback.value.trim()),
        )
    } catch (e: ApiException) {
        // Runs for every API status before the message is chosen.
        AnsweredQuestions.markClosed(e.status, question.id, session)
        errorText.value = when (e.status) {
            404 -> "No longer waiting: answered or cancelled in the terminal."
            409 -> "Already answered on another device."
            else -> "Could not send (${e.status}). Try again."
        }
        // Only the failure paths clear sending, so the user can retry.
        sending.value = false
    } catch (e: Exception) { errorText.value = "Could not send. Check the connection and try again."; sending.value = false }
}
