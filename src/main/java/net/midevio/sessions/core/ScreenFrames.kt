package net.midevio.sessions.core

import kotlinx.coroutines.flow.Flow

/** Runs [action] on each terminal screen before passing it on ([StateFrameFlow]'s onEach). */
@Suppress("UNCHECKED_CAST")
fun Flow<String>.stateFrames(action: suspend (String) -> Unit): Flow<String> =
    StateFrameFlow(this as Flow<Any?>, action as suspend (Any?) -> Unit) as Flow<String>
