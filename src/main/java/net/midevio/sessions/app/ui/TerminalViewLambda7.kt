/*
 * Captures the model, text, title, flag, callbacks and optional content of a TerminalBody call,
 * and replays it with exactly those values each time invoke runs in a composition.
 */
package net.midevio.sessions.app.ui

import androidx.compose.runtime.Composable
import net.midevio.sessions.app.SessionsViewModel

class TerminalViewLambda7(
    val model: SessionsViewModel,
    val text: String,
    val title: String,
    val subtitle: Boolean,
    val isHasMarks: () -> Unit,
    val isQr: Boolean,
    val onLongClick: () -> Unit,
    val content: (@Composable () -> Unit)?,
    val changed: Int,
) {
    @Composable
    operator fun invoke() {
        TerminalBody(
            model,
            text,
            title,
            subtitle,
            isHasMarks,
            isQr,
            onLongClick,
            content,
        )
    }
}
