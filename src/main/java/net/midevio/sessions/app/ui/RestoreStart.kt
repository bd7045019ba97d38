/*
 * Starts a network restore on the relay from the signed event, the cert string and the password
 * read from the shared state.
 */
package net.midevio.sessions.app.ui

import androidx.compose.runtime.MutableState
import net.midevio.sessions.core.RescueRelay

internal suspend fun restoreStart(
    relay: RescueRelay,
    signed: String,
    cert: String,
    password: MutableState<Any?>,
): Any {
    // read the password once, before any retry
    val pass = password.value as String
    return relay.netRestoreStart(signed, cert, pass)
}
