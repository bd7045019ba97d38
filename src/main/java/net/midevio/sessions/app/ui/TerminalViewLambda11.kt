/*
 * Replays a TerminalScrollback call over the stored terminal lines, modifier and callback each
 * time invoke runs in a composition.
 */
package net.midevio.sessions.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import net.midevio.sessions.core.TermLine

class TerminalViewLambda11(
    val state: List<TermLine>,
    val cell: Modifier,
    val fontSize: () -> Unit,
    val row: Float,
    value: Int,
    val page: Int,
) {
    @Composable
    operator fun invoke() {
        // row is wrapped as Dp, so its value is read in dp.
        TerminalScrollback(state, cell, fontSize, Dp(row))
    }
}
