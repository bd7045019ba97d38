/*
 * Runs the action for a question card's navigation step. A Next step jumps the shared index to its
 * target item, a Send step submits the card, and a null step does nothing.
 */
package net.midevio.sessions.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import kotlinx.coroutines.CoroutineScope

import net.midevio.sessions.core.PendingQuestion
import net.midevio.sessions.core.QuestionItem
import net.midevio.sessions.core.SessionsApi

internal class StepHandlerLambda(
    private val step: QuestionStep?,
    private val index: MutableState<Int>,
    private val items: List<QuestionItem>,
    private val scope: CoroutineScope,
    private val sending: MutableState<Boolean>,
    private val failed: MutableState<String>,
    private val selections: SnapshotStateList<List<String>>,
    private val texts: SnapshotStateList<String>,
    private val api: SessionsApi,
    private val question: PendingQuestion,
    private val sessionId: String,
) : () -> Unit {
    override fun invoke() {
        val current = step
        // With a Next whose to is 2, the card shows item 2 next; to is used as given, without a
        // range check.
        if (current is `QuestionStep$Next`) {
            index.value = current.to
        } else if (current == `QuestionStep$Send`.INSTANCE) {
            questionCardSubmit(items, scope, sending, failed, selections, texts, api, question, sessionId)
        } else if (current != null) {
            // Any other QuestionStep subtype throws NoWhenBranchMatchedException rather than being
            // silently ignored.
            throw NoWhenBranchMatchedException()
        }
    }
}
