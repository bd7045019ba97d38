package net.midevio.sessions.app.ui

import androidx.compose.runtime.MutableState
import net.midevio.kit.ui.Seq1
import net.midevio.sessions.app.AppHost

/** Open the app as seen by this person, and say so in the line if that fails. */
internal suspend fun openPersonView(
    app: AppHost,
    person: Person,
    line: MutableState<String>,
    lineColour: MutableState<Long>,
    busy: MutableState<Boolean>,
) {
    // On success the line is cleared and its colour is left as it was.
    runCatching { ViewAs.open(app, person.npub) }
        .onSuccess { line.value = "" }
        .onFailure {
            // A null message would print as "null", so "no answer" stands in for it.
            line.value = "Could not open the view: " + (it.message ?: "no answer")
            setLineColour(lineColour, Seq1.Amber300)
        }
    setBusy(busy, false)
}
