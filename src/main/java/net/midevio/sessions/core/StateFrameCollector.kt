package net.midevio.sessions.core

import kotlinx.coroutines.flow.FlowCollector
import net.midevio.kit.core.AuthedHttp
import net.midevio.kit.ui.AuthState

/**
 * Downstream collector shared by several flow operators, selected by [kind]:
 * 0 decodes [StateFrame] text frames, 1 passes only [AuthState.SignedIn],
 * 2 decodes [PrincipalStateFrame] text frames, anything else forwards the
 * sessions of `state` frames. Frames that fail to decode are dropped.
 */
internal class StateFrameCollector(
    private val downstream: FlowCollector<Any?>,
    private val kind: Int,
) : FlowCollector<Any?> {
    /**
     * The http argument is not used and only the kind is kept.
     */
    constructor(downstream: FlowCollector<Any?>, http: AuthedHttp, kind: Int) : this(downstream, kind)

    override suspend fun emit(value: Any?) {
        when (kind) {
            0 -> {
                // A non-String value throws ClassCastException. Only decode failures are dropped
                // silently.
                val text = value as String
                val frame = runCatching { json.decodeFromString(StateFrame.serializer(), text) }.getOrNull()
                if (frame != null) downstream.emit(frame)
            }
            1 -> if (value is AuthState.SignedIn) downstream.emit(value)
            2 -> {
                val text = value as String
                val frame = runCatching { json.decodeFromString(PrincipalStateFrame.serializer(), text) }.getOrNull()
                if (frame != null) downstream.emit(frame)
            }
            else -> {
                // This branch expects frames already decoded by kind 2 and throws on anything
                // else.
                val frame = value as PrincipalStateFrame
                // Non-"state" frames, and "state" frames whose sessions are null, emit nothing.
                val sessions = if (frame.type == "state") frame.sessions else null
                if (sessions != null) downstream.emit(sessions)
            }
        }
    }
}
