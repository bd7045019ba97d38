/*
 * Builds the reject and approve handlers of a plan card. Both forward to planCardDecide with the
 * shared sending, failed and feedback state, passing false to reject and true to approve.
 */
package net.midevio.sessions.app.ui

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

import net.midevio.sessions.core.PendingQuestion
import net.midevio.sessions.core.SessionsApi

// Kind 0 rejects with the typed feedback (only when it is not blank), kind 1 approves.
internal class PlanDecideLambda private constructor(
    private val kind: Int,
    private val scope: CoroutineScope,
    private val sending: MutableState<Boolean>,
    private val failed: MutableState<String>,
    private val api: SessionsApi,
    private val question: PendingQuestion,
    private val sessionId: String,
    private val feedback: MutableState<String>,
) : () -> Unit {
    /**
     * This overload takes feedback as the first argument and makes a reject handler (kind 0).
     */
    constructor(
        feedback: MutableState<String>,
        scope: CoroutineScope,
        sending: MutableState<Boolean>,
        failed: MutableState<String>,
        api: SessionsApi,
        question: PendingQuestion,
        sessionId: String,
    ) : this(0, scope, sending, failed, api, question, sessionId, feedback)

    /**
     * Same parameter types as the reject overload, but with feedback last, making an approve
     * handler (kind 1); moving feedback at a call site switches the action.
     */
    constructor(
        scope: CoroutineScope,
        sending: MutableState<Boolean>,
        failed: MutableState<String>,
        api: SessionsApi,
        question: PendingQuestion,
        sessionId: String,
        feedback: MutableState<String>,
    ) : this(1, scope, sending, failed, api, question, sessionId, feedback)

    override fun invoke() {
        // Approve skips the feedback check and always calls planCardDecide.
        when (kind) {
            0 -> {
                // A reject with blank feedback, such as "  ", is ignored and nothing is sent.
                if (!feedback.value.isBlank()) {
                    planCardDecide(scope, sending, failed, api, question, sessionId, feedback, false)
                }
            }
            else -> planCardDecide(scope, sending, failed, api, question, sessionId, feedback, true)
        }
    }
}
