package net.midevio.sessions.app.ui

import androidx.compose.runtime.AnchoredGroupPath
import androidx.compose.runtime.ComposerImpl
import net.midevio.sessions.app.SessionsViewModel

class TerminalViewLambda0(
    val model: SessionsViewModel,
    val text: String,
    val isDownloadable: Boolean,
    val onClick: () -> Unit,
    val isQr: Boolean,
    val onLongClick: () -> Unit,
    val content: Function2<Any?, Any?, Any?>,
    val changed: Int,
    val mask: Int,
) : Function2<Any?, Any?, Any?> {
    override fun invoke(composerArg: Any?, changedArg: Any?): Any {
        // 459: Variant 0 draws the scrollback from two state holders, and variant 1 draws a
        // StateIcon. The same fields are cast differently in each case.
        val composer = composerArg as ComposerImpl
        val updatedFlags = AnchoredGroupPath.updateChangedFlags(changed or 1)
        TerminalView(
            model,
            text,
            isDownloadable,
            onClick,
            isQr,
            onLongClick,
            content,
            composer,
            updatedFlags,
            mask,
        )
        return Unit
    }
}
