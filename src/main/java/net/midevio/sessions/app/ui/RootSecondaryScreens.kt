package net.midevio.sessions.app.ui

import androidx.compose.animation.AnimatedVisibilityScopeImpl
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.MutableState
import net.midevio.sessions.app.AppHost
import net.midevio.sessions.app.SessionsViewModel
import net.midevio.sessions.core.RescueRelay

/**
 * The constructor used fixes both the kind and the types held in first and third. invoke casts
 * them back, so the two must agree.
 */
internal class RootSecondaryScreens private constructor(private val kind: Int, private val flag: Boolean, private val stateSlot: MutableState<*>, private val first: Any, private val third: Any) : Function3<AnimatedVisibilityScopeImpl, Composer, Int, Unit> {
    constructor(host: AppHost, flag: Boolean, relay: RescueRelay, stateSlot: MutableState<*>) : this(1, flag = flag, stateSlot = stateSlot, first = host, third = relay)
    constructor(model: SessionsViewModel, flag: Boolean, stateSlot: MutableState<*>, selected: MutableState<String?>): this(0, flag = flag, stateSlot = stateSlot, first = model, third = selected)
    override fun invoke(p1: AnimatedVisibilityScopeImpl, composer: Composer, p2: Int) {
        val composer2 = composer as ComposerImpl
        when (kind) {
            0 -> {
                val model = first as SessionsViewModel
                // In kind 0, third is the selection state passed by the second constructor.
                val selected = third as MutableState<String?>
                var rememberedValue = composer2.rememberedValue()
                val empty = Composer.Empty
                if (rememberedValue == empty) {
                    rememberedValue = PaneStateCallback(8, stateSlot)
                    composer2.updateRememberedValue(rememberedValue)
                }
                PlatformBackHandler(false, rememberedValue as Function0<Unit>, composer2, 48)
                // Reading the selection during composition makes GatesScreen recompose when it
                // changes.
                val name = selected.value
                val z = composer2.changedInstance(model)
                var rememberedValue2 = composer2.rememberedValue()
                if (z || rememberedValue2 == empty) {
                    // Here stateSlot is treated as the Boolean pane-open flag. The action is
                    // rebuilt when the model instance changes.
                    rememberedValue2 = OpenChatAction(1, model, stateSlot as MutableState<Boolean>, selected)
                    composer2.updateRememberedValue(rememberedValue2)
                }
                var rememberedValue3 = composer2.rememberedValue()
                if (rememberedValue3 == empty) {
                    // This callback captures only stateSlot and selected, so it is remembered
                    // once.
                    rememberedValue3 = PaneSelectionCallback(stateSlot, selected, 12)
                    composer2.updateRememberedValue(rememberedValue3)
                }
                GatesScreen(model, flag, name, rememberedValue2 as Function1<String, Unit>, rememberedValue3 as Function0<Unit>, composer, 24576)
            }
            else -> {
                // In the other kind, first and third hold the host and relay from the first
                // constructor.
                val host = first as AppHost
                val relay = third as RescueRelay
                var rememberedValue4 = composer2.rememberedValue()
                if (rememberedValue4 == Composer.Empty) {
                    rememberedValue4 = PaneStateCallback(15, stateSlot)
                    composer2.updateRememberedValue(rememberedValue4)
                }
                PlatformBackHandler(false, rememberedValue4 as Function0<Unit>, composer2, 48)
                var rememberedValue5 = composer2.rememberedValue()
                if (rememberedValue5 == Composer.Empty) {
                    rememberedValue5 = PaneStateCallback(16, stateSlot)
                    composer2.updateRememberedValue(rememberedValue5)
                }
                RescueScreen(host, flag, rememberedValue5 as Function0<Unit>, relay, composer, 384)
            }
        }
    }
}
