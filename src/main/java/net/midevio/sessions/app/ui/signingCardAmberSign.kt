package net.midevio.sessions.app.ui

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import net.midevio.sessions.app.SessionsApp
import net.midevio.sessions.core.Ansi
import net.midevio.sessions.core.SessionsApi
import net.midevio.sessions.core.SignRequest
import net.midevio.sessions.core.SignStatement

/**
 * Signs the request's statement with Amber, checks the signed event against the
 * request and hands it to the API; the outcome becomes the card's phase.
 */
private suspend fun signingCardAmberSign(
    app: SessionsApp,
    request: SignRequest,
    api: SessionsApi,
    phase: MutableState<SignPhase>,
) {
    // Every exception below, including a missing identity, becomes Failed.
    val result = runCatching {
        val pubkey = app.identityPubkey
            ?: throw IllegalStateException("Sign in to Sessions first.")
        val eventJson = SignStatement.amberEvent(request, pubkey)
        val signed = app.signEvent(eventJson)
        // Checked before upload, so a mismatching event never reaches the API.
        SignStatement.checkSigned(signed, request, pubkey)
        // Only the API call runs on the IO dispatcher.
        val done = withContext(Dispatchers.IO) { Ansi.signWithAmber(api, request.id, signed) }
        SignPhase.Closed(
            request = done,
            line = NoPreview.closedLine(done, null),
            signed = done.status == "signed",
        )
    }
    phase.value = result.getOrElse { e ->
        SignPhase.Failed(request = request, message = e.message ?: "Signing failed.")
    }
}
