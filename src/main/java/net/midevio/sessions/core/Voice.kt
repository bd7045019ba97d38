package net.midevio.sessions.core

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

import net.midevio.kit.core.ApiException

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/** PUT bytes to a presigned upload URL; no auth header is added. */
suspend fun SessionsApi.putToR2(uploadUrl: String, payload: ByteArray) {
    // execute() blocks, so the call runs on the IO dispatcher.
    withContext(Dispatchers.IO) {
        val req = Request.Builder().url(uploadUrl)
            .put(payload.toRequestBody("application/octet-stream".toMediaType()))
            .build()
        // use closes the response; a non-2xx status throws ApiException carrying that code.
        http.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) throw ApiException("R2 PUT failed: ${resp.code}", resp.code)
        }
    }
}

/** A presigned upload for a voice launch's sealed audio ([rid] names it). */
suspend fun SessionsApi.voicePresign(rid: String): VoicePresign = Ansi.presignDictation(this, "launch", rid)

/** PUTs [payload] to the upload target that [presign] names. */
suspend fun SessionsApi.uploadPresigned(presign: VoicePresign, payload: ByteArray) = putToR2(presign.uploadUrl, payload)

/**
 * Transcribes [audio] (of type [mime]) once, within [timeoutMs]. Throws [NothingHeardException]
 * when the server hears nothing.
 */
suspend fun SessionsApi.transcribe(audio: ByteArray, mime: String, timeoutMs: Long): String =
    withTimeout(timeoutMs) {
        withContext(Dispatchers.IO) { TranscribeOnceSuspendLambda(token(), mime, this@transcribe, audio)(this) }
    }

/** Deletes the uploaded copy of a recording (the object [key] that its presign named). */
suspend fun SessionsApi.deleteVoiceRecording(key: String) {
    request("DELETE", "/api/voice-presign", null, mapOf("key" to key))
}

/**
 * Starts a new session on [model] (`POST /api/spawn`; [rid] makes a retry the same request) and
 * returns it; [onProgress] hears each step. Gives up after [timeoutMs].
 */
suspend fun SessionsApi.spawn(model: String, rid: String, timeoutMs: Long, onProgress: (String) -> Unit): SpawnResult =
    withTimeout(timeoutMs) {
        onProgress("spawning")
        val body = kotlinx.serialization.json.buildJsonObject {
            put("model", kotlinx.serialization.json.JsonPrimitive(model))
            put("rid", kotlinx.serialization.json.JsonPrimitive(rid))
        }
        json.decodeFromString(SpawnResult.serializer(), request("POST", "/api/spawn", body)).also { onProgress("spawned") }
    }
