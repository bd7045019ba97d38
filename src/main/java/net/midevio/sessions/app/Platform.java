package net.midevio.sessions.app;

import androidx.collection.MutableScatterMap;
import androidx.compose.animation.Scale$$ExternalSyntheticOutline0;
import androidx.compose.runtime.collection.MutableVector;
import androidx.compose.ui.layout.ScaleFactorKt;
import androidx.compose.ui.node.NodeCoordinator;
import androidx.compose.ui.platform.TestTagKt;
import androidx.compose.ui.scrollcapture.ScrollCapture$onScrollCaptureSearch$1;
import androidx.compose.ui.scrollcapture.ScrollCaptureCandidate;
import androidx.compose.ui.semantics.ScrollAxisRange;
import androidx.compose.ui.semantics.SemanticsActions;
import androidx.compose.ui.semantics.SemanticsConfiguration;
import androidx.compose.ui.semantics.SemanticsNode;
import androidx.compose.ui.semantics.SemanticsProperties;
import androidx.compose.ui.semantics.SemanticsPropertyKey;
import androidx.compose.ui.unit.IntRect;
import androidx.compose.ui.unit.IntRectKt;

import java.util.List;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

public abstract class Platform {

    /**
     * volatile so an assignment is seen on all threads; null until assigned.
     */
    public static volatile SessionsApp current;

    /*
    Depth-first walk over the semantics tree: every visible, enabled node with
    non-empty bounds that can scroll vertically is reported as a candidate one
    level deeper, and its own subtree is searched from there.
     */
    public static final void visitScrollCaptureCandidates(SemanticsNode node, int level, ScrollCapture$onScrollCaptureSearch$1 consumer) {
        // Stack of nodes still to visit; it starts with room for 16 and grows as needed.
        MutableVector queue = new MutableVector(new SemanticsNode[16]);
        List children = node.getChildren$ui_release(false, false);
        while (true) {
            // Push the children of the node being descended, first the root, then each
            // non-candidate.
            queue.addAll(queue.size, children);
            while (true) {
                int size = queue.size;
                if (size == 0) {
                    return;
                }
                // Popping from the end makes the walk depth-first.
                SemanticsNode child = (SemanticsNode) queue.removeAt(size - 1);
                boolean hidden = TestTagKt.isHidden(child);
                SemanticsConfiguration config = child.unmergedConfig;
                MutableScatterMap props = config.props;
                // A hidden or disabled node is dropped together with its whole subtree, because
                // its children are never pushed.
                if (hidden || props.containsKey(SemanticsProperties.Disabled)) {
                    continue;
                }
                NodeCoordinator coordinator = child.findCoordinatorToGetBounds$ui_release();
                if (coordinator == null) {
                    // A node that gets this far must have a coordinator, or the walk throws.
                    throw Scale$$ExternalSyntheticOutline0.m("Expected semantics node to have a coordinator.");
                }
                IntRect bounds = IntRectKt.roundToIntRect(ScaleFactorKt.boundsInWindow(coordinator));
                // Empty or inverted bounds, such as a width of 0, skip the node and its subtree.
                if (bounds.left >= bounds.right || bounds.top >= bounds.bottom) {
                    continue;
                }
                SemanticsPropertyKey scrollKey = SemanticsActions.ScrollByOffset;
                Function2 scrollByOffset = (Function2) config.props.get(scrollKey);
                ScrollAxisRange verticalRange = (ScrollAxisRange) props.get(SemanticsProperties.VerticalScrollAxisRange);
                // A node counts only if it has ScrollByOffset and a vertical range whose max is
                // above 0.
                if (scrollByOffset != null && verticalRange != null
                        && ((Number) ((Function0) verticalRange.maxValue).invoke()).floatValue() > 0.0F) {
                    int childLevel = level + 1;
                    consumer.invoke(new ScrollCaptureCandidate(child, childLevel, bounds, coordinator));
                    // A candidate's subtree is searched by recursion one level deeper, not through
                    // this stack.
                    visitScrollCaptureCandidates(child, childLevel, consumer);
                    continue;
                }
                // A non-candidate passes its children to the outer loop at the same level.
                children = child.getChildren$ui_release(false, false);
                break;
            }
        }
    }

}
