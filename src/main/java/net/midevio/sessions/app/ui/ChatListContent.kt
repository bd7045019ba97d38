/*
 * Adds one text row per chat to a lazy list, keyed by chat name. Tapping a row clears the shared
 * shell error and stores that chat's name in opened. A row is highlighted only when its name
 * matches opened and the layout is not stacked.
 */
package net.midevio.sessions.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import net.midevio.sessions.core.PrincipalChat

/** The chat list body: each row is a tinted line that opens the chat; unread chats stand out. */
internal fun LazyListScope.ChatListContent(
    chats: List<PrincipalChat>,
    opened: MutableState<String?>,
    stacked: Boolean,
    shellError: MutableState<String?>,
) {
    // Keys come from chat names, so names must be unique within the list, as lazy list keys must
    // be.
    items(
        count = chats.size,
        key = { index -> chats[index].name },
    ) { index ->
        val chat = chats[index]
        val scheme = MaterialTheme.colorScheme
        // In stacked layout nothing is highlighted; with opened set to "a" and stacked true, row
        // "a" keeps the plain surface.
        val picked_ = !stacked && chat.name == opened.value
        // Unread chats get ShellIndicator as their text colour, but the highlight colour overrides
        // it.
        val base = if (chat.unread) ShellIndicator else scheme.onSurface
        Text(
            chat.title,
            modifier = Modifier
                .fillMaxWidth()
                .background(if (picked_) scheme.secondaryContainer else scheme.surface)
                .clickable {
                    // Clearing the error first stops an old failure message from staying on screen
                    // over the chat that opens.
                    shellError.value = null
                    opened.value = chat.name
                }
                .padding(horizontal = Gutter, vertical = Space.md)
                .semantics { contentDescription = "${if (chat.unread) "New: " else ""}${chat.title}" },
            color = if (picked_) scheme.onSecondaryContainer else base,
            style = if (chat.unread) MaterialTheme.typography.titleMedium else MaterialTheme.typography.bodyLarge,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
