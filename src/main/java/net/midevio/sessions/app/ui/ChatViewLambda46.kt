/*
 * Reads one horizontal offset animation for two uses chosen by classId. Id 0 turns it into a
 * whole-pixel IntOffset. Any other id shrinks a graphics layer slightly as the offset moves away
 * from zero in either direction.
 */
package net.midevio.sessions.app.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.unit.IntOffset
import kotlin.math.roundToInt

internal class ChatViewLambda46(
    private val offsetAnim: Animatable<Float, *>,
    private val classId: Int,
) : (Any?) -> Any {
    override fun invoke(receiver: Any?): Any {
        when (classId) {
            0 -> {
                // Horizontal offset only
                return IntOffset(offsetAnim.value.roundToInt(), 0)
            }

            else -> {
                val graphicsLayer = receiver as GraphicsLayerScope
                // Shrink is |offset|/1400, capped at 0.05. An offset of -42px gives a scale of
                // 0.97, and from 70px on the scale stays at 0.95.
                val scale = 1.0f - minOf(0.05f, Math.abs(offsetAnim.value) / 1400.0f)
                graphicsLayer.scaleX = scale
                graphicsLayer.scaleY = scale
                return Unit
            }
        }
    }
}
