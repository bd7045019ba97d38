/*
 * Uploads a byte array with HTTP PUT to the given URL using SessionsApi's client, blocking the
 * invoking coroutine and ignoring the scope argument. Any non-2xx status becomes ApiException
 * carrying that code.
 */
package net.midevio.sessions.core

import kotlinx.coroutines.CoroutineScope

import net.midevio.kit.core.ApiException

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

class UploadFileSuspendLambda(
    private val put: String,
    private val mime: String,
    private val api: SessionsApi,
    private val bytes: ByteArray,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        val http = api.http
        val request = Request.Builder()
            .url(put)
            .put(bytes.toRequestBody(mime.toMediaType()))
            .build()
        val response = http.newCall(request).execute()
        // use closes the response on success and also when the exception is thrown.
        response.use {
            if (!response.isSuccessful) {
                val code = response.code
                throw ApiException("upload failed ($code)", code)
            }
        }
    }
}
