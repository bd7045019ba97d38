package net.midevio.sessions.app.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Selection freeze state for the terminal, driven by the
 *  [selectionFreeze] pointer handler. */
internal class SelectionFreeze {
    var frozen by mutableStateOf(false)
    /**
     * Millis of the last plain mouse click; reset to 0 after a double-click freezes.
     */
    var lastClickAt = 0L
    /** Clock for the double-click window. */
    internal val now: () -> Long = System::currentTimeMillis
}
