package net.midevio.kit.core

import okhttp3.Response

/** A response check for streams: anything but a 2xx throws [ApiException] with its status. */
fun httpLambda(): (Response) -> Unit = { response ->
    if (!response.isSuccessful) throw ApiException("stream \u2192 ${response.code}", response.code)
}
