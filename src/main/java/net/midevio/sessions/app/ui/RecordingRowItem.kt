/*
 * Renders one recording row of a lazy list. It looks up the recording by index, derives whether
 * the row is selected from the shared selectedId, builds remembered callbacks and passes the
 * shared player only to the selected row. Every row reads the same player, positions and
 * selectedId, so a change to any of them recomposes the rows that read it.
 */
package net.midevio.sessions.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import net.midevio.sessions.app.SessionsViewModel
import net.midevio.sessions.app.voice.AndroidAudioPlayer
import net.midevio.sessions.app.voice.LocalRecording

class RecordingRowItem(
    private val items: List<LocalRecording>,
    private val model: SessionsViewModel,
    private val player: MutableState<AndroidAudioPlayer?>,
    private val positions: SnapshotStateMap<String, Float>,
    private val selectedId: MutableState<String?>,
) : kotlin.jvm.functions.Function4<LazyItemScope, Int, Composer?, Int, Unit> {
    @Composable
    override fun invoke(p1: LazyItemScope, p2: Int, p3: Composer?, p4: Int) {
        val recording = items[p2]
        val id = recording.id
        val selected = selectedId.value == id
        // Keyed on the recording, so this callback is kept across recompositions until the
        // recording at this index changes.
        val onPlayPause = remember(recording) { RecordingsScreenLambda(recording, positions, selectedId, player, 0) }
        // Only the selected row gets the shared player.
        val activePlayer = if (selectedId.value == id) player.value else null
        // Null when no position has been stored for this id.
        val position = positions[id]
        val onInspect = remember(recording) { RecordingsScreenLambda(selectedId, player, positions, recording) }
        val onRate = remember(recording) { RecordingsScreenLambda2(player, selectedId, positions, recording) }
        RecordingRow(model, recording, selected, onPlayPause, activePlayer, position, onInspect, onRate)
    }
}
