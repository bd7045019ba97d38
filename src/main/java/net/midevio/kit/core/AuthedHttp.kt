package net.midevio.kit.core

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * The authenticated JSON client the app's API classes build on: every call goes to [baseUrl] with
 * the session token from [getToken] in `x-session-token` (left out while the token is empty).
 * A non-2xx answer throws [ApiException] with the message `"<METHOD> <path> → <code> <body>"`.
 */
open class AuthedHttp(
    val baseUrl: String,
    val http: OkHttpClient,
    private val getToken: suspend () -> String?,
) {
    /** The current session token, or "" when there is none. */
    suspend fun token(): String = getToken() ?: ""

    /** Sends [body] (JSON) to [path] with the [query] parameters and returns the answer's text. */
    suspend fun request(
        method: String,
        path: String,
        body: JsonObject? = null,
        query: Map<String, String>? = null,
    ): String {
        val tok = token()
        return withContext(Dispatchers.IO) {
            val url = (baseUrl.trimEnd('/') + path).toHttpUrl().newBuilder()
            query?.forEach { (k, v) -> url.addQueryParameter(k, v) }
            val payload = when {
                body != null -> body.toString().toRequestBody(JSON)
                method == "GET" || method == "HEAD" -> null
                else -> ByteArray(0).toRequestBody(JSON)
            }
            val req = Request.Builder().url(url.build()).method(method, payload)
                .apply { if (tok.isNotEmpty()) header("x-session-token", tok) }
                .build()
            http.newCall(req).execute().use { r ->
                val text = r.body?.string().orEmpty()
                if (!r.isSuccessful) throw ApiException("$method $path → ${r.code} ${text.take(300)}", r.code)
                text
            }
        }
    }

    /** The WebSocket URL of [path] on this server (http → ws, https → wss). */
    fun wsUrl(path: String): String =
        baseUrl.trimEnd('/').replaceFirst(Regex("^http"), "ws") + path

    companion object {
        private val JSON = "application/json".toMediaType()

        /** The static form of [request] that decompiled callers use. */
        @JvmStatic
        suspend fun request(
            api: AuthedHttp,
            method: String,
            path: String,
            body: JsonObject? = null,
            query: Map<String, String>? = null,
        ): String = api.request(method, path, body, query)
    }
}
