/*
 * Packs several click handlers into one class whose untyped fields are cast according to kind, so
 * each kind expects different objects in the same slots. For kinds 0 and 1, playingId, player and
 * paused are the shared Compose state handed to pauseRecording and playRecording. For notes, the
 * same slots carry a coroutine scope, the view model and a callback.
 */
package net.midevio.sessions.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlinx.coroutines.CoroutineScope
import net.midevio.sessions.app.DrLinks
import net.midevio.sessions.app.GateLinks
import net.midevio.sessions.app.Platform
import net.midevio.sessions.app.SessionsViewModel
import net.midevio.sessions.app.Shortcut
import net.midevio.sessions.app.Shortcuts
import net.midevio.sessions.app.voice.AndroidAudioPlayer
import net.midevio.sessions.app.voice.LocalRecording
import net.midevio.sessions.core.Note

/**
 * Click actions sharing one class:
 * - kind 0 toggles playback of a recording, resuming from its paused
 *   position;
 * - kind 1 pauses the recording if it is the one playing and returns
 *   whether it was;
 * - any other kind opens a notification: marks it read, then emits its
 *   shortcut or opens its http link.
 */
class RecordingAction(
    private val item: Any,
    private val paused: Any?,
    private val playingId: Any?,
    private val player: Any?,
    private val kind: Int,
) : () -> Any {
    /**
     * Builds the kind 1 handler, placing the recording in item and reordering the state arguments
     * into the primary slots.
     */
    constructor(
        playingId: MutableState<String?>,
        player: MutableState<AndroidAudioPlayer?>,
        paused: SnapshotStateMap<String, Float>,
        recording: LocalRecording,
    ) : this(recording, paused, playingId, player, 1)

    /**
     * Kinds 0 and others return Unit; only kind 1 returns a meaningful Boolean.
     */
    override fun invoke(): Any = when (kind) {
        0 -> {
            @Suppress("UNCHECKED_CAST")
            val player = this.player as MutableState<AndroidAudioPlayer?>
            @Suppress("UNCHECKED_CAST")
            val paused = this.paused as SnapshotStateMap<String, Float>
            @Suppress("UNCHECKED_CAST")
            val playingId = this.playingId as MutableState<String?>
            val recording = item as LocalRecording
            if (playingId.value == recording.id) {
                pauseRecording(player, playingId, paused)
            } else {
                // A recording with no stored fraction starts at 0f; otherwise it resumes at the
                // stored fraction, such as 0.4 after a scrub released two fifths along.
                playRecording(player, paused, playingId, recording, paused[recording.id] ?: 0f)
            }
            Unit
        }
        1 -> {
            @Suppress("UNCHECKED_CAST")
            val playingId = this.playingId as MutableState<String?>
            // False whenever playingId is null or names another recording, and then playback is
            // left alone.
            val isPlaying = playingId.value == (item as LocalRecording).id
            if (isPlaying) {
                @Suppress("UNCHECKED_CAST")
                pauseRecording(player as MutableState<AndroidAudioPlayer?>, playingId, paused as SnapshotStateMap<String, Float>)
            }
            isPlaying
        }
        else -> {
            val n = item as Note
            // Opening a note marks it read.
            if (!n.read) {
                // In this branch playingId carries the CoroutineScope and player the
                // SessionsViewModel; a note already read skips the call.
                markNotificationRead(
                    playingId as CoroutineScope,
                    player as SessionsViewModel,
                    setOf(n.id)
                )
            }
            // A non-blank session wins. Otherwise the link goes to GateLinks, then DrLinks, and
            // the first non-null parse becomes the target. A blank session falls through to the
            // link.
            val target = (item as Note).session?.takeIf { it.isNotBlank() }?.let { Shortcut.OpenChat(it) }
                ?: (item as Note).link?.let { GateLinks.parse(it) ?: DrLinks.parse(it) }
            if (target != null) {
                @Suppress("UNCHECKED_CAST")
                (paused as () -> Unit)()
                Shortcuts.emit(target)
            } else {
                val link = (item as Note).link
                // Reached only when nothing parsed. The startsWith check also accepts https links.
                // A note with no link does nothing, and one with an unmatched link does nothing
                // either.
                if (link != null && link.startsWith("http")) (Platform.current ?: error("Platform.install() not called")).openUrl(link)
            }
            Unit
        }
    }
}
