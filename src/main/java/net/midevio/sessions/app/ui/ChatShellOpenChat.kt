/*
 * Builds a handler that marks the given chat as opened by its name.
 */
package net.midevio.sessions.app.ui

import androidx.compose.runtime.MutableState
import net.midevio.sessions.core.PrincipalChat

internal fun ChatShellOpenChat(
    chat: PrincipalChat,
    opened: MutableState<String?>,
): () -> Unit = {
    opened.value = chat.name
}
