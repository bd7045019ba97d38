package net.midevio.sessions.app.ui

import net.midevio.sessions.app.SessionsApp

/** Signs the event JSON [event] with the app's identity. */
private suspend fun signingCardSignEvent(app: SessionsApp, event: String) =
    app.signEvent(event)
