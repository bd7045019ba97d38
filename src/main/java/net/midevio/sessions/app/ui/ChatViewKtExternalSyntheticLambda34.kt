package net.midevio.sessions.app.ui

import androidx.compose.runtime.Composable
import net.midevio.sessions.app.SessionsViewModel

// Recomposition entries for small composables; `$r8$classId` selects which one is called.
@Suppress("UNCHECKED_CAST")
class `ChatViewKt$$ExternalSyntheticLambda34` {
    @JvmField val `$r8$classId`: Int
    @JvmField val `f$0`: Any?
    @JvmField val `f$1`: Boolean
    @JvmField val `f$2`: Function<*>

    constructor(
            first: Any?,
            z: Boolean,
            function: Function<*>,
            i: Int,
            classId: Int
    ) {
        this.`$r8$classId` = classId
        this.`f$0` = first
        this.`f$1` = z
        this.`f$2` = function
    }

    @Composable
    operator fun invoke() {
        // Each case casts `f$0` and `f$2` to its own types, so the class id must match what was
        // captured.
        when (this.`$r8$classId`) {
            0 -> {
                val s = this.`f$0` as String
                val function = this.`f$2` as () -> Unit
                ReactionChip(s, this.`f$1`, function)
            }
            1 -> {
                val s = this.`f$0` as String
                val function = this.`f$2` as () -> Unit
                SignScreen(s, this.`f$1`, function)
            }
            else -> {
                val model = this.`f$0` as SessionsViewModel
                val function = this.`f$2` as (String) -> Unit
                SessionList(model, this.`f$1`, function)
            }
        }
    }
}
