/*
 * Holds MenuButton's arguments and, when called with a Composer, composes MenuButton again with
 * them.
 */
package net.midevio.sessions.app.ui

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags

internal class MenuButtonRestart(
    private val enabled: Boolean,
    private val width: Int,
    private val height: Int,
    private val onClick: (() -> Unit),
    private val count: Int,
) : Function2<Composer, Int, Unit> {
    override fun invoke(
        composer: Composer,
        changed: Int,
    ) {
        // count with bit 0 forced on (for example, 4 becomes 5) is passed through
        // updateChangedFlags as MenuButton's flags.
        MenuButton(enabled, width, height, onClick, composer, updateChangedFlags(count or 1))
    }
}
