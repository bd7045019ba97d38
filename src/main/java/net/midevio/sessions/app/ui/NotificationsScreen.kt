package net.midevio.sessions.app.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import net.midevio.kit.ui.Seq1
import net.midevio.kit.ui.mono
import net.midevio.sessions.app.SessionsViewModel
import net.midevio.sessions.core.Note
import net.midevio.sessions.core.markNotificationRead

/**
 * Notes: what the fleet told the owner, grouped by day, newest first. Opening a note marks it
 * read and goes to its session or link.
 */
@Composable
fun NotificationsScreen(model: SessionsViewModel, wide: Boolean, onClose: () -> Unit) {
    val notes by NotesStore.notes.collectAsStateWithLifecycle()
    val unread by NotesStore.unread.collectAsStateWithLifecycle()
    val err by NotesStore.error.collectAsStateWithLifecycle()
    val now = model.clock.collectAsStateWithLifecycle()
    val scope = rememberCoroutineScope()
    // Loads once each time the screen enters composition.
    LaunchedEffect(Unit) { NotesStore.refresh(model.api) }

    val list = notes ?: emptyList()
    Column(Modifier.fillMaxSize().background(Seq1.Stone900, RectangleShape)) {
        Row(
            Modifier.statusBarsPadding().fillMaxWidth()
                .padding(start = 12.dp, top = 12.dp, end = 16.dp, bottom = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(Ic.Left, contentDescription = "Close notes",
                modifier = Modifier.size(32.dp).clickable(onClick = onClose).padding(8.dp),
                tint = Seq1.Display.copy(alpha = 0.4f))
            Icon(Ic.Bell, contentDescription = null, modifier = Modifier.size(16.dp), tint = Seq1.Teal)
            Spacer(Modifier.width(8.dp))
            Text("NOTES", style = mono(12), color = Seq1.Display.copy(alpha = 0.7f))
            // The count appears only after the first load.
            if (notes != null) {
                Spacer(Modifier.width(8.dp))
                Text(if (unread == 0) "nothing unread" else "$unread unread", style = mono(11),
                    color = Seq1.Display.copy(alpha = 0.35f), maxLines = 1, overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.testTag("notes-unread"))
            }
        }
        Box(Modifier.fillMaxWidth().height(1.dp).background(Seq1.Display.copy(alpha = 0.10f), RectangleShape))

        AnimatedVisibility(err != null, enter = fadeIn(), exit = fadeOut()) {
            Text(err ?: "", style = mono(10), color = Seq1.Red300,
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp))
        }

        Box(Modifier.weight(1.0f).fillMaxWidth(), contentAlignment = Alignment.TopCenter) {
            val col = (if (wide) Modifier.widthIn(max = 760.dp) else Modifier).fillMaxSize()
            if (notes == null && err == null) {
                Text("Loading notes\u2026", style = mono(12), color = Seq1.Display.copy(alpha = 0.4f),
                    modifier = Modifier.fillMaxWidth().padding(top = 32.dp), textAlign = TextAlign.Center)
            } else if (notes != null && list.isEmpty()) {
                Text("No notes.", style = mono(12), color = Seq1.Display.copy(alpha = 0.4f),
                    modifier = Modifier.fillMaxWidth().padding(top = 32.dp), textAlign = TextAlign.Center)
            } else {
                val days = GatesScreenLambda(list, now, scope, model, onClose, 1)
                LazyColumn(col, contentPadding = PaddingValues(bottom = 120.dp)) { days(this) }
            }
        }
    }
}

/** One note in the notes list: opening it marks it read and goes where it points; a long press only marks it read. */
@Composable
fun NoteRow(note: Note, scope: CoroutineScope, model: SessionsViewModel, onOpen: () -> Unit) {
    val open = RecordingAction(note, onOpen, scope, model, 2)
    NoteRow(note, { open() }, { if (!note.read) markNotificationRead(scope, model, setOf(note.id)) })
}

/** A note: unread dot, title, body, and where and when it came from. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun NoteRow(note: Note, onTap: () -> Unit, onLongPress: () -> Unit) {
    val levelColour = when (note.level) {
        "error" -> Seq1.Red300
        "warn", "warning" -> Seq1.Amber300
        else -> Seq1.Teal
    }
    Row(
        Modifier.fillMaxWidth()
            .combinedClickable(role = Role.Button, onLongClick = onLongPress, onClick = onTap)
            .padding(horizontal = 16.dp, vertical = 10.dp)
            .testTag("note-${note.id}"),
        verticalAlignment = Alignment.Top,
    ) {
        Box(Modifier.padding(top = 5.dp).size(6.dp)
            .background(if (note.read) Seq1.Display.copy(alpha = 0.0f) else levelColour, CircleShape))
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(note.title.ifBlank { note.source }, style = mono(12, if (note.read) FontWeight.Normal else FontWeight.Bold),
                color = Seq1.Display.copy(alpha = if (note.read) 0.6f else 0.9f))
            if (note.body.isNotBlank()) {
                Text(note.body, style = mono(11), color = Seq1.Display.copy(alpha = 0.55f),
                    maxLines = 3, overflow = TextOverflow.Ellipsis)
            }
            val at = note.at_ms.takeIf { it > 0 } ?: note.created_ms
            Text(listOfNotNull(note.source.takeIf { it.isNotBlank() }, note.session?.takeIf { it.isNotBlank() },
                at.takeIf { it > 0 }?.let { DateFormat.getTimeInstance(DateFormat.SHORT).format(Date(it)) })
                .joinToString(" · "), style = mono(9), color = Seq1.Display.copy(alpha = 0.35f))
        }
    }
}

/**
 * Marks the notes [ids] read: at once in the store, then on the server, whose unread count is
 * taken; a failure reloads the notes so the store matches the server again.
 */
fun markNotificationRead(scope: CoroutineScope, model: SessionsViewModel, ids: Set<String>) {
    NotesStore.markRead(ids)
    scope.launch {
        runCatching { model.api.markNotificationRead(ids) }
            .onSuccess { NotesStore.unreadIs(it.unread) }
            .onFailure { NotesStore.refresh(model.api) }
    }
}
