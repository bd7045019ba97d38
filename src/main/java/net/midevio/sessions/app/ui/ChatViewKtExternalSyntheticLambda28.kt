/*
 * Holds up to three captured values and runs one of thirteen one-argument bodies, chosen by the
 * class id fixed at construction. Each body casts `f$0`, `f$1` and `f$2` back to the types it
 * expects, so an object must be built with the id that matches what it captured. Some bodies
 * update Compose state and call back, some launch coroutines on a captured scope, and some fill a
 * lazy list from the argument. One body returns a changed copy of a job, and one returns an object
 * that holds a drop target it has just registered.
 */
package net.midevio.sessions.app.ui

import androidx.compose.animation.`Scale$$ExternalSyntheticOutline0`
import androidx.compose.foundation.lazy.LazyListIntervalContent
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.internal.ComposableLambdaImpl
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.autofill.`AndroidAutofillManager$requestAutofill$1`
import androidx.compose.ui.platform.ClipboardManager
import androidx.work.impl.`WorkerWrapperKt$awaitWithin$2$1`
import java.time.Instant
import java.util.ArrayList
import java.util.LinkedHashMap
import java.util.concurrent.atomic.AtomicReference
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import net.midevio.kit.ui.`LoginScreenKt$$ExternalSyntheticLambda3`
import net.midevio.sessions.app.`PaneRules$sorted$$inlined$sortedBy$1`
import net.midevio.sessions.app.SessionsViewModel
import net.midevio.sessions.app.jobs.DurableJobs.Job
import net.midevio.sessions.app.jobs.DurableJobs.Status
import net.midevio.sessions.app.voice.LocalRecording
import net.midevio.sessions.app.voice.Recordings
import net.midevio.sessions.core.Gate
import net.midevio.sessions.core.QueuePool
import net.midevio.sessions.core.TerminalSession
import okhttp3.Request.Builder
import okhttp3.WebSocket

// Several one-argument lambdas share this class; `$r8$classId` selects the body that runs.
@Suppress("UNCHECKED_CAST")
class `ChatViewKt$$ExternalSyntheticLambda28` : (Any?) -> Any? {
    /**
     * Ids 0 to 12 have their own branch; any other id falls through to the last branch, which
     * expects a selection freeze, a scope and a session.
     */
    @JvmField val `$r8$classId`: Int
    @JvmField val `f$1`: Any?
    @JvmField val `f$0`: Any?
    @JvmField val `f$2`: Any?

    constructor(state: MutableState<*>, manager: ClipboardManager, state1: MutableState<*>) {
        // Fixes id 7: `f$1` holds the list state, `f$0` the clipboard manager and `f$2` the flag
        // that adds a trailing item.
        this.`$r8$classId` = 7
        this.`f$1` = state
        this.`f$0` = manager
        this.`f$2` = state1
    }

    /**
     * The second argument goes into `f$2` and the state into `f$1`, so this constructor does not
     * store its arguments in slot order.
     */
    constructor(first: Any?, second: Any?, state: MutableState<*>, classId: Int) {
        this.`$r8$classId` = classId
        this.`f$0` = first
        this.`f$2` = second
        this.`f$1` = state
    }

    /**
     * Stores its arguments in slot order, so `f$0`, `f$1` and `f$2` get the first, second and
     * third arguments.
     */
    constructor(first: Any?, second: Any?, third: Any?, classId: Int) {
        this.`$r8$classId` = classId
        this.`f$0` = first
        this.`f$1` = second
        this.`f$2` = third
    }

    /**
     * Fixes id 1: the builder goes into `f$1`, the counter into `f$2` and the socket callback into
     * `f$0`.
     */
    constructor(builder: Builder, ref: Ref.IntRef, function: Function1<*, *>) {
        this.`$r8$classId` = 1
        this.`f$1` = builder
        this.`f$2` = ref
        this.`f$0` = function
    }

    override fun invoke(p0: Any?): Any? {
        val unit = Unit
        when (this.`$r8$classId`) {
            0 -> {
                val function = this.`f$0` as ((String) -> Unit)?
                val state = this.`f$1` as MutableState<Boolean>
                val state1 = this.`f$2` as MutableState<Boolean>
                val s = p0 as String
                // Both flags are cleared before the string is passed on, so the callback already
                // sees them as false.
                state.value = false
                state1.value = false
                // With no callback, the body only clears the two flags.
                if (function != null) {
                    function.invoke(s)
                }
                return unit
            }
            1 -> {
                val builder = this.`f$1` as Builder
                val ref = this.`f$2` as Ref.IntRef
                val function = this.`f$0` as (WebSocket) -> Unit
                val socket = p0 as WebSocket
                (builder.body as AtomicReference<WebSocket>).set(socket)
                val tags = builder.tags as MutableStateFlow<Boolean>
                tags.value = true
                ref.element = 0
                function.invoke(socket)
                return unit
            }
            2 -> {
                val f = this.`f$0` as Float?
                val status = this.`f$1` as Status
                val s = this.`f$2` as String?
                val job = p0 as Job
                // A null fraction keeps the job's own value. If the job's fraction is 0.4 and `f`
                // is null, it stays 0.4. The message is always replaced, even with null.
                return job.copy(status = status, fraction = f ?: job.fraction, message = s)
            }
            3 -> {
                val region = this.`f$0` as Region
                val s = this.`f$2` as String
                val state = this.`f$1` as MutableState<*>
                // The new target is added to the shared `ComposerDrop.targets` list. Its callback
                // captures `state`, and the object returned holds the same target.
                val target = ComposerDrop.Target(region, s, `LoginScreenKt$$ExternalSyntheticLambda3`(6, state))
                ComposerDrop.targets.add(target)
                return `ChatViewKt$ChatBody$lambda$38$0$$inlined$onDispose$1`(12, target)
            }
            4 -> {
                val gates = this.`f$0` as List<Gate>
                val state = this.`f$1` as MutableState<*>
                val state1 = this.`f$2` as State<*>
                val content = p0 as LazyListIntervalContent
                GateRules.known
                // Group the gates by label, keeping first-seen order.
                val map = LinkedHashMap<String, MutableList<Gate>>()
                for (gate in gates) {
                    val label = gate.label
                    var group = map[label]
                    if (group == null) {
                        group = ArrayList()
                        map[label] = group
                    }
                    group.add(gate)
                }
                // Each group is sorted on its own with comparator 4, and then the list of groups
                // is sorted with comparator 3. The order is not set in the map.
                val list = ArrayList<Pair<String, List<Gate>>>(map.size)
                for ((key, value) in map) {
                    val comparator = `Wordmarks$find$$inlined$sortedBy$1`(4)
                    val sorted = value.sortedWith(`PaneRules$sorted$$inlined$sortedBy$1`(6, comparator))
                    list.add(Pair(key, sorted))
                }
                val comparator = `Wordmarks$find$$inlined$sortedBy$1`(3)
                for (pair in list.sortedWith(`PaneRules$sorted$$inlined$sortedBy$1`(5, comparator))) {
                    val first = pair.first
                    val second = pair.second
                    val s = `Scale$$ExternalSyntheticOutline0`.m("sys-", first)
                    // For each group, one header item is added, followed by one item per gate. For
                    // example, gates labelled A, B, A give a group A of two gates and a group B of
                    // one gate, which makes two headers and three gate rows.
                    val header = `GatesScreenKt$$ExternalSyntheticLambda0`(0, first, second)
                    content.item(s, null, ComposableLambdaImpl(2092912708, true, header))
                    val keyOf = `ListPaneKt$$ExternalSyntheticLambda2`(6)
                    val size = second.size
                    // Item keys come from `keyOf` applied to the gates in this group, so the keys
                    // depend only on this group's list.
                    val keyFactory = `WorkerWrapperKt$awaitWithin$2$1`(16, keyOf, second)
                    val typeFactory = `QueuesScreenKt$poolTasks$$inlined$items$default$3`(1, second)
                    val itemContent = `QueuesScreenKt$poolTasks$$inlined$items$default$4`(second, state, state1, 3)
                    content.items(size, keyFactory, typeFactory, ComposableLambdaImpl(-632812321, true, itemContent))
                }
                return unit
            }
            5 -> {
                val list = this.`f$0` as SnapshotStateList<Attachment>
                val state = this.`f$1` as MutableState<Boolean>
                val state1 = this.`f$2` as MutableState<Any?>
                val attachment = p0 as Attachment
                list.add(attachment)
                state.value = true
                state1.value = null
                return unit
            }
            6 -> {
                val gate = this.`f$0` as Gate
                val state = this.`f$1` as MutableState<String>
                val state1 = this.`f$2` as MutableState<Any?>
                val s = p0 as String
                state.value = s
                if (!s.isBlank() && !gate.isAction) {
                    state1.value = null
                }
                return unit
            }
            7 -> {
                val state = this.`f$1` as State<List<Any?>>
                val manager = this.`f$0` as ClipboardManager
                val state1 = this.`f$2` as State<Boolean>
                val content = p0 as LazyListIntervalContent
                // The list is read once, so the item count and the per-item content use the same
                // snapshot.
                val value = state.value
                val keyOf = `ListPaneKt$$ExternalSyntheticLambda2`(19)
                val size = value.size
                val keyFactory = `WorkerWrapperKt$awaitWithin$2$1`(20, keyOf, value)
                val typeFactory = `QueuesScreenKt$poolTasks$$inlined$items$default$3`(4, value)
                val itemContent = `AndroidAutofillManager$requestAutofill$1`(1, value, manager)
                content.items(size, keyFactory, typeFactory, ComposableLambdaImpl(-632812321, true, itemContent))
                // The trailing item is added only while the flag is true when the list is built.
                if (state1.value) {
                    content.item(null, null, ListPaneKt.`lambda$1048126159`)
                }
                return unit
            }
            8 -> {
                val list = this.`f$0` as ArrayList<*>
                val instant = this.`f$1` as Instant
                val map = this.`f$2` as SnapshotStateMap<*, *>
                val content = p0 as LazyListIntervalContent
                // Hands the captured list, instant and map to `poolTasks` under the section name
                // "orphans".
                QueuesScreenKt.poolTasks(content, "orphans", list, instant, map)
                return unit
            }
            9 -> {
                val pool = this.`f$0` as QueuePool
                val function = this.`f$2` as (QueuePool, Int) -> Unit
                val state = this.`f$1` as MutableState<Any?>
                val value = p0 as Int
                // The state is cleared on every pick. The callback runs only when the value
                // differs: if `round_minutes` is 15, picking 15 makes no call.
                state.value = null
                if (value != pool.round_minutes) {
                    function.invoke(pool, value)
                }
                return unit
            }
            10 -> {
                val recording = this.`f$0` as LocalRecording
                val state = this.`f$1` as State<String>
                val state1 = this.`f$2` as MutableState<Boolean>
                val id = recording.id
                val value = state.value
                // If no recording has this id, nothing is written, but the flag below is still
                // cleared.
                val found = Recordings.find(id)
                if (found != null) {
                    // The label is trimmed, and a blank label is stored as null. For example, "
                    // Demo " becomes "Demo", and "  " becomes null.
                    val s = value.trim()
                    Recordings.write(found.copy(label = if (s.length == 0) null else s))
                }
                state1.value = false
                return unit
            }
            11 -> {
                val scope = this.`f$0` as CoroutineScope
                val session = this.`f$2` as TerminalSession
                val state = this.`f$1` as MutableState<*>
                val s = p0 as String
                // The session work runs in a launched coroutine, so this returns at once.
                scope.launch(block = `RescueScreenKt$RescueTerminal$2$5$1$1`(session, s, state, null))
                return unit
            }
            12 -> {
                val scope = this.`f$0` as CoroutineScope
                val state = this.`f$1` as MutableState<Boolean>
                val model = this.`f$2` as SessionsViewModel
                val uris = p0 as List<*>
                // Empty lists are ignored, and so is any call made while the flag is already true.
                // The flag is set before the launch, so a second call that comes at once is
                // dropped.
                if (!uris.isEmpty() && !state.value) {
                    state.value = true
                    scope.launch(block = `RootScreenKt$OwnerRootScreen$attach$1$1$1`(model, uris, state, null))
                }
                return unit
            }
            else -> {
                val freeze = this.`f$0` as SelectionFreeze
                val scope = this.`f$1` as CoroutineScope
                val session = this.`f$2` as TerminalSession
                val key = p0 as String
                // The freeze is lifted before the key is sent through the launched coroutine.
                freeze.frozen = false
                scope.launch(block = `TerminalViewKt$TerminalBody$1$6$1$1`(session, key, null))
                return unit
            }
        }
    }
}
