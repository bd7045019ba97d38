package net.midevio.sessions.app.ui

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import java.util.concurrent.ConcurrentHashMap
import net.midevio.kit.ui.Seq1
import net.midevio.kit.ui.mono

/** A link pulled out of a gate or question: tap opens it, a long press copies it. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun PreviewButton(target: PreviewTarget) {
    val open = remember(target) { PreviewTargetAction(target, 0) }
    val copy = remember(target) { PreviewTargetAction(target, 2) }
    Text(
        "↗ " + target.label.uppercase(),
        style = mono(10, FontWeight.Bold), color = Seq1.Teal, maxLines = 1, overflow = TextOverflow.Ellipsis,
        modifier = Modifier
            .border(1.dp, Seq1.Teal.copy(alpha = 0.5f), RowShape)
            .combinedClickable(role = Role.Button, onClickLabel = "Open ${target.url}",
                onLongClick = { copy.invoke() }, onClick = { open.invoke() })
            .heightIn(min = 36.dp)
            .padding(horizontal = 12.dp, vertical = 10.dp),
    )
}

/** Notes typed in a composer (keyed by its room, such as "gate:<id>") and not sent yet, for this run of the app. */
object ComposerDrafts {
    private val saved = ConcurrentHashMap<String, String>()

    fun load(room: String): String? = saved[room]

    /** Keeps [text] as the room's draft; a blank one is not kept. */
    fun save(room: String, text: String) {
        if (text.isNotBlank()) saved[room] = text else saved.remove(room)
    }

    /** Drops the room's draft once it has gone out. */
    fun clear(room: String) {
        saved.remove(room)
    }
}
