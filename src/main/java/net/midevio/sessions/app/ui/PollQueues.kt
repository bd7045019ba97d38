package net.midevio.sessions.app.ui

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import net.midevio.sessions.app.SessionsViewModel
import net.midevio.sessions.core.QueuesOverview
import net.midevio.sessions.core.queues

private suspend fun pollQueues(vm: SessionsViewModel, data: MutableState<QueuesOverview?>, error: MutableState<String?>) {
    // Refreshes at once, then every 15 seconds, until the calling coroutine is cancelled.
    while (true) {
        refresh(vm, data, error)
        delay(15_000)
    }
}

/**
 * One fetch of the queues overview into [data], as QueuesScreen fetches it: a failure keeps the
 * last overview and says in [error] whether anything has loaded yet.
 */
internal suspend fun refresh(vm: SessionsViewModel, data: MutableState<QueuesOverview?>, error: MutableState<String?>) {
    val result = runCatching { vm.api.queues() }
    val failure = result.exceptionOrNull()
    // Cancellation ends the polling loop instead of counting as a failed fetch.
    if (failure is CancellationException) throw failure
    result
        .onSuccess { data.value = it; error.value = null }
        .onFailure { error.value = if (data.value == null) "Queues unavailable — retrying" else "Not updated — retrying" }
}
