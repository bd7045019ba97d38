package net.midevio.sessions.app.ui

import android.media.MediaPlayer
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import net.midevio.kit.ui.R4
import net.midevio.kit.ui.Seq1
import net.midevio.kit.ui.Track
import net.midevio.kit.ui.mono
import net.midevio.sessions.app.SessionsViewModel
import net.midevio.sessions.app.voice.AndroidAudioPlayer
import net.midevio.sessions.app.voice.Recordings
import net.midevio.sessions.core.RescueRelay
import net.midevio.sessions.core.RestoreProgress
import net.midevio.sessions.core.RestoreProgressText

@Composable
fun RecordingsScreen(model: SessionsViewModel, onClose: () -> Unit) {
    val recordings by Recordings.items.collectAsStateWithLifecycle()
    // The list is refreshed once each time the screen enters composition. After that the screen
    // follows Recordings.items.
    LaunchedEffect(Unit) {
        Recordings.refresh()
    }
    // playing holds the id of the clip open in the player, and null when none is open. Cards
    // compare it with their own id to decide isPlaying.
    var playing by remember { mutableStateOf<String?>(null) }
    val player = remember { mutableStateOf<AndroidAudioPlayer?>(null) }
    // release the open player when the screen leaves composition.
    DisposableEffect(Unit) {
        onDispose {
            player.value?.close()
            player.value = null
        }
    }
    // playback position per recording, id -> 0f..1f, so a note reopens where
    // the user left it instead of snapping back to the start.
    val progress = remember { SnapshotStateMap<String, Float>() }
    // clear-all is two taps, so a stray tap can't wipe the list.
    var armClear by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    /** saves the open note's position into [progress], then releases its player. */
    fun pause() {
        val p = player.value ?: return
        val mp: MediaPlayer = p.mp
        val id = playing
        if (id != null) {
            // Dividing by the duration raised to at least 1 means a zero duration cannot divide by
            // zero. If either MediaPlayer read throws, the stored position falls back to 0f, so
            // the next open starts from the top. Example: 30000 ms into a 120000 ms note stores
            // 0.25.
            val frac = runCatching { mp.currentPosition.toFloat() / mp.duration.coerceAtLeast(1) }.getOrNull()
            progress[id] = frac ?: 0f
        }
        mp.release()
        player.value = null
        playing = null
    }

    Column(modifier = Modifier.fillMaxSize().background(Seq1.Stone900)) {
        // header: back chevron + RECORDINGS label + clear-all.
        Row(
            modifier =
                Modifier.statusBarsPadding().fillMaxWidth().padding(12.dp, 12.dp, 16.dp, 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                Ic.Left, "Close recordings", tint = Seq1.Display.copy(alpha = 0.4f),
                modifier = Modifier.size(32.dp).clickable(onClick = onClose).padding(8.dp),
            )
            RecordingsGlyph(Seq1.Teal, 16.dp)
            Spacer(modifier = Modifier.width(8.dp))
            Text(
                "RECORDINGS", color = Seq1.Display.copy(alpha = 0.7f),
                style = mono(12, letterSpacing = Track.widest),
            )
            if (recordings.isNotEmpty()) {
                Spacer(modifier = Modifier.width(8.dp))
                Text(
                    "${recordings.size} saved", color = Seq1.Display.copy(alpha = 0.35f),
                    style = mono(11).copy(fontStyle = FontStyle.Italic),
                )
            }
            Spacer(modifier = Modifier.weight(1f))
            // clear-all: armed (confirm) / disarmed (clear).
            if (recordings.isNotEmpty()) {
                if (armClear) {
                    Text(
                        "CONFIRM CLEAR ALL",
                        color = Seq1.Amber300,
                        style = mono(10, letterSpacing = Track.widest),
                        modifier =
                            Modifier
                                .background(Seq1.Amber400.copy(alpha = 0.10f), R4)
                                .border(1.dp, Seq1.Amber400.copy(alpha = 0.7f), R4)
                                .clickable {
                                    // pause() runs before progress.clear(), so the position it
                                    // saves for the open note is wiped as well and no resume point
                                    // survives the clear.
                                    pause()
                                    progress.clear()
                                    armClear = false
                                    // The clear runs in the screen's scope, so it is cancelled if
                                    // the screen leaves composition before it finishes.
                                    scope.launch { Recordings.clear(model) }
                                }
                                .padding(8.dp, 4.dp),
                    )
                    // disarm again if the confirm isn't tapped.
                    LaunchedEffect(Unit) {
                        // This effect starts whenever the armed branch enters composition. A
                        // confirm tap or another disarm removes the branch and cancels the timer,
                        // so a stale timer never fires later.
                        delay(3_000)
                        armClear = false
                    }
                } else {
                    Text(
                        "CLEAR ALL",
                        color = Seq1.Display.copy(alpha = 0.4f),
                        style = mono(10, letterSpacing = Track.widest),
                        modifier =
                            Modifier
                                .border(1.dp, Seq1.Display.copy(alpha = 0.1f), R4)
                                .clickable { armClear = true }
                                .padding(8.dp, 4.dp),
                    )
                }
            }
        }
        Box(
            modifier =
                Modifier.fillMaxWidth()
                    .height(1.dp)
                    .background(Seq1.Display.copy(alpha = 0.1f))
        )
        // empty state.
        if (recordings.isEmpty()) {
            Text(
                "No recordings yet — hold the record button to start. Recordings stay on this device until you copy them.",
                color = Seq1.Display.copy(alpha = 0.3f),
                style = mono(12, letterSpacing = Track.wide),
                textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth().padding(start = 24.dp, top = 32.dp, end = 24.dp),
            )
        }
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(start = 16.dp, top = 12.dp, end = 16.dp, bottom = 120.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Keying by id keeps each card's composition attached to its clip when recordings are
            // added, deleted or reordered.
            items(recordings, key = { it.id }) { clip ->
                val context = LocalContext.current
                val isOpenInPlayer = playing == clip.id
                RecordingClipCard(
                    clip = clip,
                    isPlaying = isOpenInPlayer,
                    startFraction = progress[clip.id] ?: 0f,
                    onToggle = {
                        if (isOpenInPlayer) {
                            // save position before closing, so the next open seeks
                            // here instead of restarting from the top.
                            pause()
                        } else {
                            // release any open player before opening the next.
                            player.value?.close()
                            player.value = null
                            val p = AndroidAudioPlayer()
                            // If the file cannot be opened, the new player is closed. player and
                            // playing both stay null, so no card shows as playing.
                            if (p.open(clip.file)) {
                                // A clip with no saved position passes null to seekToFraction.
                                p.seekToFraction(progress[clip.id])
                                // When playback ends, clearing playing turns the card back to
                                // idle, and the next tap takes the open path again.
                                p.onFinish = { playing = null }
                                p.play()
                                player.value = p
                                playing = clip.id
                            } else {
                                p.close()
                            }
                        }
                    },
                    onTogglePin = { Recordings.togglePinned(clip.id) },
                    onSave = { saveRecordingToDownloads(context, clip) },
                    onShare = { shareRecording(context, clip) },
                    onRemove = {
                        // if this clip is in the player, close it before deleting.
                        if (isOpenInPlayer) {
                            // pause() writes this clip's position into progress, and the remove on
                            // the next line then discards it. Keep them in this order, or a
                            // position for the deleted id is left behind.
                            pause()
                        }
                        progress.remove(clip.id) // don't leave a stale resume position
                        Recordings.delete(clip.id)
                    },
                    onScrub = { f ->
                        // scrubbing needs an open player.
                        if (isOpenInPlayer) {
                            player.value?.seekToFraction(f)
                            // This holds the scrub target until the next pause(), which overwrites
                            // it with the player's real position.
                            progress[clip.id] = f
                        }
                    },
                )
            }
        }
    }
}

/**
 * Shows the rebuild progress of a restore from [relay]: the step the rebuilt server reported last
 * and how long ago, polled every 30 s while signed in, with a button to sign in and read it now.
 */
@Composable
fun RestoreProgressPanel(relay: RescueRelay, onDone: () -> Unit = {}) {
    val scope = rememberCoroutineScope()
    val progress = remember { mutableStateOf<Any?>(null) }
    val looked = remember { mutableStateOf<Any?>(false) }
    val problem = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }
    val tick = remember { mutableStateOf(System.currentTimeMillis() / 1000) }
    // Resume an in-flight rebuild on entry and keep reading it.
    LaunchedEffect(relay) {
        restoreProgressPolling(relay, { System.currentTimeMillis() / 1000 }, progress, looked, problem, tick)
    }
    val report = progress.value as RestoreProgress?
    // A finished rebuild is handed on once.
    LaunchedEffect(report) {
        if (report?.s("status") == "ok" && report.s("step") == "finish") onDone()
    }
    RecoverCard(
        "REBUILD PROGRESS",
        "restore-progress-card",
    ) {
        val lines = if (looked.value == true) RestoreProgressText.lines(report, tick.value) else null
        RecoverActionRow(
            null,
            {
                Text(
                    lines?.headline ?: "Not read yet.",
                    modifier = Modifier.testTag("restore-progress-status"),
                    color = if (lines?.problem == true) Seq1.Amber300 else Seq1.Display.copy(alpha = 0.8f),
                    style = mono(11),
                )
            },
            {
                RecoverButton(if (busy.value) "READING…" else "READ NOW", "restore-progress-start", Tone.Plain, !busy.value) {
                    busy.value = true
                    scope.launch { signInAndRead(relay, busy, progress, looked, problem) }
                }
            },
        )
        // A read error takes precedence over the progress detail.
        val message = problem.value ?: lines?.detail
        if (message != null) {
            StatusSlot(
                message, "restore-progress-detail",
                if (problem.value == null && lines?.problem != true) Seq1.Display.copy(alpha = 0.5f) else Seq1.Amber300,
            )
        }
    }
}
