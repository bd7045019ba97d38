package net.midevio.sessions.core

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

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
