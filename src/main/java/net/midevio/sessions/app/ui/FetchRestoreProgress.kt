/*
 * Fetches the restore progress report by resuming the relay and returns it unchanged.
 */
package net.midevio.sessions.app.ui

import net.midevio.sessions.core.RescueRelay

internal suspend fun fetchRestoreProgress(relay: RescueRelay) = relay.resume()
