package net.midevio.sessions.app.ui

import net.midevio.sessions.core.Ansi
import net.midevio.sessions.core.SessionsApi
import net.midevio.sessions.core.SignRequest

/** Hands the Amber-signed event for [request] to the API. */
private suspend fun signWithAmberDone(
    api: SessionsApi, request: SignRequest, signed: String,
): SignRequest = Ansi.signWithAmber(api, request.id, signed)
