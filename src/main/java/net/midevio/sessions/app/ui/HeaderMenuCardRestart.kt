package net.midevio.sessions.app.ui

import androidx.compose.runtime.Composable

// Re-invokes HeaderMenuCard with its captured arguments when its scope recomposes.
internal class HeaderMenuCardRestart(
    private val action0: (() -> Unit),
    private val action1: (() -> Unit),
    private val action2: (() -> Unit),
    private val action3: (() -> Unit),
    private val count0: Int,
    private val action4: (() -> Unit),
    private val count1: Int,
    private val action5: (() -> Unit),
    private val action6: (() -> Unit),
    private val action7: (() -> Unit),
    private val changedFlags: Int,
) {
    /**
     * Arguments are positional and must keep HeaderMenuCard's parameter order.
     */
    @Composable
    operator fun invoke() {
        HeaderMenuCard(
            action0,
            action1,
            action2,
            action3,
            count0,
            action4,
            count1,
            action5,
            action6,
            action7,
        )
    }
}
