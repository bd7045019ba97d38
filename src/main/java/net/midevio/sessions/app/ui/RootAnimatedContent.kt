package net.midevio.sessions.app.ui

import androidx.compose.animation.AnimatedVisibilityScopeImpl
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.MutableState
import net.midevio.sessions.app.SessionsViewModel

/**
 * Kinds 0 and 1 show a session view, kind 2 shows recordings, and any other kind shows account
 * management.
 */
internal class RootAnimatedContent(private val kind: Int, private val model: SessionsViewModel, private val state: MutableState<String?>) : Function3<AnimatedVisibilityScopeImpl, Composer, Int, Unit> {
    override fun invoke(p1: AnimatedVisibilityScopeImpl, composer: Composer, p2: Int) {
        val composer2 = composer as ComposerImpl
        when (kind) {
            0 -> {
                val name = state.value
                // Nothing is composed while no session is named.
                if (name != null) {
                    val z = composer2.changedInstance(model)
                    // Each rememberedValue call reads the next slot, so callbacks must be
                    // remembered in the same order on every composition.
                    var rememberedValue = composer2.rememberedValue()
                    // The callback is rebuilt when the model instance changes, so it never keeps
                    // an older model.
                    if (z || rememberedValue == Composer.Empty) {
                        rememberedValue = ViewModelCallback(model, 8)
                        composer2.updateRememberedValue(rememberedValue)
                    }
                    PlatformBackHandler(false, rememberedValue as Function0<Unit>, composer2, 0)
                    if (model.showsChat(name)) {
                        // Separate group keys keep the slots of the chat and terminal branches
                        // apart when showsChat flips for the same name.
                        composer2.startReplaceGroup(-1770797218)
                        val z2 = composer2.changedInstance(model)
                        var rememberedValue2 = composer2.rememberedValue()
                        if (z2 || rememberedValue2 == Composer.Empty) {
                            rememberedValue2 = ViewModelCallback(model, 9)
                            composer2.updateRememberedValue(rememberedValue2)
                        }
                        ChatView(model, name, true, rememberedValue2 as Function0<Unit>, null, composer2, 384, 16)
                        composer2.endReplaceGroup()
                    } else {
                        composer2.startReplaceGroup(-1770794522)
                        val z3 = composer2.changedInstance(model)
                        var rememberedValue3 = composer2.rememberedValue()
                        if (z3 || rememberedValue3 == Composer.Empty) {
                            rememberedValue3 = ViewModelCallback(model, 10)
                            composer2.updateRememberedValue(rememberedValue3)
                        }
                        TerminalView(model, name, true, rememberedValue3 as Function0<Unit>, false, null, null, composer, 384, 112)
                        composer2.endReplaceGroup()
                    }
                }
            }
            1 -> {
                // Kind 1 always shows the terminal, even for a session that would otherwise show
                // chat.
                val name2 = state.value
                if (name2 != null) {
                    val z4 = composer2.changedInstance(model)
                    var rememberedValue4 = composer2.rememberedValue()
                    if (z4 || rememberedValue4 == Composer.Empty) {
                        rememberedValue4 = ViewModelCallback(model, 6)
                        composer2.updateRememberedValue(rememberedValue4)
                    }
                    PlatformBackHandler(false, rememberedValue4 as Function0<Unit>, composer2, 0)
                    val z5 = composer2.changedInstance(model)
                    var rememberedValue5 = composer2.rememberedValue()
                    if (z5 || rememberedValue5 == Composer.Empty) {
                        rememberedValue5 = ViewModelCallback(model, 7)
                        composer2.updateRememberedValue(rememberedValue5)
                    }
                    TerminalView(model, name2, true, rememberedValue5 as Function0<Unit>, false, null, null, composer, 384, 112)
                }
            }
            2 -> {
                // These callbacks capture only the state, so they are built once and never keyed
                // on the model.
                var rememberedValue6 = composer2.rememberedValue()
                if (rememberedValue6 == Composer.Empty) {
                    rememberedValue6 = PaneStateCallback(6, state)
                    composer2.updateRememberedValue(rememberedValue6)
                }
                PlatformBackHandler(false, rememberedValue6 as Function0<Unit>, composer2, 48)
                var rememberedValue7 = composer2.rememberedValue()
                if (rememberedValue7 == Composer.Empty) {
                    rememberedValue7 = PaneStateCallback(7, state)
                    composer2.updateRememberedValue(rememberedValue7)
                }
                RecordingsScreen(model, rememberedValue7 as Function0<Unit>, composer2, 48)
            }
            else -> {
                var rememberedValue8 = composer2.rememberedValue()
                if (rememberedValue8 == Composer.Empty) {
                    rememberedValue8 = PaneStateCallback(19, state)
                    composer2.updateRememberedValue(rememberedValue8)
                }
                PlatformBackHandler(false, rememberedValue8 as Function0<Unit>, composer2, 48)
                var rememberedValue9 = composer2.rememberedValue()
                if (rememberedValue9 == Composer.Empty) {
                    rememberedValue9 = PaneStateCallback(20, state)
                    composer2.updateRememberedValue(rememberedValue9)
                }
                AccountManagerScreen(model, rememberedValue9 as Function0<Unit>, composer2, 48)
            }
        }
    }
}
