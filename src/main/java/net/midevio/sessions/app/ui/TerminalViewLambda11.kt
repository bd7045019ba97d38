package net.midevio.sessions.app.ui

import androidx.compose.runtime.AnchoredGroupPath
import androidx.compose.runtime.ComposerImpl
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp

class TerminalViewLambda11(
    val state: List<*>,
    val cell: Modifier,
    val fontSize: () -> Unit,
    val row: Float,
    value: Int,
    val page: Int,
) : Function2<Any?, Any?, Any?> {
    override fun invoke(composerArg: Any?, changedArg: Any?): Any {
        val composer = composerArg as ComposerImpl
        val updatedFlags = AnchoredGroupPath.updateChangedFlags(1 or 48)
        TerminalScrollback(state, cell, fontSize, Dp(row), composer, updatedFlags, page)
        return Unit
    }
}
