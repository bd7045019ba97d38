package net.midevio.sessions.app.ui

import androidx.compose.runtime.MutableState

import net.midevio.sessions.core.SessionsApi

/** Loads the request [id] into the card's [phase]. */
private suspend fun signingCardLoadAction(api: SessionsApi, id: String, phase: MutableState<SignPhase>) {
    // The same MutableState is passed, not a snapshot of it.
    load(api, id, phase)
}
