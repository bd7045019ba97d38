/*
 * Renders SystemDrawerRow with the captured compact, open and onClick values when invoked from
 * composition.
 */
package net.midevio.sessions.app.ui

import androidx.compose.runtime.Composable

class SystemDrawerRowContent(
    val compact: Boolean,
    val open: Boolean,
    val onClick: () -> Unit,
    changed: Int,
) {
    @Composable
    operator fun invoke() {
        SystemDrawerRow(compact, open, onClick)
    }
}
