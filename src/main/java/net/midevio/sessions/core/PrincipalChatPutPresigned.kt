package net.midevio.sessions.core

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import net.midevio.kit.core.ApiException

// One presigned PUT. The URL points at the object store, not the session
// origin, so it carries no `x-session-token`.
internal suspend fun PrincipalApi.putPresigned(url: String, bytes: ByteArray, mime: String) {
    // execute() blocks, so it runs on the IO dispatcher.
    withContext(Dispatchers.IO) {
        val request = Request.Builder()
            .url(url)
            .put(bytes.toRequestBody(mime.toMediaType()))
            .build()
        // `use` closes the response on every path, including the throw, so the connection is
        // released.
        http.newCall(request).execute().use {
            if (!it.isSuccessful) throw ApiException("upload failed (${it.code})", it.code)
        }
    }
}
