package net.midevio.sessions.app

import net.midevio.sessions.app.ui.GatesStore
import net.midevio.sessions.core.Gate
import net.midevio.sessions.core.SessionsApi
import net.midevio.sessions.core.gates

// The gates refresh that the model and its runners call.

/** Reloads the gates store from the server. */
suspend fun SessionsApi.refreshGates() {
    GatesStore.refresh(gatesRefreshBlock(this))
}

/** What a gates refresh fetches. */
fun gatesRefreshBlock(api: SessionsApi): suspend () -> List<Gate> = { api.gates() }
