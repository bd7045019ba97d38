package net.midevio.sessions.app.ui

import net.midevio.sessions.core.TerminalSession

// Report our viewport size to the session.
internal fun resizeTerm(term: TerminalSession, cols: Int, rows: Int) {
    // `cols` and `rows` go to the session unchecked.
    term.resize(cols, rows)
}
