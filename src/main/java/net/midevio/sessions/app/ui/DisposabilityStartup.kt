package net.midevio.sessions.app.ui

import java.util.Base64

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

import net.midevio.sessions.app.AppHost
import net.midevio.sessions.app.SessionsApp
import net.midevio.sessions.app.recover.Disposability
import net.midevio.sessions.app.recover.DisposabilityStore
import net.midevio.sessions.app.recover.RestoreImage
import net.midevio.sessions.core.ServerConfig

/**
 * Loads the cached signed disposability limits, then keeps refreshing them from the network on
 * the IO dispatcher: ten minutes after a completed or untrusted fetch, one minute after a failed one.
 */
internal suspend fun startDisposability(app: AppHost) {
    val dr = (app as SessionsApp).prefs("dr")
    // Key passed both to the cached load and to each fetched parse, so cached and fetched limits
    // are checked against the same key.
    val drPub = RestoreImage.FEED_KEY
    withContext(Dispatchers.IO) {
        DisposabilityStore.load(dr, drPub)
        while (true) {
            DisposabilityStore.load(dr, drPub)
            // Stays at one minute only when the fetch or parse throws something other than
            // Untrusted.
            var wait = 60_000L
            try {
                val url = "${ServerConfig.baseUrl}/dr/disposability.json"
                val body = Disposability.fetchBytes(app.http, url)
                val sig = Disposability.fetchBytes(app.http, url + ".sig")
                val fresh = Disposability.parse(body, sig, drPub)
                val cur = DisposabilityStore.state.value
                // Never replace the current snapshot with an older one.
                if (cur == null || !fresh.generatedAt.isBefore(cur.generatedAt)) {
                    DisposabilityStore.state.value = fresh
                    dr.putString("disposability_body", Base64.getEncoder().encodeToString(body))
                    dr.putString("disposability_sig", String(sig, Charsets.US_ASCII))
                }
                // A completed fetch waits ten minutes even when its snapshot was older and got
                // dropped.
                wait = 10 * 60_000L
            } catch (e: Disposability.Untrusted) {
                // Untrusted must stay ahead of the generic catch below, which would otherwise take
                // it and retry after one minute.
                wait = 10 * 60_000L
            } catch (e: Exception) {
                // A failed fetch is retried after the shorter wait.
            }
            delay(wait)
        }
    }
}
