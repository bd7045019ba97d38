/*
 * Restarts the account manager session with a reset-session call. After 0.8 s it marks the session
 * ready, bumps termKey, clears the reset stage and flashes a result message.
 */
package net.midevio.sessions.app.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import net.midevio.sessions.app.SessionsViewModel
import net.midevio.sessions.core.accountMgrAction

internal suspend fun restartAccountManagerSession(
    model: SessionsViewModel,
    scope: CoroutineScope,
    ready: MutableState<Boolean?>,
    termKey: MutableState<Int>,
    resetStage: MutableState<Int>,
    hint: MutableState<String?>,
) {
    // A thrown error becomes a failed result, so the UI state below is reset on failure as well.
    val result = runCatching { model.api.accountMgrAction("reset-session", null) }
    val ok = result.isSuccess
    delay(800)
    ready.value = true
    // Each restart gives termKey a new value, for example 3 becomes 4.
    termKey.value += 1
    resetStage.value = 0
    flash(scope, hint, if (ok) "account-mgr session restarted" else "Reset failed")
}
