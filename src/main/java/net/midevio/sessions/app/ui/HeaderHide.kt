package net.midevio.sessions.app.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.tween
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * One [Animatable] the lists feed instead of translating themselves, so the bar and the list
 * move out of the same number.
 *
 * @property hideAfterPx
 *   Travel that commits to hiding.
 * @property revealAfterPx
 *   Travel up to which the bar stays shown. It is accumulated between direction changes
 *   ([travelled]).
 */
class HeaderHide(
    private val scope: CoroutineScope,
    private val hideAfterPx: Float,
    private val revealAfterPx: Float,
) {
    /** 0 = shown, 1 = tucked away. */
    val hidden = Animatable(0f)
    private var travelled = 0f

    /** Wire this to the list's nested-scroll. Returns no consumption, so the list moves on untouched. */
    val connection: NestedScrollConnection = object : NestedScrollConnection {
        override fun onPostScroll(consumed: Offset, available: Offset, source: NestedScrollSource): Offset {
            val dy = consumed.y
            // A scroll with no consumed movement, as at a list edge, leaves the count and the bar
            // alone.
            if (dy == 0f) return Offset.Zero
            // Scrolling the other way shows the bar and restarts the count.
            if (dy > 0f) {
                travelled = 0f
                go(0f)
            // Travel only counts while the bar is not already on its way out.
            } else if (hidden.targetValue < 1f) {
                travelled -= dy
                // Below revealAfterPx the bar stays shown, from hideAfterPx on it hides, and in
                // between the current target holds. With 12 and 160, a travel of 10 gives 0, 100
                // keeps the target and 170 gives 1.
                go(if (travelled <= revealAfterPx) 0f else if (travelled >= hideAfterPx) 1f else hidden.targetValue)
            }
            return Offset.Zero
        }
    }

    /** Animates rather than snaps to [target]. */
    private fun go(target: Float) {
        // Skipping an unchanged target keeps each scroll frame from restarting the tween.
        if (hidden.targetValue == target) return
        scope.launch {
            hidden.animateTo(target, tween(durationMillis = 220, easing = CubicBezierEasing(0.4f, 0f, 0.2f, 1f)))
        }
    }

    /**
     * Defaults in dp, while the constructor takes pixels.
     */
    companion object {
        val HideAfter = 80.dp
        val RevealAfter = 6.dp
    }
}
