/*
 * Kotlin Function2 that is called with a Composer and a changed-flags Integer, and redraws one of
 * two restore panels chosen by variant. It returns Unit.
 */
package net.midevio.sessions.app.ui;

import androidx.compose.runtime.RecomposeScopeImplKt;
import androidx.compose.runtime.Composer;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

import net.midevio.sessions.app.AppHost;
import net.midevio.sessions.app.recover.RestoreImage;
import net.midevio.sessions.core.ServerConfig;

public final class MacVmRestoreAction implements Function2 {
    public final int variant;
    public final AppHost host;
    public final int changed;

    public MacVmRestoreAction(AppHost host, int changed, int variant) {
        this.variant = variant;
        this.host = host;
        this.changed = changed;
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object composerArg, Object changedArg) {
        Composer composer = (Composer) composerArg;
        Integer flags = (Integer) changedArg;
        // Throws NullPointerException if the Integer argument is null. Its value is not otherwise
        // read.
        flags.getClass();
        switch (this.variant) {
            case 0:
                // Bit 0 is ORed into the stored changed value before updateChangedFlags, so a
                // stored 6 goes in as 7. All three branches do the same.
                int restoreFlags = RecomposeScopeImplKt.updateChangedFlags(this.changed | 1);
                // The image address is the configured base URL followed by
                // /dr/restore-image-arm64/, and the restore feed key is passed beside it.
                RestorePartsKt.MacVmRestorePanel(host, ServerConfig.INSTANCE.getBaseUrl() + "/dr/restore-image-arm64/", RestoreImage.INSTANCE.getFEED_KEY(), composer, restoreFlags, 0);
                break;
            case 1:
                int crucialFlags = RecomposeScopeImplKt.updateChangedFlags(this.changed | 1);
                RestorePartsKt.CrucialRestorePanel(host, composer, crucialFlags);
                break;
            // Any variant other than 0 and 1 renders the same crucial panel as case 1.
            default:
                int otherCrucialFlags = RecomposeScopeImplKt.updateChangedFlags(this.changed | 1);
                RestorePartsKt.CrucialRestorePanel(host, composer, otherCrucialFlags);
                break;
        }
        return Unit.INSTANCE;
    }
}
