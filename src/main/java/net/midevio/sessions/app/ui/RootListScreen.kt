package net.midevio.sessions.app.ui

import androidx.compose.animation.AnimatedVisibilityScopeImpl
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.MutableState
import net.midevio.sessions.app.SessionsViewModel

/**
 * Kind 0 shows queues and any other kind shows notifications. Both register a back handler and a
 * close callback over the same state.
 */
internal class RootListScreen(private val kind: Int, private val model: SessionsViewModel, private val flag: Boolean, private val state: MutableState<*>) : Function3<AnimatedVisibilityScopeImpl, Composer, Int, Unit> {
    override fun invoke(p1: AnimatedVisibilityScopeImpl, composer: Composer, p2: Int) {
        val composer2 = composer as ComposerImpl
        when (kind) {
            0 -> {
                // The remember calls consume slots in order, so the back and close callbacks must
                // not be reordered or made conditional.
                var rememberedValue = composer2.rememberedValue()
                if (rememberedValue == Composer.Empty) {
                    rememberedValue = PaneStateCallback(17, state)
                    composer2.updateRememberedValue(rememberedValue)
                }
                PlatformBackHandler(false, rememberedValue as Function0<Unit>, composer2, 48)
                var rememberedValue2 = composer2.rememberedValue()
                if (rememberedValue2 == Composer.Empty) {
                    rememberedValue2 = PaneStateCallback(18, state)
                    composer2.updateRememberedValue(rememberedValue2)
                }
                QueuesScreen(model, flag, rememberedValue2 as Function0<Unit>, composer, 384)
            }
            else -> {
                var rememberedValue3 = composer2.rememberedValue()
                if (rememberedValue3 == Composer.Empty) {
                    rememberedValue3 = PaneStateCallback(9, state)
                    composer2.updateRememberedValue(rememberedValue3)
                }
                PlatformBackHandler(false, rememberedValue3 as Function0<Unit>, composer2, 48)
                var rememberedValue4 = composer2.rememberedValue()
                if (rememberedValue4 == Composer.Empty) {
                    rememberedValue4 = PaneStateCallback(10, state)
                    composer2.updateRememberedValue(rememberedValue4)
                }
                NotificationsScreen(model, flag, rememberedValue4 as Function0<Unit>, composer, 384)
            }
        }
    }
}
