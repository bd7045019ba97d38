package net.midevio.sessions.app.ui

import androidx.compose.animation.core.spring
import androidx.compose.foundation.layout.maybeCachedBoxMeasurePolicy
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyItemScopeImpl
import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.State
import androidx.compose.runtime.Updater
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.materializeModifier
import androidx.compose.ui.node.ComposeUiNode
import androidx.compose.ui.node.ComposeUiNode.Companion.SetModifier
import androidx.compose.ui.node.ComposeUiNode.Companion.SetResolvedCompositionLocals
import androidx.compose.ui.node.ComposeUiNode.Companion.SetMeasurePolicy
import androidx.compose.ui.node.ComposeUiNode.Companion.SetCompositeKeyHash
import androidx.compose.ui.node.ComposeUiNode.Companion.Constructor
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import kotlin.jvm.functions.Function4
import net.midevio.sessions.app.CloseStage
import net.midevio.sessions.app.PaneSelection
import net.midevio.sessions.app.SessionsViewModel
import net.midevio.sessions.core.HealTaskInfo
import net.midevio.sessions.core.SessionEntry
import net.midevio.sessions.core.StateFrame

/** Item content of the session list: each entry is shown as a [SessionCard] inside an animated,
 *  width-capped box. */
class SessionListItemContent(
    private val items: List<SessionEntry>,
    private val wide: Boolean,
    private val frame: StateFrame,
    private val multi: Boolean,
    private val vm: SessionsViewModel,
    private val onDictate: (String) -> Unit,
    private val selectedDelegate: State<String?>,
    private val panesDelegate: State<PaneSelection>,
    private val newSessionDelegate: State<String?>,
    private val connectedDelegate: State<Boolean>,
    private val healDelegate: State<Map<String, HealTaskInfo>>,
    private val closeStageDelegate: State<Map<String, CloseStage>>,
    private val forcedIdleDelegate: State<Set<String>>,
    private val dictationDelegate: State<Pair<String?, String?>>
) : Function4<LazyItemScopeImpl, Int, ComposerImpl, Int, Unit> {
    override fun invoke(scope: LazyItemScopeImpl, index: Int, composer: ComposerImpl, changed: Int) {
        var changed = changed
        // If the caller passed no change info for scope, the composer decides: bit 0x4 marks it
        // changed, 0x2 unchanged.
        if ((changed and 0x6) == 0) {
            changed = changed or if (composer.changed(scope)) 0x4 else 0x2
        }
        // Same for index in bits 0x30: 0x20 means changed, 0x10 unchanged.
        if ((changed and 0x30) == 0) {
            changed = changed or if (composer.changed(index)) 0x20 else 0x10
        }
        // The body is skipped only when the flags show no forced run and scope and index
        // unchanged.
        if (composer.shouldExecute(changed and 0x1, changed and 0x93 != 0x92)) {
            val entry = items[index]
            // A fixed key keeps the group matched across recompositions; endReplaceGroup must
            // close it.
            composer.startReplaceGroup(-972301823)
            // Box node around the card, emitted directly on the composer.
            val modifier = with(scope) {
                // A visibility threshold of 1 px lets the placement spring settle at a
                // single-pixel offset.
                Modifier.animateItem(
                    fadeInSpec = spring(stiffness = 400f),
                    placementSpec = spring(stiffness = 400f, visibilityThreshold = IntOffset(1, 1)),
                    fadeOutSpec = spring(stiffness = 400f)
                )
            }.widthIn(max = if (wide) 1000.dp else 576.dp)
            val measurePolicy: MeasurePolicy = maybeCachedBoxMeasurePolicy(Alignment.TopStart, false)
            val compoundKeyHash = composer.compoundKeyHash
            val localMap = composer.currentCompositionLocalMap
            val materialized = composer.materializeModifier(modifier)
            // A node is created on first insertion and reused afterwards; endNode must balance
            // this.
            composer.startReusableNode()
            if (composer.inserting) {
                composer.createNode(Constructor)
            } else {
                composer.useNode()
            }
            // Each setter applies on insertion or when its value differs from the last
            // composition.
            val updater = Updater<ComposeUiNode>(composer)
            updater.set(measurePolicy, SetMeasurePolicy)
            updater.set(localMap, SetResolvedCompositionLocals)
            updater.set(compoundKeyHash, SetCompositeKeyHash)
            updater.set(materialized, SetModifier)
            val name = entry.name
            val isSelected = name == selectedDelegate.value
            // Open in another pane but not the selected one.
            val isConcurrent = multi && name != selectedDelegate.value && panesDelegate.value.has(name)
            // One-based slot number, e.g. the first pane gives 1; null outside multi-pane mode.
            val paneSlot = if (multi && panesDelegate.value.has(name)) panesDelegate.value.slots.indexOfFirst { it.session == name } + 1 else null
            val isJustOpened = name == newSessionDelegate.value
            val connected = connectedDelegate.value
            // Passing 0 makes SessionCard compare its own arguments.
            SessionCard(
                vm, entry, frame, isSelected, isJustOpened, connected, healDelegate.value[name],
                closeStageDelegate.value[name], name in forcedIdleDelegate.value, dictationDelegate.value,
                onDictate, isConcurrent, paneSlot, composer, 0
            )
            composer.endNode()
            composer.endReplaceGroup()
        } else {
            // Keeps the nodes emitted last time unchanged.
            composer.skipToGroupEnd()
        }
    }
}
