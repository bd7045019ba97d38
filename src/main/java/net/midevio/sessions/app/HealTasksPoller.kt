package net.midevio.sessions.app

import kotlinx.coroutines.delay
import net.midevio.sessions.core.sessionTasks

// Polls the heal tasks every 30 s. Fails silently: a failed fetch
// leaves the previous value in place.
class HealTasksPoller(private val model: SessionsViewModel) {
    suspend fun run() {
        while (true) {
            runCatching { model.api.sessionTasks() }.onSuccess { r -> model._healTasks.value = r.heal_tasks }
            // The first fetch runs at once, and each wait follows an attempt, successful or not.
            delay(30_000)
        }
    }
}
