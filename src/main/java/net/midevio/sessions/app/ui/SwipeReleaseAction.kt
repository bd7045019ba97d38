package net.midevio.sessions.app.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import net.midevio.sessions.app.SessionsViewModel

/** Fires on horizontal-drag release: chooses NEXT/BACK/NONE from the release
 *  offset against the dead-zone threshold, then runs [animateSwipe] in a new
 *  coroutine launched in [scope]. The threshold is the smaller of 120dp
 *  (using [pointerScope]'s density) and 22% of [widthPx], in pixels.
 */
internal class SwipeReleaseAction(
    private val drag: Animatable<Float, AnimationVector1D>,
    private val widthPx: Float,
    private val pointerScope: PointerInputScope,
    private val scope: CoroutineScope,
    val vm: SessionsViewModel
) : () -> Unit {
    override fun invoke() {
        val dx = drag.value
        // Example: density 2.75 gives 330px and width 1080 gives 237.6px, so the threshold is
        // 237.6px.
        val threshold = minOf(pointerScope.density * 120, widthPx * 0.22f)
        val nav = when {
            // Both bounds are inclusive, so a release exactly at the threshold still navigates.
            dx <= -threshold -> ChatSwipe.Nav.NEXT   // swipe left  → next chat
            dx >= threshold  -> ChatSwipe.Nav.BACK   // swipe right → back
            else             -> ChatSwipe.Nav.NONE
        }
        // invoke is not suspending, so the animation runs in its own coroutine and invoke returns
        // at once.
        scope.launch { animateSwipe(nav, drag, widthPx, vm) }
    }
}
