package net.midevio.sessions.app.ui

import net.midevio.sessions.core.RescueE2e
import net.midevio.sessions.core.RescueHost

internal object RescueHold {
    /** A host together with its negotiated channel and the time it expires. */
    class Held(val host: RescueHost, val channel: RescueE2e.Channel, val expiresAt: Long)
}
