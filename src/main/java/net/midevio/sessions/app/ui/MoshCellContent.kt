/*
 * Captures a view model and session entry and renders MoshCell for them; Content is a RowScope
 * extension, so it must be called inside a row.
 */
package net.midevio.sessions.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import net.midevio.sessions.app.SessionsViewModel
import net.midevio.sessions.core.SessionEntry

class MoshCellContent(
    private val model: SessionsViewModel,
    private val entry: SessionEntry,
    private val changed: Int,
) {
    @Composable
    public fun RowScope.Content() {
MoshCell(model, entry)
    }
}
