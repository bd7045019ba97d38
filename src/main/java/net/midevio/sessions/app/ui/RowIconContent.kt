/*
 * Wraps a RowIcon call as a composable function object holding its arguments. The icon can then be
 * passed as a @Composable () -> Unit and drawn later.
 */
package net.midevio.sessions.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Draws a single [RowIcon] from the captured values.
 */
class RowIconContent(
    private val icon: ImageVector,
    private val label: String,
    private val tint: Color,
    private val size: Int,
    private val onClick: () -> Unit,
    private val changed: Int,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        RowIcon(icon, label, tint, size, onClick)
    }
}
