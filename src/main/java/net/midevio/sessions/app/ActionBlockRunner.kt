package net.midevio.sessions.app

import net.midevio.kit.ui.ClientReporter

/**
 * Any Exception thrown by block is shown through _error and reported, not rethrown.
 */
internal suspend fun SessionsViewModel.runAction(block: suspend () -> Unit) = try { block() } catch (e: Exception) { _error.value = e.message
            ClientReporter.error("session action", e) }
