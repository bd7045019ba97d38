package net.midevio.sessions.app.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

/** Slide the drag offset back to zero over 280ms.
 *  [drag] is the horizontal-offset Animatable to settle.
 */
internal suspend fun settleDrag(drag: Animatable<Float, AnimationVector1D>) {
    // Default easing here, unlike the swipe-in curve used in animateSwipe.
    drag.animateTo(0f, tween(280))
}
