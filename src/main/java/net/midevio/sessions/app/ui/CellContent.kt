/*
 * Holds one cell's icon, text, colours, modifier, optional trailing slot and click handler, and
 * renders them through Cell inside the caller's row.
 */
package net.midevio.sessions.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

class CellContent(
    private val vector: ImageVector,
    private val label: String,
    private val color: Color,
    private val modifier: Modifier,
    private val tint: Color,
    private val trailing: (@Composable () -> Unit)?,
    private val flag: Boolean,
    private val caption: String?,
    private val onClick: () -> Unit,
) {
    @Composable
    public fun RowScope.Content() {
// A null caption falls back to the label, so Cell always receives a non-null caption; with caption
// null and label "WAKE", both arguments are "WAKE".
Cell(vector, label, color, modifier, tint, trailing, flag, caption ?: label, onClick)
    }
}
