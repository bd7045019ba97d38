/*
 * Renders one of three composable bodies, chosen by fnId: a reaction picker, a refresh link, or a
 * two-line row describing a rescue action. f0 and f1 hold values specific to each branch and are
 * cast back inside it. f2 and f3 are shared states that the callbacks receive and that the rescue
 * row reads to pick its wording. Callbacks are kept in the composer's remembered slot and rebuilt
 * only when the instances they are keyed on change.
 */
package net.midevio.sessions.app.ui

import androidx.compose.animation.`Scale$$ExternalSyntheticOutline0`
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnKt
import androidx.compose.material3.TextKt
import androidx.compose.runtime.AnchoredGroupPath
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.Modifier_jvmKt
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.node.ComposeUiNode
import kotlinx.coroutines.CoroutineScope
import net.midevio.kit.android.AmberSignInExternalSyntheticLambda0
import net.midevio.kit.ui.Seq1
import net.midevio.kit.ui.TypeKt
import net.midevio.sessions.core.SessionsApi

// fnId 0 shows the reaction picker, 1 the refresh link, any other value a rescue action row.
class ChatViewLambda26(
    @JvmField val f0: Any?,
    @JvmField val f1: Any?,
    @JvmField val f2: MutableState<*>,
    @JvmField val f3: MutableState<*>,
    fnId: Int,
) : Function3<Any?, Any?, Any?, Any?> {
    @JvmField
    val fnId: Int = fnId

    override fun invoke(o: Any?, o1: Any?, o2: Any?): Any? {
        // Empty is the sentinel that rememberedValue returns when nothing has been stored at this
        // slot, which forces the first build.
        val policy = Composer.Companion.Empty
        val state: State<*> = f3
        val state1: State<*> = f2
        when (fnId) {
            0 -> {
                val list = f0 as List<*>
                val function = f1 as Function1<*, *>
                val impl1 = o1 as ComposerImpl
                // Only the callback is checked, so a new list on its own reuses the stored
                // ChatViewLambda28.
                val changed = impl1.changed(function)
                var remembered = impl1.rememberedValue()
                if (changed || remembered === policy) {
                    remembered = ChatViewLambda28(function, state1, state, 0)
                    impl1.updateRememberedValue(remembered)
                }
                ChatViewKt.ReactionPicker(list, remembered as Function1<*, *>, impl1, 0)
            }
            1 -> {
                val scope = f0 as CoroutineScope
                val api = f1 as SessionsApi
                val impl = o1 as ComposerImpl
                val intValue = o2 as Int
                // Bits 0 and 4 of o2 decide skipping: a value of 16 lets the composer skip,
                // keeping the previous link.
                if (impl.shouldExecute(intValue and 1, (intValue and 0x11) != 16)) {
                    val changed = impl.changedInstance(scope) or impl.changedInstance(api)
                    var remembered = impl.rememberedValue()
                    if (changed || remembered === policy) {
                        // Rebuilt only when the scope or api instance changes.
                        val lambda = AmberSignInExternalSyntheticLambda0(scope, api, f2, f3, 4)
                        impl.updateRememberedValue(lambda)
                        remembered = lambda
                    }
                    RecoverUiKt.RecoverLink("REFRESH", "principals-refresh", remembered as Function0<*>, impl, 54)
                } else {
                    impl.skipToGroupEnd()
                }
            }
            else -> {
                val action = f0 as RescueAction
                val plan = f1 as ReinstallPlan?
                val impl = o1 as ComposerImpl
                val intValue = o2 as Int
                if (impl.shouldExecute(intValue and 1, (intValue and 0x11) != 16)) {
                    val start = Arrangement.Start
                    // A column measured with 2 spacing and start alignment, emitted as a layout
                    // node by hand.
                    val columnPolicy = ColumnKt.columnMeasurePolicy(Arrangement.SpacedAligned(2),
                        Alignment.Companion.Start, impl, 6)
                    val compoundKeyHash = impl.compoundKeyHash
                    val map = impl.currentCompositionLocalScope()
                    val modifier = Modifier_jvmKt.materializeModifier(impl, Modifier)
                    val constructor = ComposeUiNode.Companion.Constructor
                    // Node emission must keep this order. Start the reusable node, then create it
                    // on first insert or reuse it. Next set the policy, locals, key hash and
                    // modifier, and close it with end(true) after the two texts.
                    impl.startReusableNode()
                    if (impl.inserting) {
                        impl.createNode(constructor)
                    } else {
                        impl.useNode()
                    }
                    AnchoredGroupPath.set_impl(impl, columnPolicy, ComposeUiNode.Companion.SetMeasurePolicy)
                    AnchoredGroupPath.set_impl(impl, map, ComposeUiNode.Companion.SetResolvedCompositionLocals)
                    val setKeyHash = ComposeUiNode.Companion.SetCompositeKeyHash
                    // The key hash is written only on insert or when the stored value differs from
                    // the current hash.
                    if (impl.inserting || impl.rememberedValue() != compoundKeyHash) {
                        `Scale$$ExternalSyntheticOutline0`.m(compoundKeyHash, impl, compoundKeyHash, setKeyHash)
                    }
                    AnchoredGroupPath.set_impl(impl, modifier, ComposeUiNode.Companion.SetModifier)
                    val title = action.title
                    val detail = action.detail
                    val reinstall = action.reinstall
                    val id = action.id
                    val style = TypeKt.`mono_kncR6DU$default`(12, null, 0L, 6)
                    val display = Seq1.Display
                    // The title is drawn at 90% of the Display color in size 12 mono; the
                    // description below it uses size 10 mono.
                    TextKt.Text__4IGK_g(title, null, Color.`copy_wmQWz5c$default`(display, 0.9f), 0L, null, 0L, null,
                        0L, 0, false, 0, 0, style, impl, 0, 0, 65530)
                    val s: String
                    // The wording depends on whether f2 holds this action's id. Take reinstall
                    // true, a plan with gb 64 and a blank model: a pending id gives "Tap CONFIRM
                    // to erase 64 GB disk and restore SEQ1.", and no pending id gives "Erases 64
                    // GB unknown model · serial …". Without a plan, a reinstall shows the
                    // finding-disk text while f3 holds a non-null value. Failing that, a pending
                    // id asks for a second tap, and anything else falls back to detail.
                    if (reinstall && plan != null && (state1.value as String?) == id) {
                        val gb = plan.gb
                        val model = plan.model
                        s = "Tap CONFIRM to erase $gb GB ${if (model.isBlank()) "disk" else model} and restore SEQ1."
                    } else if (reinstall && plan != null) {
                        val gb = plan.gb
                        val model = plan.model
                        val modelName = if (model.isBlank()) "unknown model" else model
                        val serial = plan.serial
                        val path = plan.path
                        s = "Erases $gb GB $modelName \u00b7 serial $serial ($path)."
                    } else {
                        s = if (reinstall && (state.value as String?) != null) {
                            "Finding the disk. Its details appear here and below."
                        } else if ((state1.value as String?) == id) {
                            "Tap again to confirm."
                        } else {
                            detail
                        }
                    }
                    val style1 = TypeKt.`mono_kncR6DU$default`(10, null, 0L, 6)
                    TextKt.Text__4IGK_g(s, null,
                        if ((state1.value as String?) == id) Seq1.Amber300
                        else Color.`copy_wmQWz5c$default`(display, 0.45f),
                        0L, null, 0L, null, 0L, 2, false, 2, 0, style1, impl, 0, 3120, 55290)
                    impl.end(true)
                } else {
                    impl.skipToGroupEnd()
                }
            }
        }
        return Unit
    }
}
