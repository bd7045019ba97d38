package net.midevio.sessions.app.ui

import net.midevio.kit.core.NostrSigner
import net.midevio.sessions.app.AppHost
import net.midevio.sessions.app.SessionsApp

/**
 * A [NostrSigner] for [pubkey] that hands each unsigned event to the host app for signing.
 */
class RescueHostSigner(
    override val pubkey: String,
    private val app: AppHost,
) : NostrSigner {
    /**
     * app must be a SessionsApp, or this cast throws ClassCastException.
     */
    override suspend fun signEvent(unsignedEventJson: String): String =
        (app as SessionsApp).signEvent(unsignedEventJson)
}
