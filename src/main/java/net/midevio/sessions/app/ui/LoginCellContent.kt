/*
 * Content needs an AnimatedVisibilityScope receiver, so this row can only be placed inside an
 * animated visibility block that decides when it shows.
 */
package net.midevio.sessions.app.ui

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import net.midevio.kit.ui.Seq1
import net.midevio.kit.ui.loginPulse
import net.midevio.sessions.core.SessionEntry

// Divider followed by a pulsing LOGIN cell.
class LoginCellContent(
    private val entry: SessionEntry,
    private val color: androidx.compose.ui.graphics.Color,
) {
    @Composable
    public fun AnimatedVisibilityScope.Content() {
// The row fills the available height and aligns to the top, so the divider and cell span the
// height given by the parent.
Row(Modifier.fillMaxHeight(), Arrangement.Start, Alignment.Top) {
        Div(color)
        // The amber's alpha is read from loginPulse on each composition, which drives the pulse.
        // The cell is fixed at 72dp, and a tap runs the callback from the entry's
        // rememberOpenTerminalCallback.
        Cell(Ic.Login, "LOGIN",
            Seq1.Amber400.copy(alpha = loginPulse()),
            Modifier.width(72.dp),
            onClick = entry.rememberOpenTerminalCallback())
    }
    }
}
