package net.midevio.sessions.core

import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

import net.midevio.kit.core.ApiException

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Box actions over `POST /api/box/action`.
 *
 * The body is built by the caller; this function never assembles JSON. It sends the body as
 * given and turns the relay's answer into a [BoxActionResult].
 */
/** The body of Ansi's boxAction: [SessionsApi.boxAction] on [api]. */
suspend fun boxActionRequest(api: SessionsApi, body: String, tok: String): BoxActionResult = api.boxAction(body, tok)

/**
 * POST the action [body]. [tok], when not empty, is sent as `x-session-token`.
 *
 * On a **401** this throws [ApiException]. Anything else is a typed [BoxActionResult].
 */
suspend fun SessionsApi.boxAction(body: String, tok: String): BoxActionResult = withContext(Dispatchers.IO) {
    // A copy of the shared client with a 75 s read timeout, so a slow relay answer is awaited.
    val client = (http as OkHttpClient)
        .newBuilder().readTimeout(75, TimeUnit.SECONDS).build()
    val req = Request.Builder()
        .url(baseUrl.trimEnd('/') + "/api/box/action")
        .post(body.toRequestBody("application/json".toMediaType()))
        .apply { if (tok.isNotEmpty()) header("x-session-token", tok) }
        .build()
    // `use` closes the response on every path, including the 401 throw.
    client.newCall(req).execute().use { r ->
        val code = r.code
        val raw = r.body?.string().orEmpty()
        // A body that is empty, not JSON, or not an object gives null instead of throwing, so it
        // falls through to Refused with the generic message.
        val parsed = runCatching { json.parseToJsonElement(raw).jsonObject }.getOrNull()
        when {
            // Checked before the success branch, so a 401 always throws and never becomes Refused.
            code == 401 -> throw ApiException("POST /api/box/action → 401 ${raw.take(300)}", 401)
            r.isSuccessful && parsed != null && parsed["ok"]?.jsonPrimitive?.booleanOrNull == true ->
                BoxActionResult.Done(
                    dryRun = parsed["dry_run"]?.jsonPrimitive?.booleanOrNull == true,
                    calls = (parsed["calls"] as? JsonArray).orEmpty().map { e ->
                        val o = e.jsonObject
                        "${o["method"]?.jsonPrimitive?.content} ${o["path"]?.jsonPrimitive?.content}"
                    },
                    rescuePassword = parsed["rescue_password"]?.jsonPrimitive?.takeUnless { it is JsonNull }?.content,
                )
            else -> BoxActionResult.Refused(
                reason = parsed?.get("error")?.jsonPrimitive?.takeUnless { it is JsonNull }?.content
                    ?: "The relay answered HTTP $code.",
                status = code,
            )
        }
    }
}
