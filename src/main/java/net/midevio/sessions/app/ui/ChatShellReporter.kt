/*
 * Adapts chatShellReport into a suspend (where, error) callback with app, api and viewing fixed.
 */
package net.midevio.sessions.app.ui

import net.midevio.sessions.app.AppHost
import net.midevio.sessions.core.PrincipalApi

internal fun chatShellReporter(viewing: Boolean, api: PrincipalApi, app: AppHost): suspend (String, Throwable) -> Unit = { where, e -> chatShellReport(where, e, app, api, viewing) }
