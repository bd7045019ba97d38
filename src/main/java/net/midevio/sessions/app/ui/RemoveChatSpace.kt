/*
 * Removes a person's chat space with everything set to false, then shows the text removeSpace
 * returns in teal, or the failure message in amber, on the status line.
 */
package net.midevio.sessions.app.ui

import androidx.compose.runtime.MutableState
import net.midevio.kit.ui.Seq1
import net.midevio.sessions.core.SessionsApi

/** Take this person's chat space down and say what came of it. */
internal suspend fun removeChatSpace(
    space: MutableState<AccessOutcome?>,
    api: SessionsApi,
    person: Person,
    line: MutableState<String>,
    lineColour: MutableState<Long>,
    busy: MutableState<Boolean>,
) {
    runCatching { removeSpace(space, api, person, everything = false) }
        .onSuccess {
            line.value = it
            setLineColour(lineColour, Seq1.Teal)
        }.onFailure {
            line.value = "Not removed: ${it.message}"
            setLineColour(lineColour, Seq1.Amber300)
        }
    // Runs after either outcome, since failures are caught above, so busy is always cleared.
    setBusy(busy, false)
}
