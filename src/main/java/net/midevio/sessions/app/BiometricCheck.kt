package net.midevio.sessions.app

import androidx.biometric.BiometricManager
import androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_WEAK
import androidx.biometric.BiometricManager.Authenticators.DEVICE_CREDENTIAL
import net.midevio.kit.android.BiometricGate
import net.midevio.kit.ui.AuthState

/** Set once the first activity of this process has applied the opening lock. */
@Volatile private var opened = false

/**
 * Tells BiometricGate whether the device has a biometric or a device lock enrolled, and locks a
 * signed-in app when this process opens with one. Returns the signed-in check the gate asks on each
 * start and stop.
 */
fun biometricCheck(app: SessionsApp): () -> Boolean {
    val signedIn = { app.auth.value is AuthState.SignedIn }
    BiometricGate.enrolled = BiometricManager.from(app)
        .canAuthenticate(BIOMETRIC_WEAK or DEVICE_CREDENTIAL) == BiometricManager.BIOMETRIC_SUCCESS
    if (!opened) {
        opened = true
        if (BiometricGate.enrolled && signedIn()) BiometricGate.locked.value = true
    }
    return signedIn
}
