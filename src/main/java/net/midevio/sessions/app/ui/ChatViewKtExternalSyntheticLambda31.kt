/*
 * Keeps a string, a packed color, a dp value, a flag and an int, and draws ChatMarkdown with them
 * when invoked.
 */
package net.midevio.sessions.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp

// Recomposition entry for ChatMarkdown with the captured arguments.
class `ChatViewKt$$ExternalSyntheticLambda31` {
    @JvmField val `f$0`: String
    @JvmField val `f$1`: Long
    @JvmField val `f$2`: Float
    @JvmField val `f$3`: Boolean
    @JvmField val `f$4`: Int

    constructor(
            str: String,
            j: Long,
            f: Float,
            z: Boolean,
            i: Int
    ) {
        this.`f$0` = str
        this.`f$1` = j
        this.`f$2` = f
        this.`f$3` = z
        this.`f$4` = i
    }

    @Composable
    operator fun invoke() {
        // The color is rebuilt from its raw bits through an unsigned conversion, and the float is
        // wrapped as Dp.
        ChatMarkdown(
                this.`f$0`, Color(this.`f$1`.toULong()), Dp(this.`f$2`), this.`f$3`)
    }
}
