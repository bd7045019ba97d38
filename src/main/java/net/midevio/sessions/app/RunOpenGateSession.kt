package net.midevio.sessions.app

import java.util.concurrent.CancellationException

import net.midevio.kit.core.ApiException
import net.midevio.sessions.app.voice.VoiceActions
import net.midevio.sessions.core.openGateSession

/**
 * Opens the session behind a gate, then opens its chat. Failures are reported with a toast:
 * one for a gate that is no longer open (404), one for other server errors and one for any
 * other failure.
 */
internal suspend fun SessionsViewModel.runOpenGateSession(id: String) {
    try {
        val session = api.openGateSession(id).session
        // If this throws, openChat is skipped and a toast appears even though the session was
        // opened.
        refreshGates()
        openChat(session)
    } catch (e: CancellationException) {
        // Rethrown so that coroutine cancellation is not caught by the general handler and shown
        // as a toast.
        throw e
    } catch (e: ApiException) {
        VoiceActions.showToast(
            if (e.status == 404) "That gate is no longer open"
            else "Could not open a session for that gate (${e.status})"
        )
    } catch (_: Exception) {
        VoiceActions.showToast("Could not reach the server to open that gate's session")
    }
}
