package net.midevio.sessions.core

import java.net.InetAddress
import okhttp3.Dns
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Interceptor
import okhttp3.OkHttpClient

/**
 * Clients for what chats link to (previews, images): they reach public addresses only (the
 * resolver keeps public ones, [PublicAddressInterceptor] checks the connected peer), except the
 * app's own server (ServerConfig.baseUrl), which may be private.
 */
object PublicOnly {
    fun wrap(http: OkHttpClient): OkHttpClient {
        val own = ServerConfig.baseUrl.toHttpUrlOrNull()?.host
        val guard = PublicAddressInterceptor()
        return http.newBuilder()
            .dns(object : Dns {
                override fun lookup(hostname: String): List<InetAddress> =
                    if (hostname == own) Dns.SYSTEM.lookup(hostname) else Ansi.dns.lookup(hostname)
            })
            .addNetworkInterceptor(Interceptor { chain ->
                if (chain.request().url.host == own) chain.proceed(chain.request()) else guard.intercept(chain)
            })
            .build()
    }
}

/** [Ansi.isPublic] in the extension form that [PublicAddressInterceptor] calls. */
internal fun InetAddress.isPublic(): Boolean = Ansi.isPublic(this)
