/*
 * Runs a block, reports any failure on the status line as an error, and always clears the busy
 * flag.
 */
package net.midevio.sessions.app.ui

import androidx.compose.runtime.MutableState
import kotlin.coroutines.cancellation.CancellationException

suspend fun runAction(block: suspend () -> Unit, line: MutableState<Pair<String, Boolean>>, busy: MutableState<Boolean>) {
    try {
        block()
    }
    catch (e: Exception) {
        // Cancellation is rethrown so it still propagates rather than showing as an error.
        if (e is CancellationException) throw e
        val message = e.message?.takeIf { it.isNotBlank() } ?: "That did not work."
        line.value = message to true
    }
    finally {
        busy.value = false
    }
}
