package net.midevio.sessions.app.ui

import androidx.compose.runtime.mutableStateOf
import net.midevio.kit.ui.Kit

/** Cross-screen navigation flags, shared app-wide. */
object ScreenNav {
    /** Open the recordings screen when set. */
    val recordings = mutableStateOf(Kit.current?.prefs("ui")?.p?.getBoolean("recordings_open", false) == true)
    /** Open the account screen when set. */
    val account = mutableStateOf(false)
    /** Open the queues screen when set. */
    val queues = mutableStateOf(false)
    /** Open the gates screen when set. */
    val gates = mutableStateOf(false)
    /** The gate to focus, if any. */
    val gateFocus = mutableStateOf<String?>(null)
    /** Open the notes screen when set. */
    val notes = mutableStateOf(false)
    /** Open the recover screen when set. */
    val recover = mutableStateOf(false)
    /** Open the rescue screen (shown inside recover) when set. */
    val rescue = mutableStateOf(false)
    /** Open the restore co-sign screen when set. */
    val cosign = mutableStateOf(false)
    /** Open the people screen when set. */
    val people = mutableStateOf(false)
    /** The sign request to show, if any. */
    val signFocus = mutableStateOf<String?>(null)

    /** Writes [flag] to the "ui" prefs, so an open recordings screen comes back after a restart. */
    fun persist(flag: androidx.compose.runtime.MutableState<Boolean>) {
        if (flag === recordings) Kit.current?.prefs("ui")?.p?.edit()?.putBoolean("recordings_open", flag.value)?.apply()
    }
}
