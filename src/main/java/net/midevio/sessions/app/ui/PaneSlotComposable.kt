/*
 * Provides the two composable parts of a pane slot. The header shows the pane number and, for
 * sessions passing isClaudeN, a mode toggle. The body shows a terminal or a chat view for the
 * slot's session, building a header object from its own fields and handing it to the chosen view
 * as content. Actions and callbacks are remembered inside keyed groups, so recompositions reuse
 * them until their inputs change.
 */
package net.midevio.sessions.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import net.midevio.kit.core.Ed25519Callbacks
import net.midevio.sessions.app.PaneSlot
import net.midevio.sessions.app.SessionsViewModel
import net.midevio.sessions.core.SessionRules

class PaneSlotComposable private constructor(
    private val classId: Int,
    private val index: Int,
    private val flag: Boolean,
    private val slot: PaneSlot,
    private val enabled: Boolean,
    private val model: SessionsViewModel
) {

    // Pane header: number and, for Claude sessions, the mode toggle
    constructor(index: Int, flag: Boolean, slot: PaneSlot, enabled: Boolean, model: SessionsViewModel) :
        this(0, index, flag, slot, enabled, model)

    // Pane body: terminal view when flag is set, chat view otherwise
    constructor(flag: Boolean, model: SessionsViewModel, slot: PaneSlot, index: Int, enabled: Boolean) :
        this(1, index, flag, slot, enabled, model)

    @Composable
    operator fun invoke() {
        when (classId) {
            0 -> {
                    // The header adds one to index, so a slot stored at 0 is labelled 1.
                    PaneNumber(index + 1, flag)
                    // Each branch opens its own group key, so remembered state from one
                    // branch is never reused by the other.
                    if (SessionRules.isClaudeN(slot.session)) {
                        key(-1767429432) {
                        val enabledLocal = enabled
                        val slotLocal = slot
                        val modelLocal = model
                        // The action is recreated when the model, slot or enabled value changes,
                        // because PaneModeAction captures enabled at creation and writes its
                        // inverse.
                        val rememberedEnabled = remember(modelLocal, slotLocal, enabledLocal) {
                            PaneModeAction(0, modelLocal, slotLocal, enabledLocal)
                        }
                        PaneModeToggle(enabledLocal, rememberedEnabled as Function0<Unit>)
                        }
                    }
            }
            else -> {
                    // The header content is passed to both views.
                    val header = PaneSlotComposable(index, enabled, slot, flag, model)
                    val content: @Composable () -> Unit = { header() }
                    if (flag) {
                        key(1832683276) {
                        val session = slot.session
                        // Each keyed branch remembers its own callback object, so switching
                        // between terminal and chat creates a fresh one.
                        val callback = remember { Ed25519Callbacks(9) }
                        TerminalView(model, session, false, callback, false, null, content)
                        }
                    } else {
                        key(1832686920) {
                        val session = slot.session
                        val callback = remember { Ed25519Callbacks(9) }
                        ChatView(model, session, false, callback, content)
                        }
                    }
            }
        }
    }
}
