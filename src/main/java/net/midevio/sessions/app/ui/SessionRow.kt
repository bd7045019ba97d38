/*
 * Shows one session's name for renaming, and swaps it for an inline text field while this row is
 * the one being renamed. The shared renaming and editing states pick the row, names holds the
 * typed text for each session, and a focus handler built from these states decides what happens
 * when focus changes.
 */
package net.midevio.sessions.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.unit.dp
import net.midevio.kit.ui.Seq1
import net.midevio.kit.ui.mono
import net.midevio.sessions.app.SessionsViewModel
import net.midevio.sessions.core.SessionEntry

/**
 * A session in a list of sessions to rename: its name (as renamed in [names]); tapped, a field
 * that renames the session when it loses focus.
 */
@Composable
fun SessionRow(
    entry: SessionEntry,
    model: SessionsViewModel,
    renaming: MutableState<String?>,
    names: SnapshotStateMap<String, String>,
    editing: MutableState<Boolean>,
) {
    val label = names[entry.name] ?: entry.name
    val row = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp)
    // Both checks are needed: editing is shared by every row, and renaming picks out which single
    // row turns into a field.
    if (editing.value && renaming.value == entry.name) {
        // Keyed by the session name, so another entry in this slot starts fresh from its own
        // label, including any text typed earlier.
        val nameText = remember(entry.name) { mutableStateOf(label) }
        val focusedOnce = remember(entry.name) { mutableStateOf(false) }
        val onFocus = remember(entry.name) { GatesScreenLambda(model, entry, focusedOnce, nameText, editing, 5) }
        // Every keystroke also goes into names, so the plain label shows the typed text once the
        // field closes.
        BasicTextField(nameText.value, { nameText.value = it; names[entry.name] = it },
            row.onFocusChanged { onFocus(it) }, textStyle = mono(12).copy(color = Seq1.Display),
            singleLine = true, cursorBrush = SolidColor(Seq1.Teal))
    } else {
        // The padding sits inside the clickable area; a tap marks this row before it turns editing
        // on.
        Text(label, style = mono(12), color = Seq1.Display.copy(alpha = 0.8f),
            modifier = Modifier.clickable { renaming.value = entry.name; editing.value = true }.then(row))
    }
}
