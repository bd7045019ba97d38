/*
 * Two-step click callback over a shared flag; dismiss runs in the given scope with a null
 * argument.
 */
package net.midevio.sessions.app.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import net.midevio.sessions.app.SessionsViewModel

// First call arms the toggle, the second one dismisses.
class ToggleDismissAction(
    private val model: SessionsViewModel,
    private val scope: CoroutineScope,
    private val state: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
// Clearing the flag before dismissing means a third call arms again rather than dismissing a
// second time.
if (state.value) { state.value = false; scope.dismiss(model, null) } else state.value = true
    }
}
