package net.midevio.sessions.app

import net.midevio.sessions.core.accountMgrAction
import kotlin.coroutines.cancellation.CancellationException

// Wake-all action: asks the account manager to wake all accounts and reports through onDone
// whether the call went through; any error counts as not requested.
data class WakeAll(
    private val viewModel: SessionsViewModel,
    private val onDone: (wasRequested: Boolean) -> Unit

) {
    suspend operator fun invoke() {

        // Cancellation propagates; any other Throwable is reported as false.
        val ok = try { viewModel.api.accountMgrAction("wake-all", null); true } catch (e: CancellationException) { throw e } catch (_: Throwable) { false }
        onDone(ok)
    }
}
