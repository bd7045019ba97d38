package net.midevio.sessions.app.ui

import net.midevio.sessions.app.AppHost

// The sheet's back action: leaves view-as.
suspend fun viewAsPillBackSecond(app: AppHost) {
    ViewAs.back(app)
}
