/*
 * Stores the arguments for one MenuRow call and replays them when invoked from composition.
 * Several fields go to differently named parameters: description to status, trailing to testTag,
 * hint to letter, and enabled to showBadge.
 */
package net.midevio.sessions.app.ui

import androidx.compose.runtime.Composable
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
) {
    @Composable
    operator fun invoke() {
        MenuRow(icon = icon, label = label, status = description, testTag = trailing, selected = selected, count = badge, badgeColor = tint, iconContent = trailingContent, letter = hint, showBadge = enabled, action = onClick)
    }
}
