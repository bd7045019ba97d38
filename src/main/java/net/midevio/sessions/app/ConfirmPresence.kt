package net.midevio.sessions.app

import androidx.biometric.BiometricManager.Authenticators
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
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

/**
 * Asks the owner to confirm presence on the activity in front; false when none is shown, or when
 * the prompt is refused or cannot be shown.
 */
suspend fun SessionsApp.confirmPresence(): Boolean {
    val front = activity?.get() as? MainActivity ?: return false
    return withContext(Dispatchers.Main) { coroutineScope { confirmPresence(front) } }
}
