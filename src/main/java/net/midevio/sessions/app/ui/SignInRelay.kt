package net.midevio.sessions.app.ui

import net.midevio.sessions.core.RescueRelay

/** Signs the relay in. */
internal suspend fun ensureRelaySignedIn(relay: RescueRelay) {
    // startRestorePanel calls this on Dispatchers.IO, and only while relay.signedIn is false.
    relay.signIn()
}
