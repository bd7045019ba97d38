package net.midevio.sessions.app.ui

import androidx.compose.runtime.MutableState
import net.midevio.sessions.core.SessionsApi

/** Take this person's chat space down with everything in it, after their access has ended. */
internal suspend fun endAccessAndRemoveSpace(
    space: MutableState<AccessOutcome?>,
    api: SessionsApi,
    person: Person,
    line: MutableState<String>,
) {
    // Passes everything = true. Colour and busy are left unchanged here.
    val outcome = runCatching { removeSpace(space, api, person, everything = true) }
    // The failure text starts with "Access ended" because access is already over when this runs.
    line.value =
        outcome.fold(
            onSuccess = { it },
            onFailure = { "Access ended; chat space not removed yet: ${it.message}" },
        )
}
