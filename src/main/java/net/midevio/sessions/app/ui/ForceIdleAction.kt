package net.midevio.sessions.app.ui

import net.midevio.sessions.app.SessionsViewModel
import net.midevio.sessions.core.SessionEntry

class ForceIdleAction(
    private val model: SessionsViewModel,
    private val entry: SessionEntry,
) : () -> Unit {
    override fun invoke() {
        // Marks the card idle and tells the server, as the lamp's tap does.
        model.forceSessionIdle(entry)
    }
}
