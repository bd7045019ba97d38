/*
 * Replays a Composer call with the arguments captured at construction, as a (ComposerImpl, Int)
 * function.
 */
package net.midevio.sessions.app.ui

import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.Latch
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.updateChangedFlags

// Recompose entry for Composer with the captured arguments.
class ChatViewLambda14(
    val text: String,
    val hint: String,
    val onTextChange: (String) -> Unit,
    val latch: Latch,
    val entries: SnapshotStateList<String>,
    val onSend: () -> Unit,
    val changed: Int,
) : (ComposerImpl, Int) -> Unit {
    override fun invoke(p1: ComposerImpl, p2: Int) {
        // Bit 1 is set on the stored flags before updateChangedFlags, so changed = 4 is passed on
        // as 5; p2 is ignored.
        Composer(text, hint, onTextChange, latch, entries, onSend, p1, updateChangedFlags(changed or 1))
    }
}
