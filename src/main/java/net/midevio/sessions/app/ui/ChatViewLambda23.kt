/*
 * Maps the animation progress in f0 onto a bubble's alpha, scale and vertical offset. The bubble
 * is anchored at the bottom right when f1 is true and at the bottom left otherwise.
 */
package net.midevio.sessions.app.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.TransformOrigin
import kotlin.ranges.coerceIn

// Fades, scales and lifts a chat bubble in as the animation progresses.
class ChatViewLambda23(
    @JvmField val f0: Animatable<*, *>,
    @JvmField val f1: Boolean,
) : Function1<Any?, Any?> {

    override fun invoke(o: Any?): Any? {
        val scope = o as GraphicsLayerScope
        val floatValue = (f0.value as Number).toFloat()
        // At progress 0.5, alpha is 0.8, scale is 0.96 and the lift is 4 density units. Alpha
        // reaches 1 from progress 0.625 onward.
        scope.alpha = (1.6f * floatValue).coerceIn(0.0f, 1.0f)
        val n = 0.08f * floatValue + 0.92f
        scope.scaleX = n
        scope.scaleY = n
        scope.translationY = scope.density * 8 * (1.0f - floatValue)
        scope.transformOrigin = TransformOrigin(if (f1) 1.0f else 0.0f, 1.0f)
        return Unit
    }
}
