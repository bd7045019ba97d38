package net.midevio.sessions.app.ui

import androidx.compose.runtime.mutableStateOf

/** Cross-screen navigation flags, shared app-wide. */
object ScreenNav {
    /** Open the recordings screen when set. */
    val recordings = mutableStateOf(false)
    /** Open the account screen when set. */
    val account = mutableStateOf(false)
    /** Open the queues screen when set. */
    val queues = mutableStateOf(false)
    /** Open the gates screen when set. */
    val gates = mutableStateOf(false)
    /** The gate to focus, if any. */
    val gateFocus = mutableStateOf<net.midevio.sessions.app.GateInfo?>(null)
    /** Open the notes screen when set. */
    val notes = mutableStateOf(false)
}
