/*
 * Keeps the arguments of one GateDetail call, namely model, gate, ink, modifier and the back and
 * action callbacks, so that invoke, run inside composition, can draw the detail view again with
 * the same values.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package net.midevio.sessions.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.ui.Modifier
import net.midevio.sessions.app.SessionsViewModel
import net.midevio.sessions.core.Gate

// Restarts GateDetail with the captured arguments; both kinds do the same.
class GatesScreenLambda2(
    val model: SessionsViewModel,
    val gate: Gate,
    val ink: Long,
    val modifier: Modifier,
    val onBack: () -> Unit,
    val onAction: (String) -> Unit,
    val changed: Int,
    val index: Int,
) {
    @Composable
    operator fun invoke() {
        if (index == 0) {
            // ink is forwarded as the raw Long it was captured as.
            GateDetail(model, gate, ink, modifier, onBack, onAction)
        } else {
            GateDetail(model, gate, ink, modifier, onBack, onAction)
        }
    }
}
