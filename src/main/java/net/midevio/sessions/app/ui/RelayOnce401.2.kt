package net.midevio.sessions.app.ui

import net.midevio.sessions.core.RescueRelay

/** Calls the relay API through its retry-once-on-401 wrapper. */
suspend fun relayOnce401(relay: RescueRelay): Any? =
    relay.api()
