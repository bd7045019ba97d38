/*
 * Starts polling for the account manager screen: once the ensure-session call returns, whatever
 * its outcome, ready is set and state is refreshed, and then state is refreshed again every 3 s.
 */
package net.midevio.sessions.app.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay
import net.midevio.sessions.app.SessionsViewModel
import net.midevio.sessions.core.AccountMgrState
import net.midevio.sessions.core.accountMgrAction

/** Ensures the session exists (failures ignored), then refreshes the state every 3 s. */
internal suspend fun ensureAccountManagerSession(
    model: SessionsViewModel,
    ready: MutableState<Boolean?>,
    state: MutableState<AccountMgrState?>,
) {
    runCatching { model.api.accountMgrAction("ensure-session", null) }
    ready.value = true
    accountManagerScreenRefresh(model, state)
    // The loop has no exit, so it runs until the calling coroutine is cancelled at one of its
    // delays.
    while (true) {
        delay(3_000)
        accountManagerScreenRefresh(model, state)
    }
}
