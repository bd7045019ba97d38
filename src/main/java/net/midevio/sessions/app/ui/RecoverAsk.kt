package net.midevio.sessions.app.ui

import androidx.compose.runtime.MutableState

import net.midevio.sessions.app.AppHost

/**
 * Runs the recovery screen's ask step for [app] with the card's presence state.
 */
internal suspend fun askRecover(app: AppHost, presentDelegate: MutableState<Boolean?>) {
    // Passes the same presentDelegate holder through unchanged.
    ask(app, presentDelegate)
}
