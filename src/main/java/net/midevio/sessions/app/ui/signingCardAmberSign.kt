package net.midevio.sessions.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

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
            r = done,
            line = NoPreview.closedLine(done, null),
            signed = done.status == "signed",
        )
    }
    phase.value = result.getOrElse { e ->
        SignPhase.Failed(r = request, message = e.message ?: "Signing failed.")
    }
}

/**
 * The card's Amber signature as one call: the request as the server has it once signed, or the
 * failure thrown with its message.
 */
suspend fun SessionsApp.signWithAmber(api: SessionsApi, r: SignRequest): SignRequest {
    val phase = mutableStateOf<SignPhase>(SignPhase.Ready(r))
    signingCardAmberSign(this, r, api, phase)
    return when (val p = phase.value) {
        is SignPhase.Closed -> p.r
        is SignPhase.Failed -> error(p.message)
        else -> r
    }
}
