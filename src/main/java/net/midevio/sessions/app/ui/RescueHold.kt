package net.midevio.sessions.app.ui

import net.midevio.sessions.core.RescueE2e
import net.midevio.sessions.core.RescueHost

object RescueHold {
    /** A host together with its negotiated channel and the time it expires. */
    class Held(val host: RescueHost, val channel: RescueE2e.Channel, val expiresAt: Long)

    /** The session held while its grant lasts, else null. */
    fun current(): Held? = NoPreview.current()
}
