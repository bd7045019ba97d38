package net.midevio.sessions.core

import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.launch
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.runInterruptible

import okhttp3.Call
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request
import okhttp3.Response
import kotlinx.coroutines.channels.trySendBlocking
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow

// A Server-Sent Events read loop with no terminal state of its own: it
// reconnects after every end of stream or error and stops only when the
// surrounding scope is cancelled.
private suspend fun CoroutineScope.principalChatMessagesProducer(
    api: PrincipalApi,
    session: String,
    since: () -> Long?,
    // Runs the blocking read of the opened call. It runs on the IO dispatcher
    // inside runInterruptible; cancelling the scope also cancels the call, since
    // an interrupt alone does not wake a thread parked in a socket read.
    onStatus: (Call) -> Unit,
) {
    // No read timeout (0 = unbounded): the stream is long-lived and may stay
    // idle for long stretches, which should not force a reconnect.
    val client = api.http.newBuilder()
        .readTimeout(0, TimeUnit.MILLISECONDS)
        .build()
    while (isActive) {
        try {
            val token = api.token()
            val url = (api.baseUrl.trimEnd('/') + "/api/principal/chat/stream").toHttpUrl().newBuilder()
                .addQueryParameter("session", session)
            // Read on every attempt, so a reconnect resumes from the latest value.
            since()?.let { url.addQueryParameter("since", it.toString()) }
            val request = Request.Builder()
                .url(url.build())
                .header("x-session-token", token)
                .header("Accept", "text/event-stream")
                .build()
            val call = client.newCall(request)
            val watcher = launch(start = CoroutineStart.UNDISPATCHED) {
                try { awaitCancellation() } finally { call.cancel() }
            }
            try {
                runInterruptible(Dispatchers.IO) { onStatus(call) }
            } finally {
                watcher.cancel()
                // Cancelled in finally so the connection is closed whether the read returns,
                // throws or is interrupted, before any retry.
                call.cancel()
            }
            // End of stream: reconnect after the same backoff as an error.
        } catch (e: CancellationException) {
            // Rethrown first so the generic Exception catch below cannot swallow cancellation and
            // keep the loop alive.
            throw e
        } catch (e: Exception) {
            // Transport or auth error: drop this connection and retry after
            // the backoff below.
        }
        // Fixed 2 s wait after both a clean end and an error, with no growth across failures;
        // delay is cancellable, so the loop can also end here.
        delay(2_000)
    }
}

/**
 * The chat stream of one principal [session] as its `data:` payloads, one per event, for as long
 * as the collector runs. [log] gives the `since` of each (re)connect; [headers] checks each
 * opened response before its lines are read.
 */
fun PrincipalApi.principalChatMessages(
    session: String,
    log: () -> Long?,
    headers: (Response) -> Unit,
): Flow<String> = channelFlow {
    principalChatMessagesProducer(this@principalChatMessages, session, log) { call ->
        call.execute().use { response ->
            headers(response)
            val source = response.body?.source() ?: return@use
            while (true) {
                val line = source.readUtf8Line() ?: break
                if (line.startsWith("data:")) trySendBlocking(line.removePrefix("data:").trim())
            }
        }
    }
}
