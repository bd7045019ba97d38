/*
 * Calls ProgressSlot with the stored text and progress, adding the tag only when bit 0b100 of
 * flags is clear.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package net.midevio.sessions.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags

internal class ProgressSlotContent(
    private val text: String,
    private val progress: Float,
    private val tag: String,
    private val changed: Int,
    private val flags: Int,
) {
    /**
     * For example, flags = 4 gives 4 and 4 = 4, so the tag is dropped, while flags = 3 gives 0, so
     * the tag is passed.
     */
    @Composable
    operator fun invoke() =
        if (flags and 0b100 != 0) ProgressSlot(text, progress) else ProgressSlot(text, progress, tag)
}
