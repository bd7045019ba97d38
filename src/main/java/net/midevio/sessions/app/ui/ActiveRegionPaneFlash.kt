package net.midevio.sessions.app.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import androidx.compose.runtime.MutableState

// Brightness flash on a pane when it becomes [active]: snaps to 0.3 and fades back to 0 over 650 ms.
//
// An inactive pane, or the first run after mount (first == true), just snaps to 0.
// Either way [first] is cleared afterwards.
internal suspend fun flashPane(active: Boolean, flash: Animatable<Float, AnimationVector1D>, first: MutableState<Boolean>) {
    // This makes a pane that is already active at mount come up without flashing.
    if (!active || first.value) flash.snapTo(0f)
    else { flash.snapTo(0.3f); flash.animateTo(0f, tween(650)) }
    // This is reached only after any fade completes.
    first.value = false
}
