package net.midevio.sessions.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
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

    /** While frozen, keeps returning the lines it last recorded; otherwise records [current]. */
    @Composable
    fun <T> hold(current: T): T {
        val snapshot = remember { arrayOf<Any?>(current) }
        if (!frozen) snapshot[0] = current
        @Suppress("UNCHECKED_CAST")
        return snapshot[0] as T
    }

    /** Input to the terminal ends a freeze, so the screen tracks again. */
    fun release() {
        frozen = false
    }
}
