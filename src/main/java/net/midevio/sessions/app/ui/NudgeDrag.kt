package net.midevio.sessions.app.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

/** Pan by [dx] pixels using the chat-switch swipe offset.
 *  [drag] is the horizontal-offset Animatable; [dx] is added to its current
 *  value and snapped directly (no animation — follows the finger 1:1).
 */
internal suspend fun nudgeDrag(drag: Animatable<Float, AnimationVector1D>, dx: Float) {
    // snapTo stops any running settle or swipe animation, so the pane follows the finger.
    drag.snapTo(drag.value + dx)
}
