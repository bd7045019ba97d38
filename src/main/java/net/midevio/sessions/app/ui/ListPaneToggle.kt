/*
 * On invoke, passes !wide to a Boolean callback or writes wide into SessionsViewModel.wideLayout,
 * as kind selects.
 */
package net.midevio.sessions.app.ui

import net.midevio.sessions.app.SessionsViewModel

internal class ListPaneToggle(
    private val target: Any,
    private val wide: Boolean,
    private val kind: Int,
) : Function0<Unit> {
    override fun invoke() {
        when (kind) {
            // kind 0 requires a (Boolean) -> Unit target.
            0 -> (target as Function1<Boolean, Unit>).invoke(!wide)
            else -> (target as SessionsViewModel).wideLayout = wide
        }
    }
}
