/*
 * Wraps a pane label as a composable object: selector 0 shows PaneNumber with the index exactly as
 * given, and any other selector shows NewBadge from the flag alone, ignoring the index. The
 * changedFlags argument is not stored.
 */
package net.midevio.sessions.app.ui

import androidx.compose.runtime.Composable

class PaneLabelComposable private constructor(
    private val index: Int,
    private val flag: Boolean,
    private val classId: Int
) {

    constructor(index: Int, changedFlags: Int, flag: Boolean) : this(index, flag, 0)

    constructor(index: Int, flag: Boolean) : this(index, flag, 1)

    @Composable
    operator fun invoke() {
        when (classId) {
            0 -> {
                PaneNumber(index, flag)
            }
            else -> {
                NewBadge(flag)
            }
        }
    }
}
