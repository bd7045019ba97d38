/*
 * Posts recorded audio with the session token to the transcribe endpoint and returns the text
 * field of the JSON reply. execute() blocks the calling coroutine, while a watcher in the given
 * scope cancels the call if that scope is cancelled meanwhile. An empty result becomes
 * NothingHeardException, and other failures become ApiException with the status code.
 */
package net.midevio.sessions.core

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

import net.midevio.kit.core.ApiException

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

class TranscribeOnceSuspendLambda(
    private val tok: String,
    private val mime: String,
    private val api: SessionsApi,
    private val audio: ByteArray,
) : suspend (CoroutineScope) -> String {

    override suspend fun invoke(scope: CoroutineScope): String {
        val request = Request.Builder()
            .url("${api.baseUrl}/api/transcribe")
            .header("x-session-token", tok)
            .post(audio.toRequestBody(mime.toMediaType()))
            .build()
        val call = api.http.newCall(request)
        // execute() blocks and does not see the caller's timeout; cancelling the scope cancels the call
        // (the watcher's own cancel, once execute returns, leaves the answer to be read).
        val watcher = scope.launch(start = CoroutineStart.UNDISPATCHED) {
            try { awaitCancellation() } finally { if (!scope.isActive) call.cancel() }
        }
        // The finally stops the watcher whether execute returns or throws, so the watcher never
        // stays suspended in the caller's scope.
        val response = try { call.execute() } finally { watcher.cancel() }
        val code = response.code
        response.use {
            val jsonRaw = response.body?.string() ?: ""
            // A body that is not a JSON object is treated as having no fields
            val obj = runCatching { json.parseToJsonElement(jsonRaw) as JsonObject }.getOrNull()
            val transcript = (obj?.get("text") as? JsonPrimitive)?.content
            val error = (obj?.get("error") as? JsonPrimitive)?.content
            // && binds tighter than ||, so a 2xx reply with missing or blank text, or a 422 with
            // error "empty transcript", lands here.
            if (response.isSuccessful && transcript.isNullOrBlank() || code == 422 && error == "empty transcript") {
                throw NothingHeardException("Nothing heard, try again")
            }
            // This branch catches non-2xx codes other than that 422 case. For example, a 500 with
            // error "busy" gives "transcription failed (500: busy)".
            if (!response.isSuccessful || transcript.isNullOrBlank()) {
                val detail = error?.let { ": $it" } ?: ""
                throw ApiException("transcription failed ($code$detail)", code)
            }
            return transcript
        }
    }
}
