package net.midevio.sessions.app

import net.midevio.kit.ui.ClientReporter
import kotlin.coroutines.cancellation.CancellationException

/**
 * Any Exception thrown by block, other than cancellation, is shown through _error and reported, not rethrown.
 */
internal suspend fun SessionsViewModel.runAction(block: suspend () -> Unit) = try { block() } catch (e: CancellationException) { throw e } catch (e: Exception) { _error.value = e.message
            ClientReporter.error("session action", e) }
