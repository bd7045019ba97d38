package net.midevio.sessions.core

import java.io.IOException

import okhttp3.Interceptor
import okhttp3.Response

// Network interceptor that refuses connections whose peer is not a public address.
internal class PublicAddressInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        // The connection is null when registered as an application interceptor, so the check then
        // silently passes.
        val address = chain.connection()?.socket()?.inetAddress
        if (address != null && !Ansi.isPublic(address)) {
            throw IOException("blocked: non-public address")
        }
        return chain.proceed(chain.request())
    }
}
