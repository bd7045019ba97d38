/*
 * Renders one saved recording as a card and carries out its share and save-to-Downloads actions.
 * RecordingClipCard draws the buttons and waveform but leaves every action except the delete
 * confirmation to the caller's callbacks. Its only state of its own is the delete-confirm flag,
 * which a three-second effect clears. shareRecording turns the file into a content URI for another
 * app's share sheet, and saveRecordingToDownloads copies the bytes into a new MediaStore Downloads
 * entry and reports the outcome in a toast.
 */
package net.midevio.sessions.app.ui

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.provider.MediaStore
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.delay
import net.midevio.kit.ui.R4
import net.midevio.kit.ui.Seq1
import net.midevio.kit.ui.Track
import net.midevio.kit.ui.mono
import net.midevio.sessions.app.voice.LocalRecording
import net.midevio.sessions.app.voice.VoiceActions

/** The recordings glyph: a record dot in [tint], [size] across. */
@Composable
fun RecordingsGlyph(tint: Color, size: Dp) {
    // The Dp parameter named size shadows the draw scope's size, so this.size is needed to reach
    // the canvas's pixel size; half its shorter side keeps the dot inside the canvas.
    Canvas(Modifier.size(size)) { drawCircle(tint, radius = this.size.minDimension / 2f) }
}

/**
 * One saved recording in the library: play or pause, its label (or date), duration, pin, save to
 * Downloads, share and a two-tap delete, with the waveform below (scrubbing seeks while it plays).
 */
@Composable
fun RecordingClipCard(
    clip: LocalRecording,
    isPlaying: Boolean,
    startFraction: Float,
    onToggle: () -> Unit,
    onTogglePin: () -> Unit,
    onSave: () -> Unit,
    onShare: () -> Unit,
    onRemove: () -> Unit,
    onScrub: (Float) -> Unit,
) {
    // remember keeps the confirm flag for this card across recompositions; it starts false, so the
    // first tap only arms the delete.
    var confirmDelete by remember { mutableStateOf(false) }
    // Without a label, the card shows the creation time as day, short month and 24-hour time,
    // formatted in the UK locale whatever the device locale is.
    val label = clip.label ?: SimpleDateFormat("d MMM HH:mm", Locale.UK).format(Date(clip.createdAt))
    // Integer division drops the leftover milliseconds: 125900 ms gives 125 s, shown as 2:05.
    val secs = clip.durationMs / 1000
    // Pinned clips get a stronger border, at 0.35 alpha against 0.10.
    Column(
        Modifier
            .fillMaxWidth()
            .border(1.dp, Seq1.Display.copy(alpha = if (clip.pinned) 0.35f else 0.10f), R4)
            .padding(horizontal = 12.dp, vertical = 10.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            CardAction(if (isPlaying) "PAUSE" else "PLAY", Seq1.Teal, onToggle)
            Column(Modifier.weight(1f).padding(horizontal = 8.dp)) {
                Text(label, style = mono(12, FontWeight.Bold, Track.wide), color = Seq1.Display.copy(alpha = 0.7f),
                    maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text("%d:%02d".format(secs / 60, secs % 60), style = mono(10), color = Seq1.Display.copy(alpha = 0.3f))
            }
            CardAction(if (clip.pinned) "PINNED" else "PIN", Seq1.Amber400, onTogglePin)
            CardAction("SAVE", Seq1.Display, onSave)
            CardAction("SHARE", Seq1.Display, onShare)
            if (confirmDelete) {
                // The flag is reset before onRemove so the card does not reopen in its confirm
                // state.
                CardAction("CONFIRM", Seq1.Amber300) { confirmDelete = false; onRemove() }
                // Drops back to DELETE when the confirm isn't tapped within 3 s.
                LaunchedEffect(Unit) { delay(3000); confirmDelete = false }
            } else {
                CardAction("DELETE", Seq1.Red400) { confirmDelete = true }
            }
        }
        // Only the scrub fraction reaches onScrub; the second value from the waveform is dropped.
        Waveform(clip, null, startFraction, onToggle) { f, _ -> onScrub(f) }
    }
}

/**
 * The padding sits after clickable, so the tappable area includes it, not just the text.
 */
@Composable
private fun CardAction(text: String, color: Color, onClick: () -> Unit) {
    Text(
        text, style = mono(10, letterSpacing = Track.widest), color = color.copy(alpha = 0.8f),
        modifier = Modifier.clickable(role = Role.Button, onClick = onClick).padding(horizontal = 5.dp, vertical = 6.dp),
    )
}

/** Hands the recording to another app through the share sheet. */
fun shareRecording(context: Context, clip: LocalRecording) {
    // The authority is the package name plus ".camera"; getUriForFile throws when no matching
    // FileProvider covers the file.
    val uri = FileProvider.getUriForFile(context, "${context.packageName}.camera", clip.file)
    val send = Intent(Intent.ACTION_SEND)
        .setType(clip.mimeType)
        .putExtra(Intent.EXTRA_STREAM, uri)
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    // FLAG_ACTIVITY_NEW_TASK lets the chooser start even when context is not an Activity.
    context.startActivity(Intent.createChooser(send, "Share recording").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
}

/** Copies the recording into Downloads and says whether it got there. */
fun saveRecordingToDownloads(context: Context, clip: LocalRecording) {
    // The source file's extension is kept, so clip.m4a ends the name with ".m4a", and a file with
    // no dot gets no extension.
    val name = "recording-" + SimpleDateFormat("yyyyMMdd-HHmmss", Locale.UK).format(Date(clip.createdAt)) +
        clip.file.name.substringAfterLast('.', "").let { if (it.isEmpty()) "" else ".$it" }
    val saved = runCatching {
        val values = ContentValues().apply {
            put(MediaStore.Downloads.DISPLAY_NAME, name)
            put(MediaStore.Downloads.MIME_TYPE, clip.mimeType)
        }
        val resolver = context.contentResolver
        // A null from insert or openOutputStream throws at !!, so runCatching reports it as a
        // failed save.
        val uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)!!
        resolver.openOutputStream(uri)!!.use { out -> clip.file.inputStream().use { it.copyTo(out) } }
    }.isSuccess
    VoiceActions.showToast(if (saved) "Saved $name to Downloads" else "Couldn't save to Downloads")
}
