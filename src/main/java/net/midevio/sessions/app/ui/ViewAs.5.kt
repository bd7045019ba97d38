package net.midevio.sessions.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import net.midevio.kit.ui.R4
import net.midevio.kit.ui.Seq1
import net.midevio.kit.ui.Track
import net.midevio.kit.ui.mono
import net.midevio.sessions.app.SessionsViewModel
import net.midevio.sessions.app.voice.AndroidAudioPlayer
import net.midevio.sessions.app.voice.LocalRecording

// One row for a saved recording: play or pause, an editable label, duration and age,
// copy, launch and delete controls, and the waveform below.
@Composable
fun RecordingRow(
    model: SessionsViewModel,
    recording: LocalRecording,
    isPlaying: Boolean,
    onPlayPause: () -> Unit,
    player: AndroidAudioPlayer,
    progress: Float?,
    onTap: () -> Unit,
    onSeek: (Float, Float) -> Unit,
) {
    val scope = rememberCoroutineScope()
    var copyState by remember { mutableStateOf("idle") }
    var launchState by remember { mutableStateOf("idle") }
    var confirmDelete by remember { mutableStateOf(false) }
    var editingName by remember { mutableStateOf(false) }

    // Unlabelled recordings show createdAt, in epoch milliseconds, in the device time zone with UK
    // month names.
    val label =
        recording.label
            ?: SimpleDateFormat("d MMM HH:mm", Locale.UK).format(Date(recording.createdAt))

    Column(
        modifier =
            Modifier
                .fillMaxWidth()
                .border(1.dp, Seq1.Display.copy(alpha = 0.10f), R4)
                .padding(horizontal = 12.dp, vertical = 10.dp),
    ) {
        // Row 1: play + label + duration + age + controls
        Row(verticalAlignment = Alignment.CenterVertically) {
            RowIcon(
                icon = if (isPlaying) Ic.Pause else Ic.Play,
                contentDescription = if (isPlaying) "Pause" else "Play",
                tint = Seq1.Display.copy(alpha = 0.5f),
                size = 16,
                onClick = onPlayPause,
            )
            // The weight lets this column take only the width the icons leave, so a long label
            // ellipsizes instead of pushing the controls off the row.
            Column(Modifier.weight(1f).padding(horizontal = 6.dp)) {
                if (editingName) {
                    // Remembered inside the branch, so the draft is seeded from the current label
                    // on each edit and dropped when edit mode closes.
                    var editText by remember { mutableStateOf(label) }
                    val focusRequester = remember { FocusRequester() }
                    BasicTextField(
                        value = editText,
                        onValueChange = { editText = it },
                        textStyle = mono(12, FontWeight.Bold, Track.wide).copy(color = Seq1.Display.copy(alpha = 0.8f)),
                        cursorBrush = SolidColor(Seq1.Teal),
                        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                        keyboardActions = KeyboardActions(onDone = { editingName = false }),
                        singleLine = true,
                        modifier = Modifier.tracksTextFocus().fillMaxWidth().focusRequester(focusRequester),
                    )
                    // Keyed on Unit, this runs once each time edit mode opens. It focuses the
                    // field after it joins composition, so the keyboard opens without a second
                    // tap.
                    LaunchedEffect(Unit) { focusRequester.requestFocus() }
                } else {
                    Text(
                        text = label,
                        style = mono(12, FontWeight.Bold, Track.wide),
                        color = Seq1.Display.copy(alpha = 0.7f),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.clickable { editingName = true },
                    )
                }
                // Integer division truncates partial seconds, and minutes are not wrapped into
                // hours. For example, 125400 ms gives "2:05" and 3725000 ms gives "62:05".
                val durSecs = recording.durationMs / 1000
                val durStr = "%d:%02d".format(durSecs / 60, durSecs % 60)
                // Age is read at composition time and only changes when the row recomposes. A
                // createdAt in the future gives a negative value, which falls into "just now".
                val ageSecs = (System.currentTimeMillis() - recording.createdAt) / 1000
                // Each bucket truncates. For example, 7199 s gives "1h ago" and 90000 s gives "1d
                // ago".
                val ageStr = when {
                    ageSecs < 60 -> "just now"
                    ageSecs < 3600 -> "${ageSecs / 60}m ago"
                    ageSecs < 86400 -> "${ageSecs / 3600}h ago"
                    else -> "${ageSecs / 86400}d ago"
                }
                Text(
                    "$durStr · $ageStr",
                    style = mono(10),
                    color = Seq1.Display.copy(alpha = 0.30f),
                )
            }
            StateIcon(
                icon = Ic.Copy,
                contentDescription = "Copy as dictation",
                state = copyState,
                onClick = { copyState = "copied" },
            )
            StateIcon(
                icon = Ic.Rocket,
                contentDescription = "Launch session",
                state = launchState,
                onClick = { launchState = "launching" },
            )
            // Deleting takes two taps: the trash icon arms this prompt, and only the prompt
            // deletes.
            if (confirmDelete) {
                Text(
                    text = "CONFIRM",
                    style = mono(10, letterSpacing = Track.widest),
                    color = Seq1.Amber300,
                    modifier =
                        Modifier
                            .background(Seq1.Amber400.copy(alpha = 0.1f), R4)
                            .border(1.dp, Seq1.Amber400.copy(alpha = 0.7f), R4)
                            .clickable {
                                // Playback is paused through the same callback as the play button
                                // before the recording is removed.
                                if (isPlaying) onPlayPause()
                                scope.launch { model.deleteRecording(recording) }
                            }
                            .padding(horizontal = 8.dp, vertical = 4.dp),
                )
                // Drop back to the trash icon if the delete is not confirmed
                LaunchedEffect(Unit) {
                    // The timer starts when the confirm prompt appears and does not restart on
                    // later recompositions. If the prompt leaves composition first, the effect is
                    // cancelled.
                    delay(3000)
                    confirmDelete = false
                }
            } else {
                RowIcon(
                    icon = Ic.Trash,
                    contentDescription = "Delete recording",
                    tint = Seq1.Display.copy(alpha = 0.4f),
                    size = 14,
                    onClick = { confirmDelete = true },
                )
            }
        }

        // Row 2: waveform
        Waveform(recording, player, progress, onTap, onSeek)
    }
}
