package net.midevio.sessions.app.ui

import androidx.compose.runtime.AnchoredGroupPath
import androidx.compose.runtime.ComposerImpl

/** Recomposes ShortcutsModal (classId 0) or EmptyHostRow with the captured flag. */
class ListPaneLambda39(
    changed: Int,
    val classId: Int,
    val flag: Boolean,
) : Function2<Any?, Any?, Any> {
    /**
     * p2 is ignored. The callee receives a fresh mask built from 1 instead of the incoming one.
     */
    override fun invoke(p1: Any?, p2: Any?): Any {
        val composer = p1 as ComposerImpl
        p2 as Int
        when (classId) {
            0 -> {
                // updateChangedFlags(1) sets the low bit, which the callee's shouldExecute check
                // reads, so the recomposition does not skip.
                val updateChangedFlags = AnchoredGroupPath.updateChangedFlags(1)
                ShortcutsModal(flag, composer, updateChangedFlags)
            }
            else -> {
                val updateChangedFlags = AnchoredGroupPath.updateChangedFlags(1)
                EmptyHostRow(flag, composer, updateChangedFlags)
            }
        }
        return Unit
    }
}
