package net.midevio.sessions.app.ui

import net.midevio.sessions.core.RescueRelay

/**
 * Calls once401 with a callback that invalidates the keystore on the api it receives.
 */
internal suspend fun relayOnce401(relay: RescueRelay) {
    relay.once401 { api -> api.invalidateKeystore() }
}

/** Calls the relay API through its retry-once-on-401 wrapper. */
suspend fun relayOnce401(relay: RescueRelay): Any? =
    relay.api()
