package net.midevio.sessions.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

class MenuRowContent(
    val icon: ImageVector,
    val label: String,
    val description: String,
    val trailing: String,
    val selected: Boolean,
    val badge: Int?,
    val tint: Color,
    val trailingContent: @Composable () -> Unit,
    val hint: String,
    val enabled: Boolean,
    val onClick: () -> Unit,
    val changed: Int,
    val defaults: Int,
) : (Any, Any) -> Any {
    override fun invoke(p1: Any, p2: Any): Any {
        // Arguments must follow MenuRow's parameter order exactly. "changed or 1" always sets bit
        // 0 before updateChangedFlags, and defaults is passed on as is.
        MenuRow(icon, label, description, trailing, selected, badge, tint, trailingContent, hint, enabled, onClick, p1 as Composer, updateChangedFlags(changed or 1), defaults)
        return Unit
    }
}
