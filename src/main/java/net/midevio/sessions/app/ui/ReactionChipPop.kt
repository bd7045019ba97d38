package net.midevio.sessions.app.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring

/**
 * Springs [popAnim] to 1 when [animate] is set; otherwise leaves it alone.
 */
internal suspend fun popReaction(animate: Boolean, popAnim: Animatable<Float, AnimationVector1D>) {
    // A damping ratio below 1 overshoots 1 before settling, which gives the pop. This suspends
    // until the spring settles or is cancelled.
    if (animate) popAnim.animateTo(1f, spring(dampingRatio = 0.45f, stiffness = 600f))
}
