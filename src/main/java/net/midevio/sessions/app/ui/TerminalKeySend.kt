package net.midevio.sessions.app.ui

import net.midevio.sessions.core.TerminalSession

// Send a key to the pane, ignoring failures.
internal suspend fun sendKey(term: TerminalSession, key: String) {
    // Catching Throwable also swallows CancellationException raised inside `key()`.
    try { term.key(key) } catch (_: Throwable) { }
}
