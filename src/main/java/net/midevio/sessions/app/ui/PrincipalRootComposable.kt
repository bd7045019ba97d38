package net.midevio.sessions.app.ui

import androidx.compose.runtime.Composable
import net.midevio.sessions.app.AppHost

/**
 * The signed-in app: an open thread swaps the chat list for the conversation.
 */
@Composable
fun PrincipalRoot(
    host: AppHost,
    onBack: () -> Unit,
    active: Boolean = false,
) {
    // Both are built on every pass; a non-null main always takes priority over the list.
    val main = main(host, active)
    val chats = shell(host, onBack, active)

    if (main != null) {
        main()
    } else {
        chats()
    }
}
