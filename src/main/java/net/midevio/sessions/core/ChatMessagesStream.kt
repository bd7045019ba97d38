package net.midevio.sessions.core

import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.trySendBlocking
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.runInterruptible
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Resilient reader for the session-chat-stream SSE. After every ended or failed attempt it waits a
 * flat 2s and reconnects, for as long as the collector is active. `since` is a provider that is
 * re-evaluated on every attempt, so a reconnect resumes from the newest id already delivered.
 */
internal fun SessionsApi.chatMessages(
    session: String,
    generation: Long?,
    since: () -> Long?,
    onStatus: (String) -> Unit,
): Flow<String> = channelFlow {
    // No read timeout: the event stream stays open indefinitely.
    val client = this@chatMessages.http as OkHttpClient
    // newBuilder keeps the shared client's connection pool and interceptors and changes only the
    // read timeout, so the base client keeps its own timeouts.
    val http = client.newBuilder()
        .readTimeout(0, TimeUnit.MILLISECONDS)
        .build()
    while (isActive) {
        try {
            val token = token()
            val url = (baseUrl + "/api/session-chat-stream").toHttpUrl().newBuilder()
                .addQueryParameter("session", session)
            generation?.let { url.addQueryParameter("generation", it.toString()) }
            since()?.let { url.addQueryParameter("since", it.toString()) }
            val built = Request.Builder()
                .url(url.build())
                .header("x-session-token", token)
                .header("Accept", "text/event-stream")
                .build()
            val call = http.newCall(built)
            try {
                // runInterruptible lets cancelling the collector interrupt the blocking read
                // instead of waiting for the next line.
                runInterruptible(Dispatchers.IO) {
                    call.execute().use { resp ->
                        onStatus("ANSI · live · ${resp.code}")
                        val source = resp.body?.source() ?: return@use
                        // Forward the payload of every non-empty `data:` line as it arrives.
                        while (true) {
                            val line = source.readUtf8Line() ?: break
                            if (line.startsWith("data: ")) {
                                // For example, "data: hello" gives "hello". A line like
                                // "data:hello" with no space is ignored.
                                val data = line.substring(6)
                                // trySendBlocking holds this IO thread while the channel is full,
                                // so a slow collector slows the socket reads and no payload is
                                // dropped.
                                if (data.isNotEmpty()) trySendBlocking(data)
                            }
                        }
                    }
                }
            } finally {
                // Closes the socket whether the read finished, threw or was interrupted, so no
                // connection outlives its attempt.
                call.cancel()
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the loop ends instead of treating it as a dropped
            // stream.
            throw e
        } catch (e: Exception) {
            // a dropped stream is retried after the delay below
        }
        // The wait also follows a stream the server closed cleanly, so reconnects are never closer
        // than 2s apart.
        delay(2_000)
    }
}
