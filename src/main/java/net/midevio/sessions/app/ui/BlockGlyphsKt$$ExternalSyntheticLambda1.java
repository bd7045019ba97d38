/*
 * One Function2 whose classId picks which of four composable rows it calls when invoked with a
 * composer. Each branch casts the captured f$0 and f$2 to the types that row needs and passes f$1
 * as the long argument. The result is always Unit.
 */
package net.midevio.sessions.app.ui;

import androidx.compose.runtime.AnchoredGroupPath;
import androidx.compose.runtime.ComposerImpl;
import androidx.compose.runtime.internal.ComposableLambdaImpl;
import androidx.compose.ui.Modifier;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

import net.midevio.sessions.core.Gate;
import net.midevio.sessions.core.RescueHost;

public final class BlockGlyphsKt$$ExternalSyntheticLambda1 implements Function2 {
    public final int classId;
    public final Object f$0;
    public final long f$1;
    public final Object f$2;

    /**
     * classId values 0, 1 and 2 pick their own branches, and any other value falls to the HostRow
     * branch. The objects passed here must therefore match the casts of the chosen branch, or
     * invoke throws ClassCastException.
     */
    public BlockGlyphsKt$$ExternalSyntheticLambda1(Object first, long value, Object second, int changed, int classId) {
        this.classId = classId;
        this.f$0 = first;
        this.f$1 = value;
        this.f$2 = second;
    }

    @Override
    public final Object invoke(Object composer, Object changed) {
        switch (this.classId) {
            case 0:
                List rows = (List) this.f$0;
                Modifier modifier = (Modifier) this.f$2;
                ComposerImpl composerImpl = (ComposerImpl) composer;
                // Each branch recomputes its flags with updateChangedFlags before calling. Cases
                // 0, 1 and default pass 1.
                int flags = AnchoredGroupPath.updateChangedFlags(1);
                ListPaneKt.BlockGlyphLine_3IgeMak(rows, this.f$1, modifier, composerImpl, flags);
                return Unit.INSTANCE;
            case 1:
                Gate selected = (Gate) this.f$0;
                Function0<Unit> onPick = (Function0) this.f$2;
                ComposerImpl composerImpl2 = (ComposerImpl) composer;
                int flags2 = AnchoredGroupPath.updateChangedFlags(1);
                GatesScreenKt.GateRow(selected, this.f$1, onPick, composerImpl2, flags2);
                return Unit.INSTANCE;
            case 2:
                HeaderHide header = (HeaderHide) this.f$0;
                ComposableLambdaImpl bar = (ComposableLambdaImpl) this.f$2;
                ComposerImpl composerImpl3 = (ComposerImpl) composer;
                // Unlike the other branches, case 2 starts from 385 and hands a
                // ComposableLambdaImpl bar to SlidingHeader.
                int flags3 = AnchoredGroupPath.updateChangedFlags(385);
                ListPaneKt.SlidingHeader_iJQMabo(header, this.f$1, bar, composerImpl3, flags3);
                return Unit.INSTANCE;
            default:
                RescueHost host = (RescueHost) this.f$0;
                Function0<Unit> onPick2 = (Function0) this.f$2;
                ComposerImpl c = (ComposerImpl) composer;
                int flags4 = AnchoredGroupPath.updateChangedFlags(1);
                RescueScreenKt.HostRow(host, this.f$1, onPick2, c, flags4);
                return Unit.INSTANCE;
        }
    }
}
