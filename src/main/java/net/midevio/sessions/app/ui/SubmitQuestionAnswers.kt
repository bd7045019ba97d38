/*
 * Posts the answers for a pending question, then records a summary built from the card's picks and
 * "Other" text. Failures clear sending and show a message chosen by status.
 */
package net.midevio.sessions.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import net.midevio.kit.core.ApiException
import net.midevio.kit.ui.Haptic
import net.midevio.kit.ui.Kit
import net.midevio.sessions.core.PendingQuestion
import net.midevio.sessions.core.QuestionItem
import net.midevio.sessions.core.SessionsApi
import net.midevio.sessions.core.answerQuestion

/**
 * Picks and others are indexed over items.indices, so each needs at least items.size entries.
 */
suspend fun submitQuestionAnswers(api: SessionsApi, question: PendingQuestion, answers: LinkedHashMap<String, String>, items: List<QuestionItem>, session: String, picks: SnapshotStateList<List<String>>, others: SnapshotStateList<String>, errorText: MutableState<String>, sending: MutableState<Boolean>) {
    try {
        api.answerQuestion(question.id, answers)
        (Kit.current ?: throw IllegalStateException("Kit.install() not called")).haptic(Haptic.MEDIUM)
        // Each question's picks are followed by its trimmed Other text if it is not empty. For
        // example, picks [A, B] with Other " C " under header "Scope" give "Scope" to "A, B, C". A
        // blank header becomes "Answer".
        val pairs = items.indices.map { i ->
            val sel = (picks[i] + listOfNotNull(others[i].trim().takeIf { it.isNotEmpty() }))
            (items[i].header.ifBlank { "Answer" }) to sel.joinToString(", ")
        }
        // The summary has one "header: answers" line per question, and a question with nothing
        // picked gives "header: ".
        AnsweredQuestions.mark(question.id, session, pairs.joinToString("\n") { "${it.first}: ${it.second}" }, pairs)
    } catch (e: ApiException) {
        AnsweredQuestions.markClosed(e.status, question.id, session)
        errorText.value = when (e.status) {
            404 -> "No longer waiting: answered or cancelled in the terminal."
            409 -> "Already answered on another device."
            else -> "Could not send (${e.status}). Try again."
        }
        // Only failure clears sending, so the card can be resubmitted.
        sending.value = false
    } catch (e: Exception) { errorText.value = "Could not send. Check the connection and try again."; sending.value = false }
}
