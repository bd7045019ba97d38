package net.midevio.sessions.app

import kotlinx.coroutines.flow.FlowCollector
import net.midevio.sessions.app.voice.VoiceActions

/**
 * Each emission replaces the stored voice-launched session, then refresh() runs.
 */
internal fun SessionsViewModel.launchedCollector() = FlowCollector<VoiceActions.Session> {
    _launched.value = it
    refresh()
}

/** Collects the sessions launched by voice; never returns. */
internal suspend fun SessionsViewModel.collectLaunched(): Nothing = VoiceActions.launched.collect(launchedCollector())
