package net.midevio.sessions.app.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.midevio.kit.core.AuthError
import net.midevio.kit.core.NostrSigner
import net.midevio.sessions.app.AppHost

internal suspend fun signInWith(
    signer: suspend () -> Pair<NostrSigner, String>,
    app: AppHost,
    problem: MutableState<String?>,
    notAdded: MutableState<String?>,
    typed: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    // Stays null if signer() throws, so notAdded only ever receives a key the signer produced.
    var pk: String? = null
    try {
        val (s, nip05) = signer()
        pk = s.pubkey
        withContext(Dispatchers.IO) { registerPrincipal(app, s, nip05) }
    } catch (e: Throwable) {
        problem.value = PrincipalSession.explain(e)
        if (e is AuthError.Rejected && e.reason == "not_a_principal") notAdded.value = pk
    }
    // Reached after success or any caught failure, so input and busy always reset.
    typed.value = ""
    busy.value = false
}
