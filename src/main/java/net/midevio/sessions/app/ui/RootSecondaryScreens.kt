/*
 * Draws the gates screen or the rescue screen inside an animated container. The two public
 * constructors store their differing arguments in the untyped first and third fields and record in
 * kind which one was used, and invoke casts the fields back to match. Each branch registers a back
 * handler, then passes remembered callbacks to its screen.
 */
package net.midevio.sessions.app.ui

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import net.midevio.sessions.app.AppHost
import net.midevio.sessions.app.SessionsViewModel
import net.midevio.sessions.core.RescueRelay

/**
 * first holds a SessionsViewModel or an AppHost, and third holds a MutableState<String?> or a
 * RescueRelay, paired by kind; only the public constructors keep that pairing.
 */
internal class RootSecondaryScreens private constructor(private val kind: Int, private val flag: Boolean, private val stateSlot: MutableState<*>, private val first: Any, private val third: Any) {
    constructor(host: AppHost, flag: Boolean, relay: RescueRelay, stateSlot: MutableState<*>) : this(1, flag = flag, stateSlot = stateSlot, first = host, third = relay)
    constructor(model: SessionsViewModel, flag: Boolean, stateSlot: MutableState<*>, selected: MutableState<String?>): this(0, flag = flag, stateSlot = stateSlot, first = model, third = selected)
    @Composable
    operator fun invoke(p1: AnimatedVisibilityScope) {
        when (kind) {
            0 -> {
                val model = first as SessionsViewModel
                @Suppress("UNCHECKED_CAST")
                val selected = third as MutableState<String?>
                val rememberedValue = remember { PaneStateCallback(8, stateSlot) }
                PlatformBackHandler(onBack = rememberedValue)
                // Reading selected.value here subscribes this composition, so a change of
                // selection redraws the gates screen with the new name.
                val name = selected.value
                @Suppress("UNCHECKED_CAST")
                val rememberedValue2 = remember(model) { OpenChatAction(1, model, stateSlot as MutableState<Boolean>, selected) }
                val rememberedValue3 = remember { PaneSelectionCallback(stateSlot, selected, 12) }
                GatesScreen(model, flag, name, rememberedValue2, rememberedValue3)
            }
            else -> {
                val host = first as AppHost
                val relay = third as RescueRelay
                val rememberedValue4 = remember { PaneStateCallback(15, stateSlot) }
                PlatformBackHandler(onBack = rememberedValue4)
                val rememberedValue5 = remember { PaneStateCallback(16, stateSlot) }
                RescueScreen(host, flag, rememberedValue5, relay)
            }
        }
    }
}
