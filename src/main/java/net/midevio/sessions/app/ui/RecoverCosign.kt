package net.midevio.sessions.app.ui

import net.midevio.sessions.core.SessionsApi
import net.midevio.sessions.core.cosignPending

/**
 * True when the server reports a pending co-sign; false if the check fails.
 */
internal suspend fun cosignPendingCheck(api: SessionsApi): Boolean {
    return try {
        // A null reply from cosignPending means nothing is pending.
        api.cosignPending() != null
    } catch (e: Throwable) {
        // Any failure counts as nothing pending.
        false
    }
}
