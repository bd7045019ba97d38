/*
 * Starts a sign-in only when none is running. It sets the signingIn flag, clears the previous
 * problem, then launches rescueSignIn in the given scope without waiting for it.
 */
package net.midevio.sessions.app.ui

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import net.midevio.sessions.core.RescueRelay

suspend fun signInOnce(
  scope: CoroutineScope,
  signingIn: MutableState<Boolean>,
  signInProblem: MutableState<String?>,
  relay: RescueRelay,
) {
  if (signingIn.value) return
  // The flag is set before launching, so a second call made before the coroutine starts also
  // returns early.
  signingIn.value = true
  signInProblem.value = null
  scope.launch {
    rescueSignIn(relay, signInProblem, signingIn)
  }
}
