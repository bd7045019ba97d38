package net.midevio.sessions.app.ui

import net.midevio.sessions.core.Ansi
import net.midevio.sessions.core.SessionsApi

/** Fetches the signers from the API. */
private suspend fun signingCardLoadSigners(api: SessionsApi) =
    Ansi.signers(api)
