package net.midevio.sessions.app.ui

import net.midevio.sessions.app.AppHost

// The pill's back action: leaves view-as.
suspend fun viewAsPillBack(app: AppHost) {
    ViewAs.back(app)
}
