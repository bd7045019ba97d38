package net.midevio.sessions.app

import kotlinx.coroutines.flow.FlowCollector
import net.midevio.sessions.app.voice.VoiceActions

/**
 * Each emission replaces the stored voice-launched session, then markNew() schedules its clear.
 */
internal fun SessionsViewModel.launchedCollector() = FlowCollector<String> {
    _newSession.value = it
    markNew(it)
}

/** Collects the sessions launched by voice; never returns. */
internal suspend fun SessionsViewModel.collectLaunched(): Nothing = VoiceActions.launched.collect(launchedCollector())
