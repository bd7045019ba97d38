/*
 * Shows the restore action as a danger-toned button labelled ERASE AND RESTORE, or CONFIRM once
 * confirm is true. It is enabled only when not busy and when both a source and a target disk are
 * set.
 */
package net.midevio.sessions.app.ui

import androidx.compose.runtime.Composable
import net.midevio.sessions.core.NetRestore.Disk

/** The recover screen's restore-confirm button, composed of the shared caution button. */
@Composable
private fun RestoreButton(
    confirm: Boolean,
    busy: Boolean,
    source: Disk?,
    target: Disk?,
    onClick: () -> Unit,
) {
    RecoverButton(
        label = if (confirm) "CONFIRM" else "ERASE AND RESTORE",
        testTag = "net-restore-go",
        tone = Tone.Danger,
        enabled = !busy && source != null && target != null,
        onClick = onClick,
    )
}
