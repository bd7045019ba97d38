package net.midevio.sessions.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue

/**
 * While [held], [hold] keeps returning the value it last recorded; otherwise it records and
 * returns the current one.
 */
internal class PressHold<T> {
    var held by mutableStateOf(false)

    @Composable
    fun hold(current: T): T {
        // A plain array rather than state, so writing it during composition schedules no extra
        // recomposition.
        val snapshot = remember { arrayOf<Any?>(current) }
        if (!held) snapshot[0] = current
        @Suppress("UNCHECKED_CAST")
        return snapshot[0] as T
    }
}
