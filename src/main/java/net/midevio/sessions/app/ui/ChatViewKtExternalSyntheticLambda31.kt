package net.midevio.sessions.app.ui

import androidx.compose.runtime.AnchoredGroupPath
import androidx.compose.runtime.ComposerImpl

// Recomposition entry for ChatMarkdown with the captured arguments.
class `ChatViewKt$$ExternalSyntheticLambda31` : (Any?, Any?) -> Any? {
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

    override fun invoke(p0: Any?, p1: Any?): Any? {
        val impl = p0 as ComposerImpl
        // Bit 0 is set on the captured mask, so this call recomposes instead of skipping on the
        // stored flags.
        val updateChangedFlags = AnchoredGroupPath.updateChangedFlags(this.`f$4` or 1)
        ChatViewKt.ChatMarkdown_BazWgJc(
                this.`f$0`, this.`f$1`, this.`f$2`, this.`f$3`, impl, updateChangedFlags)
        return Unit
    }
}
