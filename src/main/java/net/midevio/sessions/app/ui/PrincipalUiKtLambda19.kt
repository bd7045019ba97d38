/*
 * Marks the screen busy, clears the earlier error and message, then launches
 * PrincipalSignInWithJob with a deferred request built from the scanned string.
 */
package net.midevio.sessions.app.ui

import net.midevio.kit.core.DeviceKey
import net.midevio.kit.core.NostrSigner
import net.midevio.sessions.core.PrincipalKey
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import net.midevio.sessions.app.AppHost

// Signs in with a scanned code.
internal class PrincipalUiKtLambda19(
    private val busy: MutableState<Any?>,
    private val scope: CoroutineScope,
    private val error: MutableState<Any?>,
    private val message: MutableState<Any?>,
    private val code: MutableState<Any?>,
    private val host: AppHost,
) : Function1<String, Unit> {
    override fun invoke(scanned: String) {
        // Parsing runs inside the suspend request, so a malformed code fails only when the job
        // runs it, after busy is set.
        val request: suspend () -> Pair<NostrSigner, String> = { PrincipalKey.parse(scanned).let { DeviceKey(it.secret) to it.source } }
        busy.value = true
        error.value = null
        message.value = null
        scope.launch(block = PrincipalSignInWithJob(request, host, error, message, code, busy, null))
    }
}
