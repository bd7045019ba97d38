package net.midevio.sessions.app.ui

import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.rememberComposableLambda
import net.midevio.kit.core.Ed25519Callbacks
import net.midevio.sessions.app.PaneSlot
import net.midevio.sessions.app.SessionsViewModel
import net.midevio.sessions.core.SessionRules

/**
 * Emits either a pane header (classId 0) or a pane body (classId 1), picked by the constructor
 * used; both share one field set.
 */
class PaneSlotComposable private constructor(
    private val classId: Int,
    private val index: Int,
    private val flag: Boolean,
    private val slot: PaneSlot,
    private val enabled: Boolean,
    private val model: SessionsViewModel
) : Function2<Composer, Int, Unit> {

    // Pane header: number and, for Claude sessions, the mode toggle
    constructor(index: Int, flag: Boolean, slot: PaneSlot, enabled: Boolean, model: SessionsViewModel) :
        this(0, index, flag, slot, enabled, model)

    // Pane body: terminal view when flag is set, chat view otherwise
    constructor(flag: Boolean, model: SessionsViewModel, slot: PaneSlot, index: Int, enabled: Boolean) :
        this(1, index, flag, slot, enabled, model)

    override fun invoke(composer: Composer, changed: Int) {
        when (classId) {
            0 -> {
                val composer2 = composer
                // The body runs unless the low two bits of changed equal 2, which lets an
                // unchanged call skip.
                if (composer2.shouldExecute((changed and 3) != 2, changed and 1)) {
                    // The number shown is one-based: index 0 shows as 1.
                    PaneNumber(index + 1, 0, composer2, flag)
                    // Each branch opens its own replace group key, so remembered state from one
                    // branch is never reused by the other.
                    if (SessionRules.isClaudeN(slot.session)) {
                        composer2.startReplaceGroup(-1767429432)
                        val enabledLocal = enabled
                        val slotLocal = slot
                        val modelLocal = model
                        // Non-short-circuit `or` keeps every changed() call running, so the
                        // composer reads all of them in order.
                        val invalid = (composer2.changedInstance(modelLocal) or composer2.changed(slotLocal))
                        val invalid2 = composer2.changed(enabledLocal)
                        var rememberedEnabled = composer2.rememberedValue()
                        // The toggle action is rebuilt only when model, slot or enabled changed,
                        // or nothing is remembered yet.
                        if (!(invalid or invalid2) && rememberedEnabled !== Composer.Companion.Empty) {
                        } else {
                            rememberedEnabled = PaneModeAction(0, modelLocal, slotLocal, enabledLocal)
                            composer2.updateRememberedValue(rememberedEnabled)
                        }
                        PaneModeToggle(enabledLocal, rememberedEnabled as Function0<Unit>, composer2, 0)
                    } else {
                        composer2.startReplaceGroup(1041314978)
                    }
                    // Closes whichever replace group the branch above opened.
                    composer2.endReplaceGroup()
                } else {
                    composer2.skipToGroupEnd()
                }
            }
            else -> {
                if (composer.shouldExecute((changed and 3) != 2, changed and 1)) {
                    // The header content is remembered under a fixed key and passed to both views.
                    val content = rememberComposableLambda(
                        141177440,
                        PaneSlotComposable(index, enabled, slot, flag, model),
                        composer
                    )
                    if (flag) {
                        composer.startReplaceGroup(1832683276)
                        val session = slot.session
                        // Remembered with no change check, so the callback is built once and kept
                        // while this group stays composed.
                        var callback = composer.rememberedValue()
                        if (callback === Composer.Companion.Empty) {
                            callback = Ed25519Callbacks(9)
                            composer.updateRememberedValue(callback)
                        }
                        TerminalView(model, session, false, callback as Function0<Unit>, false, null, content,
                            composer, 1576320, 48)
                        composer.endReplaceGroup()
                    } else {
                        composer.startReplaceGroup(1832686920)
                        val session = slot.session
                        var callback = composer.rememberedValue()
                        if (callback === Composer.Companion.Empty) {
                            callback = Ed25519Callbacks(9)
                            composer.updateRememberedValue(callback)
                        }
                        ChatView(model, session, false, callback as Function0<Unit>, content, composer, 28032, 0)
                        composer.endReplaceGroup()
                    }
                } else {
                    composer.skipToGroupEnd()
                }
            }
        }
    }
}
