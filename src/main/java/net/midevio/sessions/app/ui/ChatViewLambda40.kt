/*
 * Wraps a function as a one-argument callback. With classId 0 the argument is a graphics layer,
 * and action supplies a reveal progress used to fade, grow and drop the layer into place. With any
 * other id the argument is ignored and action is simply run.
 */
package net.midevio.sessions.app.ui

import androidx.compose.ui.graphics.GraphicsLayerScope

internal class ChatViewLambda40(
    private val action: () -> Any?,
    private val classId: Int,
) : (Any?) -> Unit {

    override fun invoke(receiver: Any?) {
        when (classId) {
            0 -> {
                // Fades, scales and slides into place as the progress goes from 0 to 1
                val graphicsLayer = receiver as GraphicsLayerScope
                val revealT: Float = (action() as Number).toFloat()
                // Alpha is full from progress 0.5 on. At 0.25 the alpha is 0.5 and the scale is
                // 0.3 + 0.7*0.25 = 0.475.
                graphicsLayer.alpha = (2.0f * revealT).coerceIn(0.0f, 1.0f)
                val scale = 0.7f * revealT + 0.3f
                graphicsLayer.scaleX = scale
                graphicsLayer.scaleY = scale
                // At progress 0 the layer sits 6dp (density*6 px) above its final spot, and the
                // offset shrinks to 0 at progress 1.
                graphicsLayer.translationY = (1.0f - revealT) * -(graphicsLayer.density * 6)
            }

            else -> {
                action()
            }
        }
    }
}
