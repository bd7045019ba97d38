package net.midevio.sessions.app.ui

import androidx.compose.runtime.MutableState
import kotlin.coroutines.cancellation.CancellationException
import net.midevio.sessions.core.TerminalSession

// Submit the composer text to the pane; report failure, clear it on success.
internal suspend fun sendMessage(
    term: TerminalSession,
    text: String,
    sendError: MutableState<String?>,
) {
    // On success `failed` is null, so a previous error is cleared.
    val failed = try { term.submit(text); null } catch (e: CancellationException) { throw e } catch (_: Throwable) { "Failed to send message" }
    sendError.value = failed
}
