package net.midevio.sessions.app.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay
import net.midevio.sessions.app.SessionsViewModel
import net.midevio.sessions.core.QueuesOverview

private suspend fun pollQueues(vm: SessionsViewModel, data: MutableState<QueuesOverview?>, error: MutableState<String?>) {
    // Refreshes at once, then every 15 seconds, until the calling coroutine is cancelled.
    while (true) {
        refresh(vm, data, error)
        delay(15_000)
    }
}
