/*
 * Captures FilterRow's five arguments and replays them into FilterRow on each invoke, so the same
 * row can be composed again.
 */
package net.midevio.sessions.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * changed is not a property, so nothing keeps it.
 */
internal class FilterRowRestart(
    private val icon: ImageVector,
    private val label: String,
    private val color: Color,
    private val selected: Boolean,
    private val onSelect: ((Boolean) -> Unit),
    changed: Int,
) {
    @Composable
    operator fun invoke() {
        // Arguments follow FilterRow's order.
        FilterRow(icon, label, color, selected, onSelect)
    }
}
