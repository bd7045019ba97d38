/*
 * Polls a running job while its panel is open. Every 5000 ms it passes the relay and the line,
 * challenge, server and job states to reloadPanel.
 */
package net.midevio.sessions.app.ui

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.delay

import net.midevio.sessions.core.HetznerServer
import net.midevio.sessions.core.NetJob
import net.midevio.sessions.core.RescueRelay

internal suspend fun watchJob(
    open: MutableState<Boolean>,
    job: MutableState<NetJob?>,
    relay: RescueRelay,
    line: MutableState<List<String>>,
    challenge: MutableState<String?>,
    hetzner: MutableState<HetznerServer?>
) {
    // The exit checks run before each wait. Closing the panel, clearing the job or the job no
    // longer running therefore ends the loop at most one delay and one reload later.
    while (true) {
        if (!open.value) return
        val shown = job.value ?: return
        if (!shown.running) return
        delay(5000L)
        try {
            reloadPanel(relay, line, challenge, hetzner, job)
        } catch (error: Throwable) {
            // A failed reload is ignored; polling goes on.
        }
    }
}
