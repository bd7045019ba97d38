/*
 * Loads a person's chat space into the given state by handing off to loadSpace.
 */
package net.midevio.sessions.app.ui

import androidx.compose.runtime.MutableState
import net.midevio.sessions.core.SessionsApi

private suspend fun personSheetLoad(
    api: SessionsApi,
    person: Person,
    space: MutableState<ChatSpace?>,
) {
    loadSpace(api, person, space)
}
