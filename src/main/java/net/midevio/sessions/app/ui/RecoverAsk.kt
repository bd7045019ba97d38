package net.midevio.sessions.app.ui

import androidx.compose.runtime.MutableState

import net.midevio.sessions.app.AppHost
import net.midevio.sessions.app.SessionsApp
import net.midevio.sessions.app.confirmPresence

/**
 * Runs the recovery screen's ask step for [app] with the card's presence state.
 */
internal suspend fun askRecover(app: AppHost, presentDelegate: MutableState<Boolean?>) {
    // Passes the same presentDelegate holder through unchanged.
    ask(app, presentDelegate)
}

/**
 * The recover screen's ask step: [present] goes back to null while the device prompt is open,
 * then holds whether the owner confirmed.
 */
internal suspend fun ask(app: AppHost, present: MutableState<Boolean?>) {
    present.value = null
    present.value = (app as SessionsApp).confirmPresence()
}
