package net.midevio.sessions.app.ui

import androidx.compose.runtime.MutableState
import kotlin.coroutines.cancellation.CancellationException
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
    // runCatching also catches cancellation, which is rethrown here after clearing the busy
    // flag.
    runCatching { relay.signIn() }.onFailure {
        if (it is CancellationException) { signingIn.value = false; throw it }
        signInProblem.value = loginMessage(it)
    }
    // Runs after success or failure alike, since runCatching swallows the exception.
    signingIn.value = false
}
