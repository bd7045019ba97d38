/*
 * Builds composable content for two screens from one class. fnId 0 lays out the chat as a padded
 * lazy column, and fnId 1 passes its stored values on to RecoverScreen. Each secondary constructor
 * fixes fnId and packs its arguments into the shared f0–f11 slots in its own order. invoke casts
 * those slots back by the same positions, so reordering either constructor means changing the
 * matching branch as well. The column's item content is built by ChatViewLambda27 and kept in the
 * composer's remembered slot between recompositions.
 */
package net.midevio.sessions.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValuesImpl
import androidx.compose.foundation.layout.SizeKt
import androidx.compose.foundation.lazy.LazyDslKt
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.AnchoredGroupPath
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.ParcelableSnapshotMutableLongState
import kotlinx.coroutines.CoroutineScope
import net.midevio.sessions.app.AppHost
import net.midevio.sessions.core.RescueRelay
import okhttp3.OkHttpClient

// fnId 0 renders the chat message column, any other value renders the recover screen.
class ChatViewLambda20 private constructor(
    @JvmField val fnId: Int,
    @JvmField val f0: Any?,
    @JvmField val f1: Boolean,
    @JvmField val f2: Any?,
    @JvmField val f3: Any?,
    @JvmField val f4: Any?,
    @JvmField val f5: Any?,
    @JvmField val f6: Any?,
    @JvmField val f7: String,
    @JvmField val f8: String,
    @JvmField val f9: Any?,
    @JvmField val f10: Any?,
    @JvmField val f11: Any?,
) : Function2<Any?, Any?, Any?> {

    /**
     * Fixes fnId to 0. The list state goes to f0 and the flag to f1. The three lists go to f2, f5
     * and f6, the two strings to f7 and f8, and state3 to f11.
     */
    constructor(
        state: LazyListState,
        z: Boolean,
        list: List<*>,
        scope: CoroutineScope,
        state1: MutableState<*>,
        list1: List<*>,
        list2: List<*>,
        s: String,
        s1: String,
        set: HashSet<*>,
        state2: ParcelableSnapshotMutableLongState,
        state3: MutableState<*>,
    ) : this(0, state, z, list, scope, state1, list1, list2, s, s1, set, state2, state3)

    /**
     * Fixes fnId to 1. client is stored in f5, pair in f6, function1 and function2 in f3 and f4,
     * bs in f9, relay in f10 and s2 in f11.
     */
    constructor(
        host: AppHost,
        z: Boolean,
        function: Function0<*>,
        client: OkHttpClient,
        s: String,
        s1: String,
        pair: Pair<*, *>,
        function1: Function0<*>,
        function2: Function0<*>,
        s2: String,
        bs: ByteArray,
        relay: RescueRelay,
        flags: Int,
    ) : this(1, host, z, function, function1, function2, client, pair, s, s1, bs, relay, s2)

    override fun invoke(o: Any?, o1: Any?): Any? {
        when (fnId) {
            0 -> {
                val state = f0 as LazyListState
                val list = f2 as List<*>
                val scope = f3 as CoroutineScope
                val state1 = f4 as MutableState<*>
                val list1 = f5 as List<*>
                val list2 = f6 as List<*>
                val set = f9 as HashSet<*>
                val state2 = f10 as ParcelableSnapshotMutableLongState
                val state3 = f11 as MutableState<*>
                val impl = o as ComposerImpl
                val intValue = o1 as Int
                // The low bits of o1 carry the caller's change state. When they equal 2 and
                // shouldExecute returns false, the previous output is kept by skipping to the
                // group end.
                if (impl.shouldExecute(intValue and 1, (intValue and 3) != 2)) {
                    // fillMaxWidth is applied on top of the full-height modifier, so the column
                    // fills both directions. Its contents get 12 on every side and 8 between
                    // items.
                    val modifier = SizeKt.fillMaxWidth(SizeKt.FillWholeMaxHeight, 1.0f)
                    val f = 12f
                    val padding = PaddingValuesImpl(f, f, f, f)
                    val start = Arrangement.Start
                    val aligned = Arrangement.SpacedAligned(8)
                    val z = f1
                    val s = f7
                    val s1 = f8
                    val changed = impl.changed(z) or impl.changedInstance(list) or impl.changedInstance(scope) or
                        impl.changed(state1) or impl.changedInstance(list1) or impl.changedInstance(list2) or
                        impl.changed(s) or impl.changed(s1) or impl.changedInstance(set) or impl.changed(state2)
                    // The content lambda is rebuilt when any checked input has changed or nothing
                    // is stored yet (the Empty sentinel). Otherwise it is reused, so LazyColumn
                    // sees the same instance across unchanged recompositions.
                    var remembered = impl.rememberedValue()
                    if (changed || remembered === Composer.Companion.Empty) {
                        val lambda = ChatViewLambda27(z, list, list1, list2, scope, state3, state1, s, s1, set, state2)
                        impl.updateRememberedValue(lambda)
                        remembered = lambda
                    }
                    LazyDslKt.LazyColumn(28038, 480, null, null, aligned, padding, state, impl, null, modifier,
                        remembered as Function1<*, *>, true, false)
                } else {
                    impl.skipToGroupEnd()
                }
            }
            else -> {
                val host = f0 as AppHost
                val function = f2 as Function0<*>
                val client = f5 as OkHttpClient
                val pair = f6 as Pair<*, *>
                val function1 = f3 as Function0<*>
                val function2 = f4 as Function0<*>
                val s = f11 as String
                val bs = f9 as ByteArray
                val relay = f10 as RescueRelay
                val impl = o as ComposerImpl
                o1 as Int
                // The changed flags for RecoverScreen come from a fixed value rather than from o1.
                val updateChangedFlags = AnchoredGroupPath.updateChangedFlags(817889665)
                RecoverScreenKt.RecoverScreen(host, f1, function, client, f7, f8, pair, function1, function2, s,
                    bs, relay, impl, updateChangedFlags)
            }
        }
        return Unit
    }
}
