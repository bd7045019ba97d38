/*
 * Function2 that calls ListPaneKt.DurableJobBar with its captured jobs and close callback. Both
 * classId branches make the same call, so the outcome does not depend on classId.
 */
package net.midevio.sessions.app.ui;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

import net.midevio.sessions.app.jobs.DurableJobs;

public final class DurableJobBarKt$$ExternalSyntheticLambda0 implements Function2 {
    public final int classId;
    public final DurableJobs f$0;
    public final Function0 f$1;

    public DurableJobBarKt$$ExternalSyntheticLambda0(DurableJobs durableJobs, Function0 onClose, int changed, int classId) {
        this.classId = classId;
        this.f$0 = durableJobs;
        this.f$1 = onClose;
    }

    @Override
    public final Object invoke(Object composer, Object changed) {
        switch (this.classId) {
            case 0:
                Composer composerImpl = (Composer) composer;
                // Flags are recomputed from 49 through RecomposeScopeImplKt.updateChangedFlags on
                // each invocation.
                int flags = RecomposeScopeImplKt.updateChangedFlags(49);
                ListPaneKt.DurableJobBar(this.f$0, this.f$1, composerImpl, flags);
                return Unit.INSTANCE;
            default:
                Composer composerImpl2 = (Composer) composer;
                int flags2 = RecomposeScopeImplKt.updateChangedFlags(49);
                ListPaneKt.DurableJobBar(this.f$0, this.f$1, composerImpl2, flags2);
                return Unit.INSTANCE;
        }
    }
}
