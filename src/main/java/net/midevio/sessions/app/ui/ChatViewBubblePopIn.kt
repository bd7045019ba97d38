/*
 * Animates the pop value to 1 with a bouncy, fairly stiff spring, only when popIn is true;
 * otherwise it returns at once.
 */
package net.midevio.sessions.app.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring

internal suspend fun bubblePopIn(popIn: Boolean, pop: Animatable<Float, AnimationVector1D>) {
    if (popIn) pop.animateTo(1f, spring(dampingRatio = 0.72f, stiffness = 900f))
}
