package net.midevio.sessions.app.ui

import net.midevio.sessions.core.Ansi
import net.midevio.sessions.core.SessionsApi

/** Fetches the sign request [id] from the API. */
private suspend fun signingCardLoadRequest(api: SessionsApi, id: String) =
    Ansi.signRequest(api, id)
