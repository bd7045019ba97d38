/*
 * Provisions a person's chat space on the IO dispatcher, turns known error codes in a failure
 * message into plain advice on the status line, then reloads the space state and clears busy.
 */
package net.midevio.sessions.app.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.midevio.kit.ui.Seq1
import net.midevio.sessions.core.SessionsApi

/** Set up this person's chat space, starting it, and say in words what came of it. */
internal suspend fun setUpSpace(
    line: MutableState<String>,
    lineColour: MutableState<Long>,
    space: MutableState<AccessOutcome?>,
    busy: MutableState<Boolean>,
    api: SessionsApi,
    person: Person,
) {
    // runCatching keeps a failed provision from skipping the reload and busy reset below.
    val result = runCatching { withContext(Dispatchers.IO) { provisionChatSpace(api, person) } }
    result
        .onSuccess {
            line.value = "Starting: ready in about a minute."
            setLineColour(lineColour, Seq1.Teal)
        }.onFailure { failure ->
            val message = failure.message.orEmpty()
            // Codes are matched as substrings of the message in this order; an unmatched message
            // is cut to 160 characters.
            line.value =
                when {
                    "agreement_unsigned" in message ->
                        "They have not signed the agreement yet. Ask them to open Sessions and sign it first."
                    "no_live_chat_grant" in message ->
                        "Give them chat access first (Friend, or Developer), then set up their space."
                    "already_has_environment" in message ->
                        "They already have a chat space."
                    "not_a_principal" in message ->
                        "Save this person first."
                    else -> "Could not set it up: ${message.take(160)}"
                }
            setLineColour(lineColour, Seq1.Amber300)
        }
    // Reloaded whether provisioning worked or not, so space reflects the server either way.
    loadSpace(api, person, space)
    setBusy(busy, false)
}
