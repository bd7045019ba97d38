package net.midevio.sessions.app.ui

import net.midevio.sessions.core.Ansi
import net.midevio.sessions.core.SessionsApi

/**
 * Thin named seam over [Ansi.enrolSigner]. The parameter order mirrors the
 * call site (api, challenge, proof).
 */
suspend fun enrolSignerCall(api: SessionsApi, challenge: String, proof: ByteArray): Unit =
    Ansi.enrolSigner(api, challenge, proof).let { }
