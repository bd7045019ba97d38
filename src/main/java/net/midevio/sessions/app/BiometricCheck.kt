package net.midevio.sessions.app

import net.midevio.kit.android.BiometricGate
import net.midevio.kit.ui.AuthState

/** The app whose first activity has applied the opening lock. */
@Volatile private var opened: SessionsApp? = null

/**
 * The signed-in check BiometricGate asks on each start and stop. A signed-in app opens locked once
 * per process: the gate's first prompt then unlocks it on success, or at once when nothing is
 * enrolled.
 */
fun biometricCheck(app: SessionsApp): () -> Boolean {
    val signedIn = { app.auth.value is AuthState.SignedIn }
    if (opened !== app) {
        opened = app
        if (signedIn()) BiometricGate.locked.value = true
    }
    return signedIn
}
