package net.midevio.sessions.app.ui

import androidx.compose.runtime.MutableState

import net.midevio.sessions.app.sign.YubiKeySigner
import net.midevio.sessions.core.Piv
import net.midevio.sessions.core.SignRequest

/** Signs [request] on the YubiKey with [pin]; the outcome becomes the card's phase. */
private suspend fun signingCardYubikeySign(
    signer: YubiKeySigner,
    request: SignRequest,
    pin: CharArray,
    phase: MutableState<SignPhase>,
) {
    val result = runCatching {
        // Each progress step replaces the phase while the key signs.
        signer.sign(request, pin) { step -> phase.value = SignPhase.Signing(request, step) }
    }
    // Shows the request and serial returned by the signer, not the input.
    result.onSuccess { signed ->
        show(phase, signed.request, signed.serial)
    }
    // PIN slot is no longer needed; overwrite before surfacing anything.
    result.onFailure {
        pin.fill('\u0000')
        // WrongPin text is shown unchanged.
        phase.value = SignPhase.Failed(
            r = request,
            message = when (it) {
                is Piv.WrongPin -> it.message!!
                else -> it.message ?: "The YubiKey could not sign."
            },
        )
    }
}
