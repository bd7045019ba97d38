/*
 * Runs the done action of a question card's text field. When the current item's typed text is not
 * blank, it either submits the card or steps to the next item. It uses the index, text and
 * selection state shared with the other card lambdas.
 */
package net.midevio.sessions.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import kotlinx.coroutines.CoroutineScope

import net.midevio.sessions.core.PendingQuestion
import net.midevio.sessions.core.QuestionItem
import net.midevio.sessions.core.SessionsApi

private class AdvanceOrSubmitLambda(
    private val texts: SnapshotStateList<String>,
    private val submitOnDone: Boolean,
    private val items: List<QuestionItem>,
    private val index: MutableState<Int>,
    private val scope: CoroutineScope,
    private val sending: MutableState<Boolean>,
    private val failed: MutableState<String>,
    private val selections: SnapshotStateList<List<String>>,
    private val api: SessionsApi,
    private val question: PendingQuestion,
    private val sessionId: String,
) : () -> Unit {
    override fun invoke() {
        val current = index.value
        // Whitespace-only text counts as blank and leaves every state unchanged.
        if (!texts[current].isBlank()) {
            if (submitOnDone) {
                questionCardSubmit(items, scope, sending, failed, selections, texts, api, question, sessionId)
            } else if (index.value < items.lastIndex) {
                // On the last item without submitOnDone the index stays put; with 3 items, index 1
                // becomes 2, and 2 then stays 2.
                index.value = index.value + 1
            }
        }
    }
}
