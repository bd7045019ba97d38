package net.midevio.sessions.app.ui

import androidx.compose.runtime.MutableState
import net.midevio.sessions.core.TerminalSession

/**
 * Submits the text to the terminal session and clears the send error; a failed send sets
 * [sendError] instead.
 */
suspend fun sendText(term: TerminalSession, text: String, sendError: MutableState<String?>) {
    val failed = runCatching { term.submit(text) }.isFailure
    // Success clears any earlier message, so this reflects only the latest send.
    sendError.value = if (failed) "Failed to send to the server" else null
}
