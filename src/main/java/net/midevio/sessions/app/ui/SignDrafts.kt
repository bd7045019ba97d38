package net.midevio.sessions.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import net.midevio.kit.ui.Seq1
import net.midevio.sessions.app.AppHost
import net.midevio.sessions.app.SessionsApp
import net.midevio.sessions.core.SessionsApi

/**
 * Ask the signer for each unsigned draft in turn, submit what it signs, then reload.
 * A failure stops the run and its message is shown on the status line.
 *
 * @param after run only when everything signed and was accepted
 */
internal suspend fun SessionsApi.signDrafts(
    drafts: List<JsonObject>,
    app: AppHost,
    line: MutableState<String>,
    busy: MutableState<Boolean>,
    lineColour: MutableState<Color>,
    doneText: String,
    onReload: suspend () -> Unit,
    after: () -> Unit = {},
) {
    val outcome =
        runCatching {
            // The first throw ends the loop; earlier submissions stay submitted.
            drafts.forEachIndexed { i, draft ->
                line.value =
                    if (drafts.size == 1) "Waiting for your signer\u2026"
                    else "Waiting for your signer (step ${i + 1} of ${drafts.size})\u2026"
                val unsigned = withContext(Dispatchers.IO) { principalsDraft(draft) }
                // Signing stays on the caller's context; if app is not a SessionsApp, the cast
                // throws and is reported like any failure.
                val signed = (app as SessionsApp).signEvent(unsigned)
                withContext(Dispatchers.IO) { principalsSubmit(signed) }
            }
        }
    // Reload runs whether or not the run failed, so drafts submitted before a failure still show;
    // busy clears only after it.
    onReload()
    busy.value = false
    outcome
        .onSuccess {
            line.value = doneText
            lineColour.value = Seq1.Teal
            after()
        }
        .onFailure {
            line.value = "Not saved: ${it.message ?: "no answer"}"
            lineColour.value = Seq1.Amber300
        }
}
