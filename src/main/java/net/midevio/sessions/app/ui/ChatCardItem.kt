/*
 * Builds the lazy-list item renderer for chat cards. Given an index into items, it draws a
 * bordered row whose title comes from chatTitle, using the chat's position in chats, or -1 when
 * chats lacks that chat. Tapping the row writes the chat's name into open. The trailing icon
 * instead writes the chat itself into confirmClose rather than closing anything directly. Both
 * click lambdas are remembered per chat, and the test tags embed the chat's name.
 */
package net.midevio.sessions.app.ui

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import net.midevio.kit.ui.Seq1
import net.midevio.kit.ui.mono
import net.midevio.sessions.core.PrincipalChat

// One card of the chat list: tapping the card opens the chat, the trailing icon asks to close it.
fun chatCardItem(items: ArrayList<PrincipalChat>, chats: ArrayList<PrincipalChat>, open: MutableState<String?>, canWrite: Boolean, confirmClose: MutableState<PrincipalChat?>): @Composable LazyItemScope.(Int) -> Unit = { i ->
    val chat = items[i]
    val label = chatTitle(chat, chats.indexOf(chat))
    val name = chat.name
    val openClick: () -> Unit = remember(chat) { { open.value = chat.name } }
    val closeClick: () -> Unit = remember(chat) { { confirmClose.value = chat } }
    Row(
        Modifier
            .fillMaxWidth()
            .border(1.dp, Seq1.Display.copy(alpha = 0.12f), RoundedCornerShape(10.dp))
            .clickable(onClickLabel = "open $label", role = Role.Button, onClick = openClick)
            .heightIn(min = 52.dp)
            .padding(start = 14.dp)
            .testTag("chat-card-$name"),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight 1f gives the title all the width the icon leaves, so the icon stays at the right
        // edge while a long title is held to one line.
        Text(label, Modifier.weight(1f).testTag("chat-card-title"), color = Seq1.Display.copy(alpha = 0.9f), maxLines = 1, style = mono(13))
        // Size comes before clickable and padding, so the whole 48dp square is tappable while the
        // glyph is inset 14dp. This click is disabled unless canWrite is true.
        Icon(
            Ic.X,
            contentDescription = "Close this chat",
            modifier = Modifier.size(48.dp).clickable(enabled = canWrite, onClick = closeClick).padding(14.dp).testTag("chat-close-$name"),
            tint = Seq1.Display.copy(alpha = 0.45f),
        )
    }
}
