/*
 * Asks a session to run its close-down and end itself, then maps failures: a 404 calls kill with
 * 4, a 409 naming not_running calls kill with 2, and every other failure clears the stage, sets
 * _error and is reported.
 */
package net.midevio.sessions.app

import net.midevio.kit.core.ApiException
import net.midevio.kit.ui.ClientReporter
import net.midevio.sessions.core.inject

internal suspend fun SessionsViewModel.injectCloseDown(session: String) {
    try {
        api.inject(
            session,
            // Asks the session to run its close-down and terminate itself.
            "run the close-down procedure, then terminate this session. Do this " +
                "even when nothing was left to do. If this session was handling an " +
                "email that needs no action, mark it no action yourself.",
        )
    } catch (e: ApiException) {
        when (e.status) {
            404 -> kill(session, 4)
            // A null message is treated as empty, so such a 409 takes the error path.
            409 -> if ((e.message ?: "").contains("\"not_running\"")) kill(session, 2)
                   else { setStage(session, null); _error.value = e.message
                ClientReporter.error("close-down inject", e) }
            else -> { setStage(session, null); _error.value = e.message
                ClientReporter.error("close-down inject", e) }
        }
    } catch (e: Exception) {
        setStage(session, null); _error.value = e.message
        ClientReporter.error("close-down inject", e)
    }
}
