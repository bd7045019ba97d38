package net.midevio.sessions.app.ui

import androidx.compose.runtime.AnchoredGroupPath
import androidx.compose.runtime.ComposerImpl
import net.midevio.sessions.app.SessionsViewModel

class TerminalViewLambda7(
    val model: SessionsViewModel,
    val text: String,
    val title: String,
    val subtitle: Boolean,
    val isHasMarks: () -> Unit,
    val isQr: Boolean,
    val onLongClick: () -> Unit,
    val content: Function2<Any?, Any?, Any?>,
    val changed: Int,
) : Function2<Any?, Any?, Any?> {
    override fun invoke(composerArg: Any?, changedArg: Any?): Any {
        val composer = composerArg as ComposerImpl
        val updatedFlags = AnchoredGroupPath.updateChangedFlags(changed or 1)
        TerminalBody(
            model,
            text,
            title,
            subtitle,
            isHasMarks,
            isQr,
            onLongClick,
            content,
            composer,
            updatedFlags,
        )
        return Unit
    }
}
