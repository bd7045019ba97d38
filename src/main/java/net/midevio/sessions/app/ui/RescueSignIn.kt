package net.midevio.sessions.app.ui

import androidx.compose.runtime.MutableState
import net.midevio.sessions.core.RescueRelay

/**
 * Signs into the rescue relay. A failure is reported through [signInProblem]; the busy flag is
 * cleared either way.
 */
suspend fun rescueSignIn(
    relay: RescueRelay,
    signInProblem: MutableState<String?>,
    signingIn: MutableState<Boolean>,
) {
    // runCatching also catches cancellation, so the failure message can be set after a cancelled
    // sign-in.
    runCatching { relay.signIn() }.onFailure { signInProblem.value = loginMessage(it) }
    // Runs after success or failure alike, since runCatching swallows the exception.
    signingIn.value = false
}
