/*
 * Packs five unrelated composable bodies into one class, each selected by classId. The private
 * constructor takes untyped slots, and each secondary constructor fixes a classId and puts its
 * arguments into those slots in its own order. invoke casts the slots back for its branch, so any
 * change to a constructor's order must be matched by the casts in that branch. Some branches hand
 * off to RescueUnlockCardLambda4, which in turn builds bodies from this class: the unlock row's
 * button, the word-check card and the terminal view. In every branch, state is the one
 * MutableState the body reads or passes on.
 */
package net.midevio.sessions.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.work.impl.`WorkManagerImpl$$ExternalSyntheticLambda0`
import kotlinx.coroutines.CoroutineScope
import net.midevio.kit.core.DeviceKey
import net.midevio.kit.ui.Seq1
import net.midevio.kit.ui.Track
import net.midevio.kit.ui.mono
import net.midevio.sessions.app.AppHost
import net.midevio.sessions.app.SessionsViewModel
import net.midevio.sessions.core.ChatLogLambda0
import net.midevio.sessions.core.TerminalSession

/** Card and terminal bodies that share one class; [classId] picks which one runs. */
class RescueUnlockCardLambda1 private constructor(
    private val classId: Int,
    private val state: MutableState<*>,
    private val subject: Any?,
    private val source: Any?,
    private val owner: Any?,
    private val target: Any?,
    private val extra: Any?,
) {
    /**
     * Branch 0 slots: keyText is state, action is subject, request is source, scope is owner,
     * session is target and ready is extra.
     */
    constructor(
        keyText: MutableState<*>,
        action: Function1<*, *>,
        request: MutableState<*>,
        scope: CoroutineScope,
        session: TerminalSession,
        ready: MutableState<*>,
    ) : this(0, keyText, action, request, scope, session, ready)

    /**
     * Branch 4, which the else branch handles, stores text in subject, lines in source, model in
     * owner, session in target and freeze in extra.
     */
    constructor(
        text: String,
        session: TerminalSession,
        freeze: SelectionFreeze,
        lines: State<*>,
        model: SessionsViewModel,
        state: MutableState<*>,
    ) : this(4, state, text, lines, model, session, freeze)

    /**
     * Branch 1 stores status as state, phrase in owner, endAction in target and startAction in
     * extra, so the two actions are placed in the reverse of their parameter order.
     */
    constructor(
        words: List<*>,
        entries: SnapshotStateList<*>,
        status: MutableState<*>,
        startAction: () -> Unit,
        phrase: List<*>,
        endAction: () -> Unit,
    ) : this(1, status, words, entries, phrase, endAction, startAction)

    /**
     * Branch 2 stores busy as state, host in subject, key in source, scope in owner, statusColor
     * in target and status in extra.
     */
    constructor(
        scope: CoroutineScope,
        host: AppHost,
        key: DeviceKey,
        busy: MutableState<*>,
        status: MutableState<*>,
        statusColor: MutableState<*>,
    ) : this(2, busy, host, key, scope, statusColor, status)

    /**
     * Branch 3 keeps branch 2's layout except that person takes subject and host moves to source.
     */
    constructor(
        person: Person,
        scope: CoroutineScope,
        host: AppHost,
        busy: MutableState<*>,
        status: MutableState<*>,
        statusColor: MutableState<*>,
    ) : this(3, busy, person, host, scope, statusColor, status)

    /**
     * Only the else branch uses scope, casting it to BoxWithConstraintsScope. That branch must
     * therefore be invoked from inside BoxWithConstraints, as RescueUnlockCardLambda4 does. The
     * other branches ignore scope.
     */
    @Composable
    operator fun invoke(scope: Any) {
        when (classId) {
            0 -> {
                val action = subject as Function1<*, *>
                val request = source as State<*>
                val coroutineScope = owner as CoroutineScope
                val session = target as TerminalSession
                val ready = extra as State<*>
                // The second slot of the row builds the UNLOCK button through
                // RescueUnlockCardLambda4's branch 0. That branch receives the same key-text
                // state, so the text typed here also sets whether the button is enabled.
                RecoverActionRow(
                    null,
                    { SigningCardLambda9(6, state)() },
                    { RescueUnlockCardLambda4(action, request, coroutineScope, session, state, ready)() },
                )
            }

            1 -> {
                val words = subject as List<*>
                val entries = source as SnapshotStateList<*>
                val startAction = extra as () -> Unit
                val phrase = owner as List<*>
                val endAction = target as () -> Unit
                // Draws one label and one field per requested word. entries is indexed by the same
                // index, so it needs at least words.size items, and the index also forms each test
                // tag.
                words.forEachIndexed { index, word ->
                    val number = (word as Number).toInt()
                    Text(
                        text = "WORD $number",
                        modifier = Modifier.testTag("firstrun-check-label-$index"),
                        color = Seq1.Display.copy(alpha = 0.5f),
                        style = mono(10, tracking = Track.widest),
                    )
                    // The change handler is remembered per entries list and index, so it is
                    // rebuilt only when one of them changes. The stored entry must be a String.
                    PField(
                        entries[index] as String,
                        remember(entries, index) { PrincipalFirstRunLambda6(entries, index, state) },
                        "word $number",
                        "firstrun-check-$index",
                    )
                }
                // The cast accepts a null status. The status slot always uses the amber colour,
                // while branch 2 takes its colour from state.
                StatusSlot(state.value as String?, "firstrun-check-status", Seq1.Amber300)
                RecoverActionRow(
                    null,
                    { PrincipalFirstRunLambda7(startAction, 0)() },
                    { MultiPaneRowLambda9(entries, phrase, words, endAction, state, 2)() },
                )
            }

            2 -> {
                val coroutineScope = owner as CoroutineScope
                val host = subject as AppHost
                val key = source as DeviceKey
                val status = extra as MutableState<*>
                val statusColor = target as MutableState<*>
                // Status text and colour come from two separate states, and statusColor must hold
                // a Color for the cast below.
                RecoverActionRow(
                    null,
                    firstRunShareStart,
                    { PrincipalFirstRunLambda0(coroutineScope, host, key, state, status, statusColor)() },
                )
                StatusSlot(status.value as String?, "firstrun-share-status", statusColor.value as Color)
            }

            3 -> {
                val person = subject as Person
                val coroutineScope = owner as CoroutineScope
                val host = source as AppHost
                val status = extra as MutableState<*>
                val statusColor = target as MutableState<*>
                // The explanation uses the full name, while the button built in
                // RescueUnlockCardLambda4 shows only the first word of it.
                Text(
                    text = "See Sessions the way ${person.name} sees it. You can only look; acting as them is a " +
                        "separate step with a reason and a 15 minute limit. They can see every time you look.",
                    modifier = Modifier.testTag("people-view-as-explain"),
                    color = Seq1.Display.copy(alpha = 0.6f),
                    style = mono(11),
                )
                // The button comes from RescueUnlockCardLambda4's branch 2, which disables it
                // while the busy state (state here) is true.
                RecoverActionRow(
                    null,
                    viewAsStart,
                    { RescueUnlockCardLambda4(person, coroutineScope, host, state, status, statusColor)() },
                )
            }

            else -> {
                val text = subject as String
                val session = target as TerminalSession
                val freeze = extra as SelectionFreeze
                val lines = source as State<*>
                val model = owner as SessionsViewModel
                with(scope as BoxWithConstraintsScope) {
                    // Terminal grid size from the available space, never below 80x24.
                    val cols = maxOf(80, ((maxWidth.value - 32) / 6.6f).toInt())
                    // For example, a maxHeight of 500dp gives about 34.97, so 34 rows, while the
                    // 240dp scrollback height would give 16, which is raised to 24.
                    val rows = maxOf(24, (maxHeight.value / 14.299999f).toInt())
                    // The effect restarts whenever cols, rows or text changes. Its block is
                    // remembered per session and size, so a resize both relaunches the effect and
                    // builds a new block.
                    LaunchedEffect(cols, rows, text, remember(session, cols, rows) {
                        TerminalSizeEffect(session, cols, rows)
                    })
                    // shown starts as a copy of the current lines and is reset only when text
                    // changes. The effect below keeps it updated, and the view draws from shown
                    // rather than from lines.
                    val shown = remember(text) { mutableStateOf(lines.value) }
                    val hold = remember(text) { PressHold() }
                    // This effect restarts whenever the lines, the freeze flag or the held flag
                    // changes, and receives all four objects it updates from.
                    LaunchedEffect(lines.value, freeze.frozen, hold.held, remember(freeze, hold, shown, lines) {
                        TerminalShownLinesEffect(freeze, hold, lines, shown)
                    })
                    // Restarts only when the frozen flag flips.
                    LaunchedEffect(freeze.frozen, remember(freeze) { TerminalFreezeEffect(freeze) })
                    // Each pointerInput is keyed on its own object, so its gesture handler
                    // restarts only when freeze or hold is replaced.
                    SelectionContainer(
                        Modifier
                            .pointerInput(freeze, LinkTapObserveLambda(7, freeze))
                            .pointerInput(hold, LinkTapObserveLambda(6, hold)),
                    ) {
                        TerminalViewLambda20(model, text, shown, state)()
                    }
                    // The badge appears only while frozen and is pinned to the top-end corner. The
                    // outer padding offsets it from the corner, and the inner 8×4dp padding sits
                    // inside its border. Its click handler is remembered per freeze.
                    if (freeze.frozen) {
                        val accent = Seq1.Lilac
                        Text(
                            text = "PAUSED WHILE SELECTING \u00b7 RESUME",
                            modifier = Modifier
                                .align(Alignment.TopEnd)
                                .padding(8.dp)
                                .background(Seq1.TermBg, RoundedCornerShape(4.dp))
                                .border(1.dp, accent.copy(alpha = 0.4f), RoundedCornerShape(4.dp))
                                .clickable(onClick = remember(freeze) {
                                    `WorkManagerImpl$$ExternalSyntheticLambda0`(13, freeze)
                                })
                                .padding(horizontal = 8.dp, vertical = 4.dp)
                                .semantics(properties = remember { ChatLogLambda0(14) }),
                            color = accent,
                            style = mono(9, tracking = Track.widest),
                        )
                    }
                }
            }
        }
    }
}
