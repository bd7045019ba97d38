package net.midevio.sessions.app.ui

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
    val onAction: (Gate) -> Unit,
    val changed: Int,
    val index: Int,
) : Function2<Composer, Int, Unit> {
    override fun invoke(p1: Composer, p2: Int) {
        if (index == 0) {
            // The captured changed flags are ORed with 1 so GateDetail recomposes on restart
            // rather than skipping. The index does not alter the call.
            GateDetail(model, gate, ink, modifier, onBack, onAction, p1, updateChangedFlags(changed or 1))
        } else {
            GateDetail(model, gate, ink, modifier, onBack, onAction, p1, updateChangedFlags(changed or 1))
        }
    }
}
