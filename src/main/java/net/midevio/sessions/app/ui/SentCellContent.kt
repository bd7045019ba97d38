/*
 * Content must run inside an animated visibility block. It draws a divider and a 72dp cell whose
 * icon and text flip with a local sent flag. WakeAllAction raises that flag through its callback.
 */
package net.midevio.sessions.app.ui

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import net.midevio.kit.ui.Seq1
import net.midevio.sessions.app.SessionsViewModel

// Divider followed by the WAKE cell, which shows SENT briefly after it is used.
class SentCellContent(
    private val model: SessionsViewModel,
    private val color: androidx.compose.ui.graphics.Color,
) {
    @Composable
    public fun AnimatedVisibilityScope.Content() {
Row(Modifier.fillMaxHeight(), Arrangement.Start, Alignment.Top) {
        Div(color)
        // The flag is remembered, so it survives recomposition, but it restarts as WAKE if the
        // cell leaves and re-enters composition.
        val sent = remember { mutableStateOf(false) }
        // This scope belongs to the composition, so a flash still running is cancelled when the
        // cell leaves.
        val scope = rememberCoroutineScope()
        // The click action is remembered against model and scope and rebuilt only when either
        // changes; sent is the same remembered object, so it needs no key.
        Cell(
            if (sent.value) Ic.Check else Ic.Zap,
            if (sent.value) "SENT" else "WAKE",
            Seq1.Amber400.copy(alpha = 0.7f),
            Modifier.width(72.dp),
            onClick = remember(model, scope) { WakeAllAction(model, scope, sent) })
    }
    }
}
