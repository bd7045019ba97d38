/*
 * Replays a TermLineView call for one stored terminal line whenever invoke runs in a composition,
 * whatever variant it was created with.
 */
package net.midevio.sessions.app.ui

import androidx.compose.runtime.Composable
import net.midevio.sessions.core.TermLine

class TerminalViewLambda27(
    val chat: TermLine,
    changed: Int,
    val variant: Int,
) {
    @Composable
    operator fun invoke() {
        val kind = variant
        when (kind) {
            0 -> {
                TermLineView(chat)
            }
            else -> {
                TermLineView(chat)
            }
        }
    }
}
