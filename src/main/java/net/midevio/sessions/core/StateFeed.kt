package net.midevio.sessions.core

import kotlinx.coroutines.flow.Flow
import net.midevio.kit.core.BackoffPolicy
import net.midevio.kit.core.ReconnectingSocket

/**
 * The live session state: a state token, then the state WebSocket's text frames decoded as
 * [StateFrame]s, reconnecting with [BackoffPolicy.STATE] while collected. [onConnected] hears
 * true when a socket opens and false when it closes.
 */
@Suppress("UNCHECKED_CAST")
fun SessionsApi.stateFrames(onConnected: (Boolean) -> Unit = {}): Flow<StateFrame> {
    val socket = ReconnectingSocket(http, { stateWsUrl(this) }, BackoffPolicy.STATE)
    val frames = socket.frames({ onConnected(true) }, {}, { onConnected(false) })
    return StateFrameFlow(0, frames, this) as Flow<StateFrame>
}

/** Each screen of [screens], rendered by [renderer] (the rescue terminal's grid). */
@Suppress("UNCHECKED_CAST")
fun stateFrames(screens: Flow<String>, renderer: TerminalRenderer): Flow<ArrayList<TermLine>> =
    StateFrameFlow(6, screens, renderer) as Flow<ArrayList<TermLine>>
