package net.midevio.sessions.core

import com.google.zxing.WriterException

import java.util.concurrent.CancellationException

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

import net.midevio.kit.core.ApiException
import net.midevio.kit.core.AuthClient
import net.midevio.kit.core.NostrSigner
import net.midevio.kit.core.SessionToken

import okhttp3.Interceptor
import okhttp3.OkHttpClient

/**
 * The rescue relay client. [api] is a [SessionsApi] on [baseUrl] whose bearer comes
 * from [token]. The session is held in memory only, so a fresh process is signed out.
 *
 * Sign-in is lazy: the first authenticated call mints a session by logging in to the
 * relay with the signer that [signer] supplies.
 */
class RescueRelay
    @JvmOverloads
    constructor(
        http: OkHttpClient,
        private val signer: suspend () -> NostrSigner,
        private val baseUrl: String = ServerConfig.baseUrl,
        private val clock: () -> Long = { System.currentTimeMillis() / 1000 },
    ) {
        private val loginHttp: OkHttpClient = http

        // Serialises token() so concurrent callers wait for one login and then reuse the session
        // it stores.
        private val lock = Mutex()

        // Volatile because signedIn and once401 read and write these outside the lock.
        @Volatile internal var session: SessionToken? = null
        @Volatile var needsSignIn = false
            private set

        /**
         * The relay client, on a copy of the login client with its own interceptor;
         * its bearer comes from [token].
         */
        val api: SessionsApi =
            SessionsApi(baseUrl, loginHttp.newBuilder().addInterceptor(Interceptor { chain -> chain.proceed(chain.request()) }).build()) { token() }

        /**
         * True iff a session is held that is still valid for at least another minute
         * (no signing).
         */
        val signedIn: Boolean
            get() {
                val session = this.session ?: return false
                return clock() < session.expires_at - 60
            }

        /**
         * Run [block], and on an [ApiException] with status **401** clear the held session
         * and run it ONCE more, so the next call signs in again via [token]. A second 401
         * propagates as the [ApiException] it is; non-401 [ApiException]s pass through
         * unchanged.
         */
        suspend fun <T> once401(block: suspend () -> T): T =
            try {
                block()
            } catch (e: ApiException) {
                if (e.status != 401) throw e
                // With the session cleared, the retry's token() logs in again unless needsSignIn
                // is set, in which case the retry throws IllegalStateException.
                session = null
                block()
            }

        /**
         * Explicit sign-in: drops the held session and any earlier sign-in failure, then
         * mints a new session.
         */
        suspend fun signIn() {
            // Cleared first so the token() call below attempts a login instead of throwing.
            needsSignIn = false
            session = null
            token()
        }

        /** Posts a signed box action. */
        suspend fun boxAction(signedEventJson: String) = once401 { Ansi.boxAction(api, signedEventJson) }

        /** Exchanges a signed event for the rescue login of a box. */
        suspend fun grantLogin(signedEventJson: String) =
            once401 {
                Ansi.refusals {
                    val body = buildJsonObject { put("event", json.parseToJsonElement(signedEventJson)) }
                    val reply = json.parseToJsonElement(api.request("POST", "/api/netrestore/rescue", body)).jsonObject
                    val host = Ansi.str(reply["host"]) ?: ""
                    // A port that is missing or not a whole number falls back to 22.
                    val port = reply["port"]?.jsonPrimitive?.longOrNull?.toInt() ?: 22
                    val user = Ansi.str(reply["user"]) ?: "root"
                    // Only the password is required; a missing host or next becomes an empty
                    // string and a missing user becomes root.
                    val password = Ansi.str(reply["rescue_password"])
                        ?: throw IllegalStateException("Hetzner returned no rescue password.")
                    val next = Ansi.str(reply["next"]) ?: ""
                    RescueLogin(host, port, user, password, next)
                }
            }

        /** Posts a signed rescue grant for [hostId]. */
        suspend fun grant(hostId: String, signedEventJson: String) =
            once401 { Ansi.rescueGrant(api, hostId, signedEventJson) }

        /** Reads the host's network state over the relay. */
        suspend fun netRestoreInspect(host: String, port: Int, user: String, password: String) =
            once401 { api.netRestoreInspect(host, port, user, password) }

        /** Starts a network restore with the signed event and certificate. */
        suspend fun netRestoreStart(signedEventJson: String, signedCertJson: String, password: String) =
            once401 { api.netRestoreStart(signedEventJson, signedCertJson, password) }

        /** Forgets the held session: the screen that used the relay has gone. */
        fun close() {
            session = null
        }

        /** The network restore's state on the relay (challenge, job), or null when it has none. */
        suspend fun status(): NetStatus? = once401 { Ansi.netRestoreStatus(api) }

        /** Inspects the server at [host] with its rescue login; [port] as typed, 22 when blank. */
        suspend fun inspect(host: String, port: String, user: String, password: String, challenge: String): NetInspection {
            val found = netRestoreInspect(host, port.ifBlank { "22" }.toInt(), user, password)
            inspected = Inspected(found, password, challenge)
            return found
        }

        /** The last inspection, the password it was made with and the challenge it was made under. */
        class Inspected(val inspection: NetInspection, val password: String, val challenge: String)

        @Volatile var inspected: Inspected? = null
            private set

        /** Cancels the running network restore under [challenge]. */
        suspend fun cancelRestore(challenge: String) =
            once401 { Ansi.refusals { api.request("POST", "/api/netrestore/cancel", buildJsonObject { put("challenge", challenge) }) } }

        /** The last restore progress the rescued server reported, or null when there is none. */
        suspend fun resume(): RestoreProgress? = once401 { Ansi.restoreStatus(api) }

        /**
         * The bearer of the held session, signing in when none is valid for another
         * minute. A failed sign-in blocks further attempts until [signIn].
         */
        private suspend fun token(): String =
            lock.withLock {
                // Reuses the session only with more than 60 seconds left; with expires_at 1000 it
                // is reused up to clock 939 and replaced from 940.
                session?.takeIf { clock() < it.expires_at - 60 }?.let { return it.token }
                // Set by any failed login and cleared only by signIn(), so lazy calls fail fast
                // here instead of trying to log in again each time.
                if (needsSignIn) {
                    throw IllegalStateException("Sign in to the rescue relay.")
                }
                try {
                    AuthClient(loginHttp, baseUrl).login(signer())
                        .also { session = it }.token
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    needsSignIn = true
                    throw e
                }
            }
    }
