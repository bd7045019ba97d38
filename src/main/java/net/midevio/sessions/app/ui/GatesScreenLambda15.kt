/*
 * Keeps the arguments of one TalkItThrough call so that invoke, which must run inside composition,
 * draws it again with the same model, gate, onAction and modifier.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package net.midevio.sessions.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.ui.Modifier
import net.midevio.sessions.app.SessionsViewModel
import net.midevio.sessions.core.Gate

// Restarts TalkItThrough with the captured arguments.
class GatesScreenLambda15(
    val model: SessionsViewModel,
    val gate: Gate,
    val onAction: (String) -> Unit,
    val modifier: Modifier,
    val changed: Int,
    val ixpAttempt: Int,
) {
    @Composable
    operator fun invoke() {
        TalkItThrough(model, gate, onAction, modifier)
    }
}
