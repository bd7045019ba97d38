package net.midevio.sessions.core

import kotlinx.serialization.Serializable

/** Wraps the session's preferences for serialization. */
@Serializable
data class PrefsEnvelope(val prefs: SessionPrefs = SessionPrefs())
