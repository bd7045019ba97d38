package net.midevio.sessions.app.ui

import androidx.compose.runtime.Composable

/** Recomposes ShortcutsModal (classId 0) or EmptyHostRow with the captured flag. */
class ListPaneLambda39(
    changed: Int,
    val classId: Int,
    val flag: Boolean,
) {
    @Composable
    operator fun invoke() {
        when (classId) {
            0 -> {
                ShortcutsModal(flag)
            }
            else -> {
                EmptyHostRow(flag)
            }
        }
    }
}
