/*
 * Posts a rescue grant request to the relay on the IO dispatcher and maps the reply to a
 * GrantResult: a 401 throws ApiException, a success whose ok is "true" gives Granted, and anything
 * else gives Refused.
 */
package net.midevio.sessions.core

import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

import net.midevio.kit.core.ApiException

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/** Asks the relay to grant a rescue session: the body of Ansi's rescueGrant. [tok], when not
 *  empty, is sent as `x-session-token`. */
suspend fun rescueGrantRequest(api: SessionsApi, body: String, tok: String): GrantResult {
    return withContext(Dispatchers.IO) {
        // Trailing slashes are trimmed from the base URL so the path joins it with exactly one
        // slash.
        val builder = Request.Builder().url(api.baseUrl.trimEnd('/') + "/api/rescue/grant")
            .post(body.toRequestBody("application/json".toMediaType()))
        if (tok.isNotEmpty()) builder.header("x-session-token", tok)
        val req = builder.build()
        // The relay may hold the grant for up to 60 s, so read with a longer timeout.
        val c = api.http.newBuilder()
            .readTimeout(75, TimeUnit.SECONDS).build()
        c.newCall(req).execute().use { resp ->
            val text = resp.body?.string() ?: ""
            // A body that is not a JSON object yields null instead of throwing, leaving the status
            // code to decide.
            val obj = runCatching { json.parseToJsonElement(text).jsonObject }.getOrNull()
            // Checked before success, so a 401 is always thrown and never returned as Refused.
            if (resp.code == 401) throw ApiException("POST /api/rescue/grant → 401 ${text.take(300)}", 401)
            if (resp.isSuccessful && obj?.get("ok")?.jsonPrimitive?.contentOrNull == "true") {
                GrantResult.Granted(
                    expiresAt = obj["expires_at"]?.jsonPrimitive?.longOrNull,
                    touched = obj["touch"]?.jsonPrimitive?.contentOrNull == "true",
                )
            } else {
                // The reason falls back from "error" to "reason" to a message picked by status
                // code.
                val why = obj?.get("error")?.jsonPrimitive?.contentOrNull
                    ?: obj?.get("reason")?.jsonPrimitive?.contentOrNull
                    ?: when (resp.code) {
                        404 -> "That server is no longer connected to the relay."
                        504 -> "The server did not answer the grant within 60 s."
                        else -> "The relay answered HTTP ${resp.code}."
                    }
                // For example, a 504 with no error text gives Refused with the 60 s message and
                // code 504.
                GrantResult.Refused(why, resp.code)
            }
        }
    }
}
