/*
 * A second host exit from view-as, also delegating entirely to ViewAs.back.
 */
package net.midevio.sessions.app.ui

import net.midevio.sessions.app.AppHost

/**
 * Leaves view-as.
 */
suspend fun viewAsHostBackSecond(app: AppHost) {
    ViewAs.back(app)
}
