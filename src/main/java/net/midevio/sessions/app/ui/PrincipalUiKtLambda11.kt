/*
 * Starts one of two background jobs in the caller's coroutine scope, passing each the same flag,
 * host and six states; classId 0 picks PrincipalHomeScreenActionJob and any other value picks
 * PrincipalHomeScreenRefreshJob.
 */
package net.midevio.sessions.app.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import net.midevio.sessions.app.AppHost

internal class PrincipalUiKtLambda11(
    private val scope: CoroutineScope,
    private val enabled: Boolean,
    private val host: AppHost,
    private val state: MutableState<Any?>,
    private val state1: MutableState<Any?>,
    private val state2: MutableState<Any?>,
    private val state3: MutableState<Any?>,
    private val state4: MutableState<Any?>,
    private val state5: MutableState<Any?>,
    private val classId: Int,
) : Function0<Unit> {
    override fun invoke() {
        when (classId) {
            // launch returns at once, so invoke neither waits for the job nor keeps its Job.
            0 -> scope.launch(
                block = PrincipalHomeScreenActionJob(enabled, host, state, state1, state2, state3, state4, state5, null)
            )
            else -> scope.launch(
                block = PrincipalHomeScreenRefreshJob(enabled, host, state, state1, state2, state3, state4, state5, null)
            )
        }
    }
}
