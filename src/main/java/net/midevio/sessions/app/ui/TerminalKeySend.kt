package net.midevio.sessions.app.ui

import net.midevio.sessions.core.TerminalSession
import kotlin.coroutines.cancellation.CancellationException

// Send a key to the pane, ignoring failures.
internal suspend fun sendKey(term: TerminalSession, key: String) {
    // CancellationException raised inside `key()` is passed on; other failures are dropped.
    try { term.key(key) } catch (e: CancellationException) { throw e } catch (_: Throwable) { }
}
