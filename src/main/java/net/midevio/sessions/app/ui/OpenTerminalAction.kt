/*
 * Click callback object that, when invoked, passes the entry's name to the view model's
 * openTerminal.
 */
package net.midevio.sessions.app.ui

import net.midevio.sessions.app.SessionsViewModel
import net.midevio.sessions.core.SessionEntry

class OpenTerminalAction(
    private val model: SessionsViewModel,
    private val entry: SessionEntry,
) : () -> Unit {
    override fun invoke() {
model.openTerminal(entry.name)
    }
}
