package net.midevio.kit.core

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * Opens a WebSocket to [url] and suspends until it closes, handing it to [onOpen] and every text
 * frame to [onText]. Returns the close code; a failed connection throws. Cancelling closes it.
 */
suspend fun runSocket(
    client: OkHttpClient,
    url: String,
    onOpen: (WebSocket) -> Unit,
    onText: (String) -> Unit,
): Int = suspendCancellableCoroutine { cont ->
    val ws = client.newWebSocket(Request.Builder().url(url).build(), object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) = onOpen(webSocket)

        override fun onMessage(webSocket: WebSocket, text: String) = onText(text)

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(code, null)
            if (cont.isActive) cont.resume(code)
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            if (cont.isActive) cont.resume(code)
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            if (cont.isActive) cont.resumeWithException(t)
        }
    })
    cont.invokeOnCancellation { ws.cancel() }
}
