/*
 * Captures the model, text, flags, click handlers and optional content of a TerminalView call, and
 * replays that call with the same values whenever invoke runs.
 */
package net.midevio.sessions.app.ui

import androidx.compose.runtime.Composable
import net.midevio.sessions.app.SessionsViewModel

class TerminalViewLambda0(
    val model: SessionsViewModel,
    val text: String,
    val isDownloadable: Boolean,
    val onClick: () -> Unit,
    val isQr: Boolean,
    val onLongClick: () -> Unit,
    val content: (@Composable () -> Unit)?,
    val changed: Int,
    val mask: Int,
) {
    @Composable
    operator fun invoke() {
        TerminalView(
            model,
            text,
            isDownloadable,
            onClick,
            isQr,
            onLongClick,
            content,
        )
    }
}
