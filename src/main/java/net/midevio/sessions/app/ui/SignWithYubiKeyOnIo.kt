package net.midevio.sessions.app.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.midevio.sessions.core.SessionsApi

/**
 * Runs the hardware-signer sign call under the IO dispatcher.
 */
private suspend fun <T> signWithYubiKeyOnIo(
    api: SessionsApi,
    rid: String,
    pk: String,
    der: ByteArray,
    call: suspend (SessionsApi, String, String, ByteArray) -> T,
): T = withContext(Dispatchers.IO) { call(api, rid, pk, der) }

/** Dispatches [signWithYubiKeyCall] on the IO dispatcher. */
suspend fun signWithYubiKeyOnIo(api: SessionsApi, rid: String, pk: String, der: ByteArray) =
    signWithYubiKeyOnIo(api, rid, pk, der) { a, r, p, d -> signWithYubiKeyCall(a, r, p, d) }
