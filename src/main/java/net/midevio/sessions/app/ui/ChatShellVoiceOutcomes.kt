/*
 * Collects voice outcomes and updates the shell state for each one. It suspends until the outcome
 * flow completes or the caller's coroutine is cancelled.
 */
package net.midevio.sessions.app.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import net.midevio.sessions.app.AppHost
import net.midevio.sessions.app.voice.PrincipalVoice
import net.midevio.sessions.core.PrincipalApi

/**
 * Voice started from the home screen reports its outcome here. A start opens its chat; a failure shows its
 * plain-language text and is reported only when the problem is reportable. Delivered outcomes say nothing.
 */
internal suspend fun ChatShellVoiceOutcomes(
    scope: CoroutineScope,
    shellError: MutableState<String?>,
    startedChat: MutableState<String?>,
    opened: MutableState<String?>,
    isViewing: Boolean,
    api: PrincipalApi,
    app: AppHost,
) {
    PrincipalVoice.outcomes.collect { outcome ->
        when (outcome) {
            is PrincipalVoice.Outcome.Started -> {
                shellError.value = null
                // Writing the session to both startedChat and opened makes the new recording's
                // chat the open one.
                startedChat.value = outcome.session
                opened.value = outcome.session
            }

            is PrincipalVoice.Outcome.Failed -> if (outcome.target == null) {
                // Only failures with no target chat reach here; failures in an existing chat are
                // left alone.
                val (message, reportable) = outcome.error.plainProblem()
                // When the recording was saved, the text also points to Recordings so the user
                // knows they can send it again.
                shellError.value = if (outcome.saved) {
                    "$message Your recording is saved in Recordings, so you can send it again."
                } else {
                    message
                }

                if (reportable) {
                    // The report runs in its own coroutine on scope, so later outcomes are not
                    // held up while it is sent.
                    scope.launch {
                        report("voice new chat", outcome.error, app, api, isViewing)
                    }
                }
            }

            is PrincipalVoice.Outcome.NothingHeard -> if (outcome.target == null) {
                shellError.value = "We did not hear anything. Try again, a little closer."
            }

            is PrincipalVoice.Outcome.Delivered -> Unit
        }
    }
}
