package net.midevio.sessions.app

import androidx.compose.runtime.collection.MutableVector
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.toRect
import androidx.compose.ui.node.DelegatableNode
import androidx.compose.ui.node.DelegatingNode
import androidx.compose.ui.node.LayoutNode
import androidx.compose.ui.node.pop
import androidx.compose.ui.node.requireLayoutCoordinates
import androidx.compose.ui.node.requireLayoutNode
import androidx.compose.ui.relocation.BringIntoViewModifierNode
import androidx.compose.ui.unit.toSize

private const val MAX_PANES = 3

// Node kind bit carried by BringIntoViewModifierNode.
private const val BRING_INTO_VIEW = 0x80000

/**
 * Adds `slot` to `sel` keeping the `lives` order, or refuses when the row would not carry it.
 *
 * Refusals:
 * - [Refusal.FULL] when the row would hold more than [MAX_PANES] panes.
 * - [Refusal.NO_ROOM] when the panes' widths (460 per terminal, 340 otherwise) exceed `width` less a
 *   reserved share of 26% of it, kept between 320 and 440.
 */
fun add(sel: PaneSelection, slot: PaneSlot, lives: ArrayList<String>, width: Float): PaneStep {
    // sortedWith is stable, so sessions missing from `lives` keep their checked order at the end.
    val next = (sel.slots + slot).sortedWith(PaneSortComparator(lives))
    // FULL is checked first, so an overfull row never reports NO_ROOM.
    if (next.size > MAX_PANES) return PaneStep(sel, null, Refusal.FULL)
    val carried = next.sumOf { (if (it.terminal) 460f else 340f).toDouble() }
    // Width 1200: 312 rises to 320, giving a budget of 880; two terminals (920) are refused, a
    // terminal plus another pane (800) fits.
    val budget = width - (width * 0.26f).coerceIn(320f, 440f)
    if (carried <= budget) return PaneStep(PaneSelection(next, slot.session), slot.session, null)
    // A refusal returns `sel` unchanged, with no focus.
    return PaneStep(sel, null, Refusal.NO_ROOM)
}

// Finds the nearest ancestor BringIntoViewModifierNode and asks it to bring this node into view,
// using the bounds from `glance` or, when it gives none, the node's whole size.
suspend fun DelegatableNode.bringIntoView(glance: () -> Rect?) {
    val self = node
    if (!self.isAttached) return
    // Starting at the parent keeps this node from becoming its own target.
    var pending = self.parent
    var node: LayoutNode? = requireLayoutNode()
    var found: Modifier.Node? = null
    search@ while (node != null) {
        // Chains whose aggregate lacks the bit are skipped without walking them.
        if ((node.nodes.head.aggregateChildKindSet and BRING_INTO_VIEW) != 0) {
            while (pending != null) {
                if ((pending.kindSet and BRING_INTO_VIEW) != 0) {
                    found = pending
                    var flat: MutableVector<Modifier.Node>? = null
                    while (found != null) {
                        if (found is BringIntoViewModifierNode) break@search
                        if ((found.kindSet and BRING_INTO_VIEW) != 0 && found is DelegatingNode) {
                            var scan = found.delegate
                            var count = 0
                            while (scan != null) {
                                if ((scan.kindSet and BRING_INTO_VIEW) != 0) {
                                    // One matching delegate is followed directly; several are
                                    // queued in `flat` and tried in turn.
                                    if (++count == 1) {
                                        found = scan
                                    } else {
                                        if (flat == null) flat = MutableVector<Modifier.Node>(16)
                                        found?.let { flat.add(it) }
                                        found = null
                                        flat.add(scan)
                                    }
                                }
                                scan = scan.child
                            }
                            if (count == 1) continue
                        }
                        found = flat.pop()
                    }
                }
                pending = pending.parent
            }
        }
        node = node.parent
        // The parent's chain is walked from its tail, the end nearest this node.
        pending = node?.nodes?.tail
    }
    val target = found as? BringIntoViewModifierNode ?: return
    val coordinates = requireLayoutCoordinates()
    // Without bounds from `glance`, the whole node from its origin is used.
    target.bringIntoView(coordinates) { glance() ?: coordinates.size.toSize().toRect() }
}
