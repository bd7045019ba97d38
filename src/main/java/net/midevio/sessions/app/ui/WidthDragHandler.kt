/*
 * Converts a pixel drag offset to dp by dividing it by density, then adds it to the start width,
 * so 300 dp plus 150 px at density 2 gives 375 dp.
 */
package net.midevio.sessions.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.Density

internal class WidthDragHandler(private val startWidthDp: Float, private val density: Density, private val maxWidthDp: Float, private val widthState: MutableState<Float>) : Function1<Float, Unit> {
    override fun invoke(p1: Float) {
        // coerceIn throws if maxWidthDp is below ListMinWidth.value, so the maximum must stay at
        // or above the minimum.
        val w = (startWidthDp + p1 / density.density).coerceIn(ListMinWidth.value, maxWidthDp)
        widthState.value = w
    }
}
