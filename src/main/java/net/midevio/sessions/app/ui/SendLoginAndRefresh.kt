/*
 * Sends /login through the account manager and shows the outcome right away, then reads the state
 * twice so it can pick up the result.
 */
package net.midevio.sessions.app.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import net.midevio.sessions.app.SessionsViewModel
import net.midevio.sessions.core.AccountMgrState
import net.midevio.sessions.core.accountMgrAction

/** Asks the account manager to send /login, then refreshes the state twice. */
internal suspend fun sendLoginAndRefresh(
    model: SessionsViewModel,
    scope: CoroutineScope,
    hint: MutableState<String?>,
    state: MutableState<AccountMgrState?>,
) {
    // Failures are caught, so both refreshes below still run after a failed send.
    val result = runCatching { model.api.accountMgrAction("send-login", null) }
    val ok = result.isSuccess
    flash(
        scope, hint,
        if (ok) "/login sent — complete OAuth in browser"
        else "/login send failed",
    )
    // The first refresh runs 0.8 s after the message and the second at 2.0 s, giving two reads of
    // the state after the send.
    delay(800)
    accountManagerScreenRefresh(model, state)
    delay(1_200)
    accountManagerScreenRefresh(model, state)
}
