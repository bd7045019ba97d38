/*
 * Provides the composable content for a refresh icon button. The captured scope, enabled flag,
 * host and six states are only handed on to a PrincipalUiKtLambda11 click handler with selector 1,
 * which launches PrincipalHomeScreenRefreshJob in that scope when the icon is tapped.
 */
package net.midevio.sessions.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import net.midevio.kit.ui.Seq1
import net.midevio.sessions.app.AppHost

internal class PrincipalUiKtLambda10(
    private val scope: CoroutineScope,
    private val enabled: Boolean,
    private val host: AppHost,
    private val state: MutableState<Any?>,
    private val state1: MutableState<Any?>,
    private val state2: MutableState<Any?>,
    private val state3: MutableState<Any?>,
    private val state4: MutableState<Any?>,
    private val state5: MutableState<Any?>,
) : Function2<Composer, Int, Unit> {

    /**
     * Clickable sits between size(32.dp) and padding(6.dp), so the whole 32 dp box takes taps
     * while the icon is drawn in the inner 20 dp.
     */
    private val content: @Composable () -> Unit = {
        val onRefresh = remember(scope, enabled, host) {
            // Remembered on scope, enabled and host only, so the handler is rebuilt just when one
            // of those changes; the six states are not keys.
            PrincipalUiKtLambda11(scope, enabled, host, state, state1, state2, state3, state4, state5, 1)
        }
        Icon(
            Ic.Refresh,
            "Refresh",
            Modifier.size(32.dp).clickable(onClick = onRefresh).padding(6.dp).testTag("principal-refresh"),
            tint = Seq1.Display.copy(alpha = 0.5f),
        )
    }

    // Runs the composable body with the caller's composer.
    @Suppress("UNCHECKED_CAST")
    override fun invoke(composer: Composer, changed: Int) {
        (content as (Composer, Int) -> Unit).invoke(composer, changed)
    }
}
