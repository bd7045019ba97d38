package net.midevio.sessions.app.ui

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import net.midevio.kit.core.NostrSigner
import net.midevio.sessions.app.AppHost

// Starts the sign-in with the given signer without waiting for its result.
internal fun signInWith(scope: CoroutineScope, app: AppHost, signer: NostrSigner, source: String) {
    // Cancelling scope also cancels the sign-in, and the job is not returned to the caller.
    scope.launch {
        PrincipalSession.signIn(app, signer, source)
    }
}
