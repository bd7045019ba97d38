package net.midevio.sessions.app.ui

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags

/**
 * Replays ProgressSlot with its captured values. The saved flags replace p2, with the low bit
 * forced.
 */
internal class ProgressSlotContent(
    private val text: String,
    private val progress: Float,
    private val tag: String,
    private val changed: Int,
    private val flags: Int,
) : Function2<Composer, Int, Unit> {
    override fun invoke(p1: Composer, p2: Int) =
        ProgressSlot(text, progress, tag, p1, updateChangedFlags(changed or 1), flags)
}
