/*
 * Holds a badge label, colour and two flags, and renders TaskBadge with them when composed.
 */
package net.midevio.sessions.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

class TaskBadgeContent(
    private val label: String,
    private val color: Color,
    private val flag: Boolean,
    private val flag2: Boolean,
) {
    @Composable
    public fun Content() {
TaskBadge(label, color, flag, flag2)
    }
}
