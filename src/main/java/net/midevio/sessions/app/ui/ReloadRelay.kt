/*
 * Calls Ansi.boxStatus on the relay's api through relay.once401 and returns whatever that yields.
 */
package net.midevio.sessions.app.ui

import net.midevio.sessions.core.Ansi
import net.midevio.sessions.core.RescueRelay

internal suspend fun reloadRelay(relay: RescueRelay): Any? = relay.once401 { Ansi.boxStatus(relay.api) }
