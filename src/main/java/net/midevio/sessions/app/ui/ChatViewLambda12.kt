/*
 * Wraps a call to OverlayHeader as a (ComposerImpl, Int) function, with classId picking the call
 * path. The four-argument constructor sets classId 1, which asks the composer whether to run and
 * either draws the header or skips its group. The five-argument constructor sets classId 0, which
 * always draws it with updateChangedFlags(1).
 */
package net.midevio.sessions.app.ui

import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.updateChangedFlags
import net.midevio.sessions.app.SessionsViewModel

class ChatViewLambda12 private constructor(
    val classId: Int,
    val model: SessionsViewModel,
    val title: String,
    val subtitle: String,
    val onClose: () -> Unit,
) : (ComposerImpl, Int) -> Unit {

    constructor(model: SessionsViewModel, title: String, subtitle: String, onClose: () -> Unit) :
        this(1, model, title, subtitle, onClose)

    // The trailing Int only selects the recompose variant of the header.
    constructor(
        model: SessionsViewModel,
        title: String,
        subtitle: String,
        onClose: () -> Unit,
        @Suppress("UNUSED_PARAMETER") variant: Int,
    ) : this(0, model, title, subtitle, onClose)

    override fun invoke(p1: ComposerImpl, p2: Int) {
        when (classId) {
            0 -> OverlayHeader(model, title, subtitle, onClose, p1, updateChangedFlags(1))
            else -> {
                // (p2 and 3) != 2 is false only when the low two bits are exactly 2, so p2 = 6
                // gives false and p2 = 7 gives true.
                if (p1.shouldExecute(p2 and 1, (p2 and 3) != 2)) {
                    OverlayHeader(model, title, subtitle, onClose, p1, 0)
                } else {
                    p1.skipToGroupEnd()
                }
            }
        }
    }
}
