package net.midevio.sessions.core

import kotlinx.serialization.Serializable

/**
 * Serializable snapshot of the session list preferences.
 *
 * heal-* and intel-* sessions are hidden by default; every other group is shown.
 */
@Serializable
data class SessionPrefs(
    val showHealSessions:   Boolean = false,
    val showIntelSessions:  Boolean = false,
    val showPasnSessions:   Boolean = true,
    val showInboxSessions:  Boolean = true,
    val showParkedSessions: Boolean = true,
    val showOtherSessions:  Boolean = true,
    val sortOrder: String = "numeric"
)
