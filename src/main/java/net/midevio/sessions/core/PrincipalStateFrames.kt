package net.midevio.sessions.core

import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.trySendBlocking
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.runInterruptible
import okhttp3.Request
import net.midevio.kit.core.httpLambda

/**
 * The principal's chat list, live: the `state` frames of `/api/principal/state/stream` (SSE),
 * decoded as [PrincipalStateFrame]s, each giving the whole list. Reconnects 2 s after an end or an
 * error, until the collector stops.
 */
@Suppress("UNCHECKED_CAST")
fun PrincipalApi.stateFrames(): Flow<List<PrincipalChat>> {
    val lines: Flow<Any?> = channelFlow {
        val client = http.newBuilder().readTimeout(0, TimeUnit.MILLISECONDS).build()
        while (isActive) {
            runCatching {
                val request = Request.Builder()
                    .url(baseUrl.trimEnd('/') + "/api/principal/state/stream")
                    .header("x-session-token", token())
                    .header("Accept", "text/event-stream")
                    .build()
                val call = client.newCall(request)
                try {
                    runInterruptible(Dispatchers.IO) {
                        call.execute().use { response ->
                            httpLambda()(response)
                            val source = response.body?.source() ?: return@use
                            while (true) {
                                val line = source.readUtf8Line() ?: break
                                if (line.startsWith("data:")) trySendBlocking(line.removePrefix("data:").trim())
                            }
                        }
                    }
                } finally {
                    call.cancel()
                }
            }.onFailure { if (it is kotlinx.coroutines.CancellationException) throw it }
            delay(2_000)
        }
    }
    // Kind 2 decodes each text frame, kind 3 passes on the sessions of "state" frames.
    return flow<Any?> {
        val out = this
        lines.collect(StateFrameCollector(StateFrameCollector(out, 3), 2))
    } as Flow<List<PrincipalChat>>
}
