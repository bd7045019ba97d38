package net.midevio.sessions.app.ui

import kotlin.coroutines.cancellation.CancellationException
import net.midevio.sessions.core.TerminalSession

/**
 * Sends a single keystroke to the terminal session, ignoring any failure but cancellation.
 */
suspend fun sendKey(term: TerminalSession, key: String) {
    // A failed keystroke is dropped silently, and no error state changes; cancellation is passed on.
    runCatching { term.key(key) }.onFailure { if (it is CancellationException) throw it }
}
