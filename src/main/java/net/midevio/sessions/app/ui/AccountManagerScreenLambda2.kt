/*
 * Handles a tap on the account manager screen as a no-argument function object, with classId
 * choosing between two actions. Each branch sets its busy flag, launches a coroutine in scope that
 * calls accountMgrAction, waits a fixed time, clears the flag and passes a success or failure
 * message to flash. Only the resume branch refreshes state afterwards.
 */
package net.midevio.sessions.app.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import net.midevio.sessions.app.SessionsViewModel
import net.midevio.sessions.core.AccountMgrState
import net.midevio.sessions.core.accountMgrAction

/** Click handler shared by "resume healer" (classId 0) and "wake all" (any other classId). */
internal class AccountManagerScreenLambda2(
    private val model       : SessionsViewModel,
    private val scope       : CoroutineScope,
    private val hint        : MutableState<String?>,
    private val state       : MutableState<AccountMgrState?>,
    private val waking      : MutableState<Boolean>,
    private val resuming    : MutableState<Boolean>,
    private val classId     : Int,
) : () -> Unit {
    override fun invoke() {
        when (classId) {
            0 -> {
                resuming.value = true
                scope.launch {
                    // runCatching turns any thrown error into a failed Result, so the delay, flag
                    // reset and message still run when the call fails.
                    val result = runCatching { model.api.accountMgrAction("resume-healer", null) }
                    // The resuming flag stays set for 1.2 s after the call, whether it succeeded
                    // or failed.
                    delay(1_200)
                    resuming.value = false
                    flash(
                        scope, hint,
                        if (result.isSuccess) "Healing resumed" else "Resume failed — healer unreachable",
                    )
                    accountManagerScreenRefresh(model, state)
                }
            }
            else -> {
                // Ignore repeated taps while a wake is still in flight.
                if (!waking.value) {
                    waking.value = true
                    scope.launch {
                        val result = runCatching {
                            // Sends the current model from the last loaded state, or null if no
                            // state has loaded yet.
                            model.api.accountMgrAction("wake-all", state.value?.currentModel)
                        }
                        delay(1_500)
                        // Clearing the flag reopens the guard above, so the next tap can start
                        // another wake.
                        waking.value = false
                        flash(
                            scope, hint,
                            if (result.isSuccess) "Wake dispatched to fleet" else "Wake failed",
                        )
                    }
                }
            }
        }
    }
}
