package net.midevio.sessions.app.ui

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags

class PaneLabelComposable private constructor(
    private val index: Int,
    private val flag: Boolean,
    private val classId: Int
) : Function2<Composer, Int, Unit> {

    /**
     * The changedFlags argument is dropped; flags are always rebuilt from 1.
     */
    constructor(index: Int, changedFlags: Int, flag: Boolean) : this(index, flag, 0)

    constructor(index: Int, flag: Boolean) : this(index, flag, 1)

    override fun invoke(composer: Composer, changed: Int) {
        when (classId) {
            0 -> {
                val c = updateChangedFlags(1)
                PaneNumber(index, c, composer, flag)
            }
            else -> {
                // index carries the flags passed to NewBadge, with bit 0 set.
                val c = updateChangedFlags(index or 1)
                NewBadge(flag, composer, c)
            }
        }
    }
}
