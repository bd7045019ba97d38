package net.midevio.sessions.app.ui

import androidx.compose.runtime.MutableState
import net.midevio.sessions.app.AppHost

// Runs one act with the typed reason; on success closes the confirm and the
// sheet and clears the reason, otherwise shows the returned error.
suspend fun viewAsPillAct(
    app: AppHost,
    reason: MutableState<String>,
    busy: MutableState<Boolean>,
    confirmAct: MutableState<Boolean>,
    sheet: MutableState<Boolean>,
    problem: MutableState<String>,
) {
    // A null error means the act succeeded.
    val error = ViewAs.act(app, reason.value)
    // Cleared on both outcomes, before branching.
    busy.value = false
    if (error == null) {
        confirmAct.value = false
        sheet.value = false
        // Cleared only on success, so a failed act keeps the typed reason.
        reason.value = ""
    } else {
        problem.value = error
    }
}
