/*
 * A suspending wrapper that returns Ansi.signCiphertext's result for the given API and ciphertext
 * unchanged.
 */
package net.midevio.sessions.app.ui

import net.midevio.sessions.core.Ansi
import net.midevio.sessions.core.SessionsApi

suspend fun signingCardSign(api: SessionsApi, ciphertext: String) =
    Ansi.signCiphertext(api, ciphertext)
