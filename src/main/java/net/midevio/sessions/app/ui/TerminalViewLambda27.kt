package net.midevio.sessions.app.ui

import androidx.compose.runtime.AnchoredGroupPath
import androidx.compose.runtime.ComposerImpl
import net.midevio.sessions.core.TermLine

class TerminalViewLambda27(
    val chat: TermLine,
    changed: Int,
    val variant: Int,
) : Function2<Any?, Any?, Any?> {
    override fun invoke(composerArg: Any?, changedArg: Any?): Any {
        val kind = variant
        val composer = composerArg as ComposerImpl
        when (kind) {
            0 -> {
                val updatedFlags = AnchoredGroupPath.updateChangedFlags(1)
                TermLineView(chat, composer, updatedFlags)
            }
            else -> {
                val updatedFlags = AnchoredGroupPath.updateChangedFlags(1)
                TermLineView(chat, composer, updatedFlags)
            }
        }
        return Unit
    }
}
