/*
 * Draws one pane's content inside an animated container, with kind choosing the pane. Kinds 0 and
 * 1 read a session name from state and draw nothing while it is null; kind 0 shows a chat or a
 * terminal depending on model.showsChat, while kind 1 shows a terminal. Kind 2 shows recordings
 * and every other kind the account manager. Each branch registers a back handler before drawing
 * its screen, passing remembered callbacks so recompositions reuse the same instances.
 */
package net.midevio.sessions.app.ui

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import net.midevio.sessions.app.SessionsViewModel

internal class RootAnimatedContent(private val kind: Int, private val model: SessionsViewModel, private val state: MutableState<*>) {
    @Composable
    operator fun invoke(p1: AnimatedVisibilityScope) {
        when (kind) {
            0 -> {
                // For kinds 0 and 1, state must hold a String or null, since any other value makes
                // this cast throw.
                val name = state.value as String?
                if (name != null) {
                    // Each remember call reads the next slot, so callbacks must be
                    // remembered in the same order on every composition.
                    // The callback is rebuilt when the model instance changes, so it never keeps
                    // an older model.
                    val rememberedValue = remember(model) { ViewModelCallback(model, 8) }
                    PlatformBackHandler(onBack = rememberedValue)
                    if (model.showsChat(name)) {
                        // Distinct keys put the chat and terminal subtrees in separate groups, so
                        // switching between them drops the other branch's remembered callback and
                        // builds a fresh one.
                        key(-1770797218) {
                            val rememberedValue2 = remember(model) { ViewModelCallback(model, 9) }
                            ChatView(model, name, true, rememberedValue2, null)
                        }
                    } else {
                        key(-1770794522) {
                            val rememberedValue3 = remember(model) { ViewModelCallback(model, 10) }
                            TerminalView(model, name, true, rememberedValue3)
                        }
                    }
                }
            }
            1 -> {
                val name2 = state.value as String?
                if (name2 != null) {
                    val rememberedValue4 = remember(model) { ViewModelCallback(model, 6) }
                    PlatformBackHandler(onBack = rememberedValue4)
                    val rememberedValue5 = remember(model) { ViewModelCallback(model, 7) }
                    TerminalView(model, name2, true, rememberedValue5)
                }
            }
            2 -> {
                // With no keys, remember keeps the callback made on first composition, bound to
                // the state object seen then.
                val rememberedValue6 = remember { PaneStateCallback(6, state) }
                PlatformBackHandler(onBack = rememberedValue6)
                val rememberedValue7 = remember { PaneStateCallback(7, state) }
                RecordingsScreen(model, rememberedValue7)
            }
            else -> {
                val rememberedValue8 = remember { PaneStateCallback(19, state) }
                PlatformBackHandler(onBack = rememberedValue8)
                val rememberedValue9 = remember { PaneStateCallback(20, state) }
                AccountManagerScreen(model, rememberedValue9)
            }
        }
    }
}
