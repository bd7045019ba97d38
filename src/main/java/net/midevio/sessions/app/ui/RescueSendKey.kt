package net.midevio.sessions.app.ui

import net.midevio.sessions.core.TerminalSession

/**
 * Sends a single keystroke to the terminal session, ignoring any failure.
 */
suspend fun sendKey(term: TerminalSession, key: String) {
    // A failed keystroke is dropped silently, and no error state changes.
    runCatching { term.key(key) }
}
