/*
 * Packs six callbacks into one Function1 and picks one by classId: toggling a gate's option pick,
 * emitting day-grouped note rows, storing a typed question answer, drawing a waveform, emitting
 * session rows, and committing a rename when focus is lost. The five untyped slots hold the
 * captured state for the chosen branch, and each branch casts them back in a fixed order. The
 * secondary constructors reorder their named parameters into that order and set the id. A classId
 * paired with slots of the wrong types fails with a ClassCastException only when invoke runs.
 */
package net.midevio.sessions.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.dp
import java.time.Instant
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import net.midevio.kit.ui.Haptic
import net.midevio.kit.ui.Kit
import net.midevio.kit.ui.Seq1
import net.midevio.sessions.app.SessionsViewModel
import net.midevio.sessions.app.voice.AndroidAudioPlayer
import net.midevio.sessions.core.Gate
import net.midevio.sessions.core.Note
import net.midevio.sessions.core.QuestionItem
import net.midevio.sessions.core.SessionEntry

// One callback class shared by several screens; classId selects which behaviour invoke runs.
@Suppress("UNCHECKED_CAST")
class GatesScreenLambda(
    val first: Any?,
    val second: Any?,
    val third: Any?,
    val fourth: Any?,
    val fifth: Any?,
    val classId: Int,
) : Function1<Any?, Any?> {

    // Session list rows
    constructor(
        entries: MutableState<List<SessionEntry>>,
        model: SessionsViewModel,
        renaming: MutableState<String?>,
        names: SnapshotStateMap<String, String>,
        editing: MutableState<Boolean>,
    ) : this(model, names, entries, renaming, editing, 4)

    // Typed answer of a question
    constructor(
        answers: SnapshotStateList<String>,
        gateHasInput: SnapshotStateList<Boolean>,
        questions: List<QuestionItem>,
        selected: SnapshotStateList<List<String>>,
        current: MutableState<Int>,
    ) : this(gateHasInput, answers, current, questions, selected, 2)

    // Waveform drawing
    constructor(
        player: AndroidAudioPlayer?,
        seekFraction: Float?,
        envelope: MutableState<FloatArray?>,
        previewFraction: MutableState<Float?>,
        playFraction: MutableFloatState,
    ) : this(player, seekFraction, previewFraction, envelope, playFraction, 3)

    /**
     * The argument's meaning depends on the branch: a choice string, a LazyListScope, typed text,
     * a DrawScope or a FocusState. Each branch acts only by writing to captured state or emitting
     * UI.
     */
    override fun invoke(arg: Any?): Any? {
        when (classId) {
            0 -> {
                val gate = first as Gate
                val multi = second as SnapshotStateList<String>
                val picked = third as MutableState<String?>
                val other = fourth as MutableState<String>
                val otherOpen = fifth as MutableState<Boolean>
                val choice = arg as String
                // This branch throws IllegalStateException when Kit.current is null, before any
                // state is touched.
                val app = Kit.current ?: throw IllegalStateException("Kit.install() not called")
                app.haptic(Haptic.LIGHT)
                // Tapping the choice that is already picked clears it. With "A" picked, tapping
                // "A" gives null and tapping "B" gives "B".
                picked.value = if (picked.value == choice) null else choice
                // Only for gates that are not actions does a pick clear the typed note and the
                // multi-select picks and close the note editor.
                if (!gate.isAction) {
                    other.value = ""
                    multi.clear()
                    otherOpen.value = false
                }
            }
            1 -> {
                val notes = first as List<Note>
                val nowMs = second as State<Number>
                val scope = third as CoroutineScope
                val model = fourth as SessionsViewModel
                val onOpen = fifth as () -> Unit
                val listScope = arg as LazyListScope
                // Today's date comes from nowMs in the system zone. If reading that zone throws,
                // it falls back to UTC, the same rule used for each note below.
                val today = Instant.ofEpochMilli(nowMs.value.toLong()).atZone(runCatching { ZoneId.systemDefault() }.getOrDefault(ZoneOffset.UTC)).toLocalDate()
                // Notes are grouped by their local day and the days are sorted newest first, so
                // headers appear in reverse date order.
                val groups = notes.groupBy { Instant.ofEpochMilli(it.at_ms).atZone(runCatching { ZoneId.systemDefault() }.getOrDefault(ZoneOffset.UTC)).toLocalDate() }
                    .toSortedMap(compareByDescending { it })
                    .map { (day, list) ->
                        val header = when (day) {
                            // The day equal to today gets TODAY and the day before gets YESTERDAY.
                            // Other days in the current year use the UK pattern without a year,
                            // and older days include the year; both are uppercased.
                            today -> "TODAY"
                            today.minusDays(1) -> "YESTERDAY"
                            else -> if (day.year == today.year) day.format(DateTimeFormatter.ofPattern("EEE d MMM", Locale.UK)).uppercase()
                                    else day.format(DateTimeFormatter.ofPattern("d MMM yyyy", Locale.UK)).uppercase()
                        }
                        header to list
                    }
                groups.forEach { (header, dayNotes) ->
                    listScope.item(key = "day-$header") {
                        Text(header, style = Seq1.TypeMono, color = Seq1.Dim,
                            modifier = Modifier.fillMaxWidth().background(Seq1.BgRaised)
                                .padding(horizontal = 16.dp, vertical = 6.dp))
                    }
                    // Note rows are keyed by message_id, which must be unique across the whole
                    // list, because lazy lists reject duplicate keys.
                    listScope.items(dayNotes.size, key = { dayNotes[it].message_id }) { i ->
                        NoteRow(dayNotes[i], scope, model, onOpen)
                    }
                }
            }
            2 -> {
                val gateHasInput = first as SnapshotStateList<Boolean>
                val answers = second as SnapshotStateList<String>
                val current = third as MutableState<Int>
                val questions = fourth as List<QuestionItem>
                val selected = fifth as SnapshotStateList<List<String>>
                val typed = arg as String
                // current.value must be a valid index into answers, gateHasInput, questions and
                // selected. Blank text is still stored but leaves gateHasInput unchanged.
                answers[current.value] = typed
                if (typed.isNotBlank()) {
                    gateHasInput[current.value] = true
                    if (!questions[current.value].multiSelect) selected[current.value] = emptyList() // single-select: clear the multi picks
                }
            }
            3 -> {
                val player = first as AndroidAudioPlayer?
                val seekFraction = second as Float?
                val previewFraction = third as MutableState<Float?>
                val envelope = fourth as State<FloatArray?>
                val playFraction = fifth as MutableFloatState
                val scope = arg as DrawScope
                val env = envelope.value
                val w = scope.size.width; val h = scope.size.height
                if (env == null) {
                    scope.drawLine(Seq1.Display.copy(alpha = 0.10f), Offset(0f, h / 2), Offset(w, h / 2), strokeWidth = 1f)
                } else {
                    // The fraction comes from the preview value first. If there is none, it is the
                    // live play position when a player exists, else seekFraction. A null result
                    // means no playhead is drawn.
                    val frac = previewFraction.value ?: if (player != null) playFraction.floatValue else seekFraction
                    // With width 200 and fraction 0.25, the playhead sits at x = 50.
                    val px = w * (frac ?: 0f)
                    // Each envelope sample gets an equal slice of the width. With width 200 and 50
                    // samples, a bar is 4 wide, centred at i*4+2, and is stroked 2.4 thick.
                    val barW = w / env.size
                    for (i in env.indices) {
                        val x = i * barW + barW / 2
                        // Bar height scales the sample by the canvas height, with a floor of one
                        // pixel so silent samples still show.
                        val bh = (h * env[i]).coerceAtLeast(1f)
                        // Bars whose centre is at or left of the playhead are teal; the rest are
                        // drawn faint.
                        val col = if (frac != null && x <= px) Seq1.WaveTeal else Color(0x2ED6D3D1)
                        scope.drawLine(col, Offset(x, (h - bh) / 2), Offset(x, (h + bh) / 2), strokeWidth = barW * 0.6f)
                    }
                    // The playhead is a full-height line one dp wide.
                    if (frac != null) scope.drawLine(Seq1.WaveTeal, Offset(px, 0f), Offset(px, h), strokeWidth = with(scope) { 1.dp.toPx() })
                }
            }
            4 -> {
                val model = first as SessionsViewModel
                val names = second as SnapshotStateMap<String, String>
                val entries = third as State<List<SessionEntry>>
                val renaming = fourth as MutableState<String?>
                val editing = fifth as MutableState<Boolean>
                val listScope = arg as LazyListScope
                val rows = entries.value
                // Session rows are keyed by name, so two entries with the same name would clash as
                // keys.
                listScope.items(rows.size, key = { rows[it].name }) { i ->
                    SessionRow(rows[i], model, renaming, names, editing)
                }
            }
            else -> {
                val model = first as SessionsViewModel
                val entry = second as SessionEntry
                val focusedOnce = third as MutableState<Boolean>
                val nameText = fourth as MutableState<String>
                val editing = fifth as MutableState<Boolean>
                val focus = arg as FocusState
                // Commit the rename when the field loses focus after having had it
                if (focus.isFocused) {
                    // Without this flag, an unfocused state reported before the field ever gained
                    // focus would commit the rename and end editing at once.
                    focusedOnce.value = true
                } else if (focusedOnce.value) {
                    // The rename passes the entry's current name with the edited text, then leaves
                    // edit mode. focusedOnce is not reset here.
                    model.rename(entry.name, nameText.value)
                    editing.value = false
                }
            }
        }
        // Every branch yields Unit; callers use this only for its side effects.
        return Unit
    }
}
