package net.midevio.sessions.app.ui

import net.midevio.sessions.core.Ansi
import net.midevio.sessions.core.SessionsApi

/**
 * Thin named seam over [Ansi.signWithYubiKey].
 */
suspend fun signWithYubiKeyCall(api: SessionsApi, rid: String, pk: String, der: ByteArray) =
    Ansi.signWithYubiKey(api, rid, pk, der)
