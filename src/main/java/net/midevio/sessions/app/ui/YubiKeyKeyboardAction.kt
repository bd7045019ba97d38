package net.midevio.sessions.app.ui

import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import net.midevio.sessions.app.AndroidYubiKey
import net.midevio.sessions.app.SessionsApp
import net.midevio.sessions.core.SessionsApi

/** Keyboard "done" on the YubiKey code field: signs once at least six characters are typed. */
fun yubiKeyKeyboardActionSign(
    input: MutableState<String>,
    state: MutableState<SignPhase?>,
    scope: CoroutineScope,
    key: AndroidYubiKey,
    app: SessionsApp,
    phase: SignPhase.Ready,
    api: SessionsApi,
): KeyboardActionScope.() -> Unit = {
    if (input.value.length >= 6) {
        // With fewer than six characters, "done" does nothing: the input and sign phase stay
        // unchanged.
        signingCardYubikey(key, scope, input, state, api, app, phase.r)
    }
}
