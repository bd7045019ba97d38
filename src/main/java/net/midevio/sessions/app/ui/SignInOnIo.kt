/*
 * Runs the relay's sign-in on the IO dispatcher, suspending until it returns or throws.
 */
package net.midevio.sessions.app.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.midevio.sessions.core.RescueRelay

internal suspend fun signInOnIo(relay: RescueRelay) {
    withContext(Dispatchers.IO) {
        relay.signIn()
    }
}
