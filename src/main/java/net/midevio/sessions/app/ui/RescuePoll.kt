package net.midevio.sessions.app.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import net.midevio.sessions.core.BoxStatus
import net.midevio.sessions.core.RescueE2e
import net.midevio.sessions.core.RescueHost
import net.midevio.sessions.core.RescueRelay

/** Refresh the host list every three seconds while the rescue page is up; not started while a
 *  session is open. The box status rides the same loop, on every fourth pass. */
internal suspend fun CoroutineScope.pollRescue(
    rescue: RescueRelay,
    session: MutableState<Pair<RescueHost, RescueE2e.Channel>?>,
    now: MutableState<Long>,
    passkeyBusy: MutableState<Boolean>,
    hosts: MutableState<List<RescueHost>?>,
    loadError: MutableState<String?>,
    loginError: MutableState<String?>,
    boxPoll: MutableState<Int>,
    box: MutableState<BoxStatus?>,
) {
    // With a session open the loop never starts.
    if (session.value != null) return
    var failures = 0
    while (isActive) {
        now.value = System.currentTimeMillis() / 1000
        // a sign-in is under way; hosts can wait
        if (!rescue.needsSignIn && (rescue.signedIn || !passkeyBusy.value)) {
            runCatching { withContext(Dispatchers.IO) { listHosts(rescue) } }
                .onSuccess { hosts.value = it; loadError.value = null; failures = 0 }
                .onFailure {
                    // Sign-in trouble goes to the login message; otherwise the load error waits
                    // for a second failure in a row, as any success resets the count.
                    if (rescue.needsSignIn) loginError.value = loginMessage(it)
                    else if (++failures >= 2) loadError.value = "Could not reach relay.example: " + (it.message?.take(120) ?: "no answer")
                }
            // Passes 0, 4, 8… fetch the box, about every 12 s; passes that skip the host fetch
            // don't advance the count. A failed box fetch keeps the old value.
            if (boxPoll.value % 4 == 0) runCatching { withContext(Dispatchers.IO) { loadBox(rescue) } }
                .onSuccess { box.value = it }
            boxPoll.value = boxPoll.value + 1
        }
        delay(3000)
    }
}
