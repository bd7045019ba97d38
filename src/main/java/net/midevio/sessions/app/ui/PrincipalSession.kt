package net.midevio.sessions.app.ui

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import net.midevio.kit.core.ApiException
import net.midevio.kit.core.AuthClient
import net.midevio.kit.core.AuthError
import net.midevio.kit.core.NostrSigner
import net.midevio.kit.core.SessionToken
import net.midevio.sessions.app.AppHost
import net.midevio.sessions.app.SessionsApp
import net.midevio.sessions.core.PrincipalApi
import net.midevio.sessions.core.PrincipalKey
import net.midevio.sessions.core.ServerConfig

/**
 * The Principal (participant) sign-in: a signer, its session token, and the API
 * over that token.
 */
object PrincipalSession {
    data class Active(
        val pubkey: String,
        val signer: NostrSigner,
        val token: SessionToken,
        val source: String,
    )

    val state = MutableStateFlow<Active?>(null)

    /** Serializes refresh-on-demand in [token]; [signIn] does not take it. */
    private val lock = Mutex()

    /** A PrincipalApi whose requests are authenticated with [token]. */
    fun api(app: AppHost): PrincipalApi =
        PrincipalApi((app as SessionsApp).http) { token(app) }

    /** View-level explanation for a failed login attempt — strings only. */
    fun explain(e: Throwable): String = when {
        e is PrincipalKey.InvalidKey -> e.message ?: "That key could not be read."
        // Rejection reasons are matched as the server sends them.
        e is AuthError.Rejected && e.reason == "not_a_principal" ->
            "This key has no access here yet. Send Morgan your public key below so he can add it."
        e is AuthError.Rejected && e.reason == "owner_key_use_auth_session" ->
            "This is the owner's key: use the normal sign-in above."
        e is ApiException && e.status == 403 ->
            "Your access has been withdrawn."
        else -> e.message ?: "Sign-in failed."
    }

    /** Authenticate as the signer and install the session. */
    suspend fun signIn(app: AppHost, signer: NostrSigner, source: String) {
        val token = loginClient(app).login(signer)
        state.value = Active(signer.pubkey, signer, token, source)
    }

    /** Valid owner token, refreshing via the signer if within an hour of expiry. */
    suspend fun token(app: AppHost): String = lock.withLock {
        // This is read inside the lock, so a caller that waited sees the token the previous holder
        // refreshed and does not log in again. When signed out, this throws IllegalStateException.
        val a = state.value ?: error("signed out")
        // Times are in epoch seconds. With expires_at = 10000, a login happens on every call from
        // second 6400 on, and the cached token is returned before that.
        if (System.currentTimeMillis() / 1000 >= a.token.expires_at - 3600) {
            val fresh = loginClient(app).login(a.signer)
            // The copy keeps the pubkey, signer and source and swaps only the token.
            if (!state.compareAndSet(a, a.copy(token = fresh))) error("session changed")
            fresh.token
        } else a.token.token
    }

    /**
     * The app must be a SessionsApp, or the cast throws ClassCastException.
     */
    private fun loginClient(app: AppHost) =
        AuthClient((app as SessionsApp).http, ServerConfig.baseUrl)
}
