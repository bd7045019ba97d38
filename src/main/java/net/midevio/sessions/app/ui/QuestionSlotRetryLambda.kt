/*
 * Re-runs QuestionSlot with the arguments captured when the restart lambda was built. A redraw
 * therefore reuses the same api, question, session, modifier, enabled flag and color.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package net.midevio.sessions.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

import net.midevio.sessions.core.PendingQuestion
import net.midevio.sessions.core.SessionsApi

// Restart lambda: re-runs QuestionSlot with the captured arguments and change flags.
private class QuestionSlotRetryLambda(
    private val api: SessionsApi,
    private val question: PendingQuestion,
    private val sessionId: String,
    private val modifier: Modifier,
    private val enabled: Boolean,
    private val color: Color,
    private val changed: Int,
    private val kind: Int,
) {
    @Composable
    operator fun invoke() {
        // Every kind passes the same arguments, so the kind does not change what is drawn.
        when (kind) {
            0 -> QuestionSlot(api, question, sessionId, modifier, enabled, color)
            else -> QuestionSlot(api, question, sessionId, modifier, enabled, color)
        }
    }
}
