package net.midevio.sessions.app.ui

import net.midevio.sessions.core.Ansi
import net.midevio.sessions.core.SessionsApi

/** Reports the sign request as opened. */
private suspend fun reportSigningOpened(api: SessionsApi, apiKey: String, id: String, serial: Long?, main: String) =
    Ansi.reportOpened(api, apiKey, id, serial, main)
