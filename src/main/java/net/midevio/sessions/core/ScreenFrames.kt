package net.midevio.sessions.core

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.onEach

/** Runs [action] on each screen as it passes on to the renderer. */
fun Flow<String>.stateFrames(action: suspend (String) -> Unit): Flow<String> = onEach(action)
