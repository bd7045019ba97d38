package net.midevio.sessions.app.ui

import kotlinx.coroutines.delay

// Thaw on idle: while frozen, keep updates frozen for two minutes, then drop
// back to tracking.
internal suspend fun thawAfterDelay(freeze: SelectionFreeze) {
    // `frozen` is set false after two minutes even if something cleared it earlier.
    if (freeze.frozen) { delay(120_000); freeze.frozen = false }
}
