/*
 * Gives the content of a session pane as a composable body that takes the composer and a
 * changed-flags int, with the class id picking what is drawn. Branches 0 and 3 show the
 * pending-question slot, branch 1 shows a terminal view, and branch 2 picks the empty pane, a chat
 * view or a terminal view from the captured session id. Every branch first asks the composer
 * whether it must run and otherwise skips to the end of its group. Lambdas passed down are kept
 * with remember, so they are not rebuilt on each recomposition.
 */
package net.midevio.sessions.app.ui

import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerImpl
import net.midevio.kit.ui.Seq1
import net.midevio.sessions.app.SessionsViewModel
import net.midevio.sessions.core.`Gate$$ExternalSyntheticLambda0`

// Composable content lambdas for a session pane; `$r8$classId` selects the body that runs.
@Suppress("UNCHECKED_CAST")
class `ChatViewKt$$ExternalSyntheticLambda3` : (Any?, Any?) -> Any? {
    /**
     * Ids 0, 1 and 2 have their own branch; any other id shows the question slot on the terminal
     * background.
     */
    @JvmField val `$r8$classId`: Int
    @JvmField val `f$1`: String?
    @JvmField val `f$0`: SessionsViewModel

    constructor(s: String?, model: SessionsViewModel) {
        this.`$r8$classId` = 2
        this.`f$1` = s
        this.`f$0` = model
    }

    constructor(model: SessionsViewModel, s: String?, classId: Int) {
        this.`$r8$classId` = classId
        this.`f$0` = model
        this.`f$1` = s
    }

    override fun invoke(p0: Any?, p1: Any?): Any? {
        when (this.`$r8$classId`) {
            0 -> {
                val impl = p0 as ComposerImpl
                val value = p1 as Int
                // When the low two bits equal 2, the caller reports no changed inputs,
                // `shouldExecute` may skip, and the old output is then reused through
                // `skipToGroupEnd`.
                if (impl.shouldExecute((value and 3) != 2, value and 1)) {
                    QuestionCardKt.PendingQuestionSlot_yrwZFoE(this.`f$0`, this.`f$1`, null, false, 0L, impl, 0, 28)
                } else {
                    impl.skipToGroupEnd()
                }
                return Unit
            }
            1 -> {
                val impl = p0 as ComposerImpl
                val value = p1 as Int
                if (impl.shouldExecute((value and 3) != 2, value and 1)) {
                    val empty = Composer.Empty
                    // This lambda captures nothing, so it is created once and reused for every
                    // recomposition.
                    var remembered = impl.rememberedValue()
                    if (remembered === empty) {
                        remembered = `Gate$$ExternalSyntheticLambda0`(1)
                        impl.updateRememberedValue(remembered)
                    }
                    val function = remembered as () -> Unit
                    val model = this.`f$0`
                    // The second lambda is rebuilt whenever the model instance changes, so it
                    // never holds an old model. The remembered slots must be read in the same
                    // order on every pass.
                    val changedInstance = impl.changedInstance(model)
                    var remembered1 = impl.rememberedValue()
                    if (changedInstance || remembered1 === empty) {
                        remembered1 = `ChatViewKt$$ExternalSyntheticLambda11`(model, 4)
                        impl.updateRememberedValue(remembered1)
                    }
                    val function1 = remembered1 as () -> Unit
                    TerminalViewKt.TerminalView(model, this.`f$1`, false, function, false, function1, null, impl, 3456, 80)
                } else {
                    impl.skipToGroupEnd()
                }
                return Unit
            }
            2 -> {
                val impl = p0 as ComposerImpl
                val value = p1 as Int
                if (impl.shouldExecute((value and 3) != 2, value and 1)) {
                    val s = this.`f$1`
                    val model = this.`f$0`
                    // A null session id shows the empty pane instead of any session view.
                    if (s == null) {
                        // Each choice has its own replace group key, so switching between empty,
                        // chat and terminal does not reuse the other choice's remembered values.
                        impl.startReplaceGroup(-419986143)
                        RootScreenKt.EmptyPane(model, impl, 0)
                        impl.endReplaceGroup()
                    } else {
                        val showsChat = model.showsChat(s)
                        val empty = Composer.Empty
                        if (showsChat) {
                            impl.startReplaceGroup(-419984028)
                            var remembered = impl.rememberedValue()
                            if (remembered === empty) {
                                remembered = `Gate$$ExternalSyntheticLambda0`(1)
                                impl.updateRememberedValue(remembered)
                            }
                            ChatViewKt.ChatView(model, s, false, remembered as () -> Unit, null, impl, 3456, 16)
                            impl.endReplaceGroup()
                        } else {
                            impl.startReplaceGroup(-419981136)
                            var remembered = impl.rememberedValue()
                            if (remembered === empty) {
                                remembered = `Gate$$ExternalSyntheticLambda0`(1)
                                impl.updateRememberedValue(remembered)
                            }
                            val function = remembered as () -> Unit
                            val changedInstance = impl.changedInstance(model)
                            var remembered1 = impl.rememberedValue()
                            if (changedInstance || remembered1 === empty) {
                                remembered1 = `ChatViewKt$$ExternalSyntheticLambda11`(model, 5)
                                impl.updateRememberedValue(remembered1)
                            }
                            TerminalViewKt.TerminalView(model, s, false, function, false, remembered1 as () -> Unit, null,
                                    impl, 3456, 80)
                            impl.endReplaceGroup()
                        }
                    }
                } else {
                    impl.skipToGroupEnd()
                }
                return Unit
            }
            else -> {
                val impl = p0 as ComposerImpl
                val value = p1 as Int
                if (impl.shouldExecute((value and 3) != 2, value and 1)) {
                    val background = Seq1.TermBg
                    QuestionCardKt.PendingQuestionSlot_yrwZFoE(this.`f$0`, this.`f$1`, null, true, background, impl, 3072, 4)
                } else {
                    impl.skipToGroupEnd()
                }
                return Unit
            }
        }
    }
}
