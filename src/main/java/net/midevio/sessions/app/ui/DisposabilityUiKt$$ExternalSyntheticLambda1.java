/*
 * Function2 that, when invoked with a composer, shows either a dialog (classId 0) or a chip (any
 * other classId) for the same captured snapshot and dismiss callback. The result is Unit in both
 * cases.
 */
package net.midevio.sessions.app.ui;

import androidx.compose.runtime.AnchoredGroupPath;
import androidx.compose.runtime.ComposerImpl;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

import net.midevio.sessions.app.recover.Disposability$Snapshot;

public final class DisposabilityUiKt$$ExternalSyntheticLambda1 implements Function2 {
    public final int classId;
    public final Disposability$Snapshot f$0;
    public final Function0 f$1;

    public DisposabilityUiKt$$ExternalSyntheticLambda1(Disposability$Snapshot snapshot, Function0 onDismiss, int changed, int classId) {
        this.classId = classId;
        this.f$0 = snapshot;
        this.f$1 = onDismiss;
    }

    @Override
    public final Object invoke(Object composer, Object changed) {
        switch (this.classId) {
            case 0:
                ComposerImpl c = (ComposerImpl) composer;
                // Both branches recompute their flags from 49 with updateChangedFlags before
                // calling the composable.
                int flags = AnchoredGroupPath.updateChangedFlags(49);
                ListPaneKt.DisposabilityDialog(this.f$0, this.f$1, c, flags);
                return Unit.INSTANCE;
            default:
                ComposerImpl c2 = (ComposerImpl) composer;
                int flags2 = AnchoredGroupPath.updateChangedFlags(49);
                ListPaneKt.DisposabilityChip(this.f$0, this.f$1, c2, flags2);
                return Unit.INSTANCE;
        }
    }
}
