package net.midevio.sessions.app.ui

import net.midevio.sessions.app.SessionsViewModel
import net.midevio.sessions.core.SessionEntry

class ForceIdleAction(
    private val model: SessionsViewModel,
    private val entry: SessionEntry,
) : () -> Unit {
    override fun invoke() {
        // Like the other actions, this targets the session by name only.
        model.forceIdle(entry.name)
    }
}
