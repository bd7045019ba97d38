/*
 * Host-side exit from view-as, handing the whole step to ViewAs.back.
 */
package net.midevio.sessions.app.ui

import net.midevio.sessions.app.AppHost

/**
 * Leaves view-as.
 */
suspend fun viewAsHostBack(app: AppHost) {
    ViewAs.back(app)
}
