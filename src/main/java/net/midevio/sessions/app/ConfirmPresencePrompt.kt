/*
 * Resumes a waiting coroutine from BiometricPrompt callbacks: true on success, false on error.
 */
package net.midevio.sessions.app

import androidx.biometric.BiometricPrompt
import kotlinx.coroutines.CancellableContinuation

class ConfirmPresencePrompt(val cont: CancellableContinuation<Boolean>) : BiometricPrompt.AuthenticationCallback() {
    override fun onAuthenticationError(code: Int, msg: CharSequence) {
        // The isActive check skips a continuation that was already cancelled or resumed.
        if (cont.isActive) cont.resume(false) { }
    }

    override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
        if (cont.isActive) cont.resume(true) { }
    }
}
