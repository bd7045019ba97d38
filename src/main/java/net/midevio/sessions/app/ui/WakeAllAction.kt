package net.midevio.sessions.app.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import net.midevio.sessions.app.SessionsViewModel

// Wakes all sessions and flashes the "SENT" state once the request is done.
class WakeAllAction(
    private val model: SessionsViewModel,
    private val scope: CoroutineScope,
    private val sent: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
// SENT flashes from the wakeAll callback, so it appears only after the request completes.
model.wakeAll { scope.launch { sentFlash(sent) } }
    }
}
