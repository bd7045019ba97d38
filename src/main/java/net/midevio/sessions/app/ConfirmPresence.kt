package net.midevio.sessions.app

import androidx.biometric.BiometricManager.Authenticators
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Suspends until the prompt resolves. Allowing DEVICE_CREDENTIAL means the prompt needs no
 * negative button.
 */
suspend fun CoroutineScope.confirmPresence(activity: MainActivity): Boolean = suspendCancellableCoroutine { cont ->
    val promptInfo = BiometricPrompt.PromptInfo.Builder()
        .setTitle("Nimbus Recover")
        .setSubtitle("Open Nimbus Recover")
        .setAllowedAuthenticators(Authenticators.BIOMETRIC_WEAK or Authenticators.DEVICE_CREDENTIAL)
        .build()
    // Callbacks arrive on the main thread.
    val mainExecutor = ContextCompat.getMainExecutor(activity)
    val prompt = BiometricPrompt(activity, mainExecutor, ConfirmPresencePrompt(cont))

    prompt.authenticate(promptInfo)

    // Cancelling the waiting coroutine dismisses the prompt.
    cont.invokeOnCancellation {
        prompt.cancelAuthentication()
    }
}
