package net.midevio.sessions.app.ui

import net.midevio.sessions.app.voice.PrincipalVoice

/** Hand every finished voice turn to the chat body's outcome handler. */
internal suspend fun ChatThreadScreen.collectVoiceOutcomes() {
    // The handler is rebuilt for each turn, so it sees the current problem and waiting values.
    PrincipalVoice.outcomes.collect { turn -> chatBodyOutcomeHandler(chat, onProblem, problem, waiting)(turn) }
}
