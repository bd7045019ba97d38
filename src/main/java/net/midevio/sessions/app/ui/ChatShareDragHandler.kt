/*
 * Turns a drag offset into a new chat share: start fraction plus offset divided by width, kept
 * within 0.2 to 0.8, so start 0.5 with offset 200 over width 400 gives 1.0, clamped to 0.8.
 */
package net.midevio.sessions.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

internal class ChatShareDragHandler(private val startFraction: Float, private val widthState: State<Float>, private val shareState: MutableState<Float>) : Function1<Float, Unit> {
    override fun invoke(p1: Float) {
        val width = widthState.value
        // A zero or negative width leaves the share unchanged instead of being divided by.
        if (width > 0.0f) {
            shareState.value = (startFraction + p1 / width).coerceIn(0.2f, 0.8f)
        }
    }
}
