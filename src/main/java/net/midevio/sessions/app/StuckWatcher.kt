/*
 * Waits 12 s once, then marks the model stuck if its state is still null.
 */
package net.midevio.sessions.app

import kotlinx.coroutines.delay

class StuckWatcher(private val model: SessionsViewModel) {
    suspend fun run() {
        delay(12_000); if (model.state.value == null) model._stuck.value = true
    }
}
