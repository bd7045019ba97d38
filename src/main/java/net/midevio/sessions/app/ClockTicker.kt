package net.midevio.sessions.app

import kotlinx.coroutines.delay

// 1 Hz clock tick; also marks the connection as lost once no frame
// has arrived for more than 6 s.
class ClockTicker(private val model: SessionsViewModel) {
    suspend fun run() {
        while (true) {
            delay(1000)
            model._clock.value = System.currentTimeMillis()
            // Checked once per tick, so a 6 s gap is noticed up to about 1 s late.
            if (System.currentTimeMillis() - model.lastFrameAt > 6000) model._connected.value = false
        }
    }
}
