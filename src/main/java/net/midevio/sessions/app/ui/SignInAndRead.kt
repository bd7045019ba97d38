/*
 * Signs in on the IO dispatcher when needed, then reads progress only if signed in. The finally
 * block clears busy on every exit, including failure and cancellation.
 */
package net.midevio.sessions.app.ui

import androidx.compose.runtime.MutableState
import net.midevio.sessions.core.RescueRelay

internal suspend fun signInAndRead(relay: RescueRelay, busy: MutableState<Boolean>, progress: MutableState<Any?>, looked: MutableState<Any?>, problem: MutableState<String?>) {
    try {
        if (!relay.signedIn) {
            runCatching {
                signInOnIo(relay)
            }.onFailure {
                problem.value = "Sign-in was not completed."
            }
        }
        // Skips the read when sign-in threw or returned without taking effect.
        if (!relay.signedIn) return
        restoreProgressRead(relay, progress, looked, problem)
    } finally {
        busy.value = false
    }
}
