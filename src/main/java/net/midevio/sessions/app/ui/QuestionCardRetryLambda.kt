/*
 * Redraws a question or plan card from arguments captured when the restart lambda was built. The
 * file-level suppression lets this file reference Compose runtime members that are not normally
 * visible.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package net.midevio.sessions.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.ui.Modifier

import net.midevio.sessions.core.PendingQuestion
import net.midevio.sessions.core.SessionsApi

// Restart lambda: kinds 0 and 1 re-run QuestionCard, any other kind re-runs PlanCard.
private class QuestionCardRetryLambda(
    private val api: SessionsApi,
    private val question: PendingQuestion,
    private val sessionId: String,
    private val changed: Int,
    private val kind: Int,
) {
    @Composable
    operator fun invoke() {
        when (kind) {
            // Kinds 0 and 1 both call QuestionCard with the default Modifier, so they redraw the
            // card the same way.
            0 -> QuestionCard(api, question, Modifier, sessionId)
            1 -> QuestionCard(api, question, Modifier, sessionId)
            else -> PlanCard(api, question, sessionId)
        }
    }
}
