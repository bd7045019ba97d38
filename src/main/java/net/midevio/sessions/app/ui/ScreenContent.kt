package net.midevio.sessions.app.ui

import androidx.compose.runtime.Composable
import net.midevio.sessions.app.SessionsViewModel

/**
 * Shows [RecordingsScreen] for kind 0 and [AccountManagerScreen] for any
 * other kind.
 */
class ScreenContent(
    private val model: SessionsViewModel,
    private val onBack: () -> Unit,
    private val kind: Int,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Only 0 picks the recordings screen; every other value, negatives included, goes to the
        // account manager.
        when (kind) {
            0 -> RecordingsScreen(model, onBack)
            else -> AccountManagerScreen(model, onBack)
        }
    }
}
