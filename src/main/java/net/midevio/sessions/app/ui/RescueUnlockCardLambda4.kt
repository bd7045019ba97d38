/*
 * Packs five composable bodies into one class, each selected by classId. As in
 * RescueUnlockCardLambda1, each secondary constructor fixes a classId and places its arguments
 * into untyped slots in its own order, and invoke casts them back per branch. Branch 1 and the
 * else branch wrap a RescueUnlockCardLambda1 body and pass it the same state and objects. Branches
 * 0, 2 and 3 build single buttons whose enabled flags and labels come from states read on each
 * recomposition.
 */
package net.midevio.sessions.app.ui

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import kotlinx.coroutines.CoroutineScope
import net.midevio.sessions.app.AppHost
import net.midevio.sessions.app.SessionsViewModel
import net.midevio.sessions.core.RescueRelay
import net.midevio.sessions.core.TerminalSession

/** Buttons and card contents that share one class; [classId] picks which one runs. */
class RescueUnlockCardLambda4 private constructor(
    private val classId: Int,
    private val subject: Any?,
    private val source: Any?,
    private val owner: Any?,
    private val target: Any?,
    private val state: MutableState<*>,
    private val extra: Any?,
) {
    /**
     * Branch 3 slots: checked is state and sets the label, relay is subject, busy is source, scope
     * is owner, statusColor is target and status is extra.
     */
    constructor(
        checked: MutableState<*>,
        busy: MutableState<*>,
        status: MutableState<*>,
        statusColor: MutableState<*>,
        scope: CoroutineScope,
        relay: RescueRelay,
    ) : this(3, relay, busy, scope, statusColor, checked, status)

    /**
     * Here lines arrives as a MutableState but is read back as a State and handed on to
     * RescueUnlockCardLambda1's terminal constructor.
     */
    constructor(
        text: String,
        session: TerminalSession,
        freeze: SelectionFreeze,
        lines: MutableState<*>,
        model: SessionsViewModel,
        state: MutableState<*>,
    ) : this(4, text, lines, model, session, state, freeze)

    constructor(
        words: List<*>,
        entries: SnapshotStateList<*>,
        status: MutableState<*>,
        startAction: () -> Unit,
        phrase: List<*>,
        endAction: () -> Unit,
    ) : this(1, words, entries, phrase, endAction, status, startAction)

    /**
     * Branch 0 stores keyText as state, which is the same state that RescueUnlockCardLambda1's
     * unlock row passes in.
     */
    constructor(
        action: Function1<*, *>,
        request: State<*>,
        scope: CoroutineScope,
        session: TerminalSession,
        keyText: MutableState<*>,
        ready: State<*>,
    ) : this(0, action, request, scope, session, keyText, ready)

    constructor(
        person: Person,
        scope: CoroutineScope,
        host: AppHost,
        busy: MutableState<*>,
        status: MutableState<*>,
        statusColor: MutableState<*>,
    ) : this(2, person, host, scope, statusColor, busy, status)

    @Composable
    operator fun invoke() {
        when (classId) {
            0 -> {
                val action = subject as Function1<*, *>
                val request = source as State<*>
                val scope = owner as CoroutineScope
                val session = target as TerminalSession
                val ready = extra as State<*>
                // Both conditions must hold. For example, key text of only spaces leaves the
                // button disabled even when ready is true. The key text must be a non-null String
                // for the cast.
                val enabled = (state.value as String).isNotBlank() && ready.value as Boolean
                RecoverButton(
                    label = "UNLOCK",
                    testTag = "rescue-unlock-paper-go",
                    enabled = enabled,
                    onClick = remember(action, request, scope, session) {
                        SigningCardLambda6(action, state, scope, request, session, 4)
                    },
                )
            }

            1 -> {
                val words = subject as List<*>
                val entries = source as SnapshotStateList<*>
                val startAction = extra as () -> Unit
                val phrase = owner as List<*>
                val endAction = target as () -> Unit
                Para("Type these words from your paper, so we know it is right before you rely on it.")
                // The card body receives the card's column scope as this and runs
                // RescueUnlockCardLambda1's word-check branch with the same slots.
                RecoverCard("FROM YOUR PAPER", "firstrun-check-card") {
                    RescueUnlockCardLambda1(words, entries, state, startAction, phrase, endAction)(this)
                }
            }

            2 -> {
                val person = subject as Person
                val scope = owner as CoroutineScope
                val host = source as AppHost
                val status = extra as MutableState<*>
                val statusColor = target as MutableState<*>
                RecoverButton(
                    label = "VIEW AS ${person.name.substringBefore(' ').uppercase()}",
                    testTag = "people-view-as-open",
                    enabled = !(state.value as Boolean),
                    onClick = remember(scope, host, person) {
                        GatesScreenLambda14(scope, state, status, statusColor, host, person, 4)
                    },
                )
            }

            3 -> {
                val scope = owner as CoroutineScope
                val relay = subject as RescueRelay
                val busy = source as MutableState<*>
                val status = extra as MutableState<*>
                val statusColor = target as MutableState<*>
                RecoverButton(
                    label = if (state.value as Boolean) "REFRESH" else "CHECK",
                    testTag = "restore-progress-check",
                    enabled = !(busy.value as Boolean),
                    onClick = remember(scope, relay) {
                        // This call passes six arguments in a different order from branch 2's
                        // seven-argument call to the same class.
                        GatesScreenLambda14(busy, status, statusColor, state, scope, relay)
                    },
                )
            }

            else -> {
                val text = subject as String
                val session = target as TerminalSession
                val freeze = extra as SelectionFreeze
                val lines = source as State<*>
                val model = owner as SessionsViewModel
                // BoxWithConstraints provides the scope that RescueUnlockCardLambda1 casts to
                // BoxWithConstraintsScope. With fillMaxSize, the full available area becomes the
                // constraints that set the terminal's columns and rows.
                BoxWithConstraints(Modifier.fillMaxSize()) {
                    RescueUnlockCardLambda1(text, session, freeze, lines, model, state)(this)
                }
            }
        }
    }
}
