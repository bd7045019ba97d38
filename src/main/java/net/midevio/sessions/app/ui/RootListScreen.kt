/*
 * Draws the queues screen for kind 0 or the notifications screen for any other kind inside an
 * animated container, each with a back handler. Both callbacks in a branch are built from the same
 * pane state and remembered so recompositions reuse them, and flag passes through to the screen
 * unchanged.
 */
package net.midevio.sessions.app.ui

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import net.midevio.sessions.app.SessionsViewModel

internal class RootListScreen(private val kind: Int, private val model: SessionsViewModel, private val flag: Boolean, private val state: MutableState<*>) {
    @Composable
    operator fun invoke(p1: AnimatedVisibilityScope) {
        when (kind) {
            0 -> {
                // These are remembered with no keys, so a later change of the state object does
                // not rebuild these callbacks.
                val rememberedValue = remember { PaneStateCallback(17, state) }
                PlatformBackHandler(onBack = rememberedValue)
                val rememberedValue2 = remember { PaneStateCallback(18, state) }
                QueuesScreen(model, flag, rememberedValue2)
            }
            else -> {
                val rememberedValue3 = remember { PaneStateCallback(9, state) }
                PlatformBackHandler(onBack = rememberedValue3)
                val rememberedValue4 = remember { PaneStateCallback(10, state) }
                NotificationsScreen(model, flag, rememberedValue4)
            }
        }
    }
}
