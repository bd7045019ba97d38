package net.midevio.sessions.app.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.tween
import net.midevio.sessions.app.SessionsViewModel

/** Commits a navigation swipe: if [nav] != NONE it animates the whole pane
 *  off-screen in the swipe direction (left for NEXT, right for BACK), performs
 *  the chat switch while off-screen (vm.cycleChat() for NEXT, vm.chatBack()
 *  otherwise), snaps to the mirrored off-screen edge, then slides the new
 *  content in. The off-screen offset is 1.1× [widthPx]. */
internal suspend fun animateSwipe(
    nav: ChatSwipe.Nav, drag: Animatable<Float, AnimationVector1D>, widthPx: Float, vm: SessionsViewModel
) {
    if (nav != ChatSwipe.Nav.NONE) {
        val dir = if (nav == ChatSwipe.Nav.NEXT) 1 else -1
        val out = tween<Float>(200, easing = CubicBezierEasing(0.4f, 0f, 0.2f, 1f))
        // NEXT exits left and BACK exits right. Example: width 1000 gives -1100 for NEXT and +1100
        // for BACK.
        drag.animateTo(dir * -widthPx * 1.1f, out)
        // Switch chats while the pane is off-screen.
        if (nav == ChatSwipe.Nav.NEXT) vm.cycleChat(); else vm.chatBack()
        // Other edge (mirror of the exit — right-swipe enters from the left),
        // then slide the new content in.
        drag.snapTo(dir * widthPx * 1.1f)
    }
    // NONE skips straight to this, easing the pane back from wherever it was released.
    drag.animateTo(0f, tween(280, easing = CubicBezierEasing(0.2f, 0.8f, 0.2f, 1f)))
}
