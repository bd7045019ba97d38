package net.midevio.sessions.app.ui

import androidx.compose.runtime.MutableState
import net.midevio.sessions.core.TerminalSession

/**
 * Fits the terminal to its on-screen size, but only over a live link.
 */
fun resizeIfConnected(
    term: TerminalSession,
    cols: Int,
    rows: Int,
    connected: MutableState<Boolean>,
) {
    // Sizes given while disconnected are dropped here, not kept for later.
    if (connected.value) term.resize(cols, rows)
}
