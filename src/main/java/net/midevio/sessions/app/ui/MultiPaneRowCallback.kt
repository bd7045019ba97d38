/*
 * Bundles five captured values with a selector so one Function2 object can act as any of four
 * callbacks: recomposing a multi-pane row, emitting a servers recover button, emitting a check
 * button, or applying a pool selection. Each constructor fixes the selector and the order of the
 * stored values, and invoke casts them back according to that selector. In the three composable
 * cases target must be the Composer and value the change flags. In the pool case target is a
 * QueuePool and value is forwarded to the launched job.
 */
package net.midevio.sessions.app.ui

import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.ui.Modifier
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import net.midevio.sessions.app.PaneSlot
import net.midevio.sessions.app.SessionsViewModel
import net.midevio.sessions.core.QueuePool
import net.midevio.sessions.core.RescueRelay

class MultiPaneRowCallback private constructor(
    private val classId: Int,
    private val first: Any?,
    private val second: Any?,
    private val third: Any?,
    private val fourth: Any?,
    private val fifth: Any?
) : Function2<Any?, Int, Unit> {

    /**
     * The caller chooses the selector, so the caller must make the four values and the state match
     * the casts of the chosen branch; the state is stored as the fifth value.
     */
    constructor(first: Any?, second: Any?, third: Any?, fourth: Any?, state: MutableState<*>, classId: Int) :
        this(classId, first, second, third, fourth, state)

    /**
     * Selector 3 matches no numbered branch, so it reaches the pool-selection branch, which casts
     * the model from the first value and the scope from the second.
     */
    constructor(
        scope: CoroutineScope,
        state: MutableState<*>,
        model: SessionsViewModel,
        state1: MutableState<*>,
        state2: MutableState<*>
    ) : this(3, model, scope, state, state1, state2)

    /**
     * Selector 0; the changedFlags argument is not stored, and the branch passes
     * updateChangedFlags(1) in its place.
     */
    constructor(
        model: SessionsViewModel,
        slots: List<*>,
        cursor: String,
        region: Region,
        modifier: Modifier,
        changedFlags: Int
    ) : this(0, model, slots, cursor, region, modifier)

    /**
     * A selector whose stored values do not match that branch's casts fails at run time with a
     * ClassCastException.
     */
    override fun invoke(target: Any?, value: Int) {
        when (classId) {
            0 -> {
                val model = first as SessionsViewModel
                val slots = second as List<PaneSlot>
                val cursor = third as String
                val region = fourth as Region
                val modifier = fifth as Modifier
                MultiPaneRow(model, slots, cursor, region, modifier, target as Composer, updateChangedFlags(1))
            }
            1 -> {
                val scope = first as CoroutineScope
                val relay = second as RescueRelay
                val busyState = third as MutableState<*>
                val firstState = fourth as MutableState<*>
                val secondState = fifth as MutableState<*>
                val composer = target as Composer
                // The two low bits of value encode whether inputs changed. When they equal 2 the
                // first argument is false and the composer may skip the body. For example, value 2
                // passes false and allows a skip, while value 3 passes true.
                if (composer.shouldExecute((value and 3) != 2, value and 1)) {
                    val enabled = !(busyState.value as Boolean)
                    val invalid = composer.changedInstance(scope) or composer.changedInstance(relay)
                    var action = composer.rememberedValue()
                    // The action is built on first composition, when nothing is stored yet, or
                    // when the scope or relay instance changed; otherwise the stored action is
                    // reused, so the button gets the same callback object across recompositions.
                    if (invalid || action === Composer.Companion.Empty) {
                        action = SigningCardActions(relay, firstState, scope, busyState, secondState, 1)
                        composer.updateRememberedValue(action)
                    }
                    // The button is disabled while the busy state holds true; its value is cast to
                    // Boolean, so that state must hold a Boolean.
                    RecoverButton("SERVERS", "net-restore-servers", Tone.Plain, enabled, action as Function0<Unit>,
                        composer, 438, 0)
                } else {
                    composer.skipToGroupEnd()
                }
            }
            2 -> {
                val inputs = first as SnapshotStateList<String>
                val firstItems = second as List<*>
                val secondItems = third as List<*>
                val onChecked = fourth as Function0<Unit>
                val state = fifth as MutableState<*>
                val composer = target as Composer
                // Same skip rule as the servers button; with an empty inputs list, none returns
                // true and the button is enabled.
                if (composer.shouldExecute((value and 3) != 2, value and 1)) {
                    // Enabled only when no input is blank
                    val enabled = inputs.none { it.isBlank() }
                    // The non-short-circuit or makes every changed call run on each composition,
                    // so the composer's stored values are read in the same order every time; any
                    // change to either list, the inputs or the callback rebuilds the action.
                    val invalid = composer.changedInstance(firstItems) or composer.changedInstance(secondItems) or
                        composer.changed(inputs) or composer.changed(onChecked)
                    var action = composer.rememberedValue()
                    if (invalid || action === Composer.Companion.Empty) {
                        action = SigningCardActions(firstItems, secondItems, inputs, onChecked, state)
                        composer.updateRememberedValue(action)
                    }
                    RecoverButton("CHECK", "firstrun-check-submit", null, enabled, action as Function0<Unit>,
                        composer, 54, 4)
                } else {
                    composer.skipToGroupEnd()
                }
            }
            else -> {
                val scope = second as CoroutineScope
                val selected = third as MutableState<String>
                val model = first as SessionsViewModel
                val firstState = fourth as MutableState<*>
                val secondState = fifth as MutableState<*>
                val pool = target as QueuePool
                // The pool name is written before the job is launched, so the selection updates at
                // once, independent of when the job runs.
                selected.value = pool.pool
                scope.launch(
                    block = SetPoolRoundJob(model, pool, value, firstState, scope, secondState, selected)
                )
            }
        }
    }
}
