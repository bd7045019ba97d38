/*
 * Composable entry that opens a restart group keyed 1856774198 and works out from the changed bits
 * whether appHost differs. It then ends the group. On both paths it installs a LockScreenRestart
 * with variant 2 as the group's restart block, built from the caller's original changed value
 * rather than the computed dirty bits.
 */
package net.midevio.sessions.app.ui;

import androidx.compose.runtime.ComposerImpl;
import androidx.compose.runtime.RecomposeScopeImpl;

import kotlin.collections.CollectionsKt__CollectionsKt;

import net.midevio.kit.ui.LockScreenRestart;
import net.midevio.sessions.app.AppHost;

public abstract class MacVmRestorePanelKt {
    static {
        CollectionsKt__CollectionsKt.listOf(new String[]{"In UTM (or Parallels) make a UEFI virtual machine with 8 cores, 32 GB of memory and a SECOND, blank disk of at least 64 GB: that disk is the restore target.", "Attach the image below as a removable USB drive and boot it. The default entry is Rescue and erases nothing.", "Choose \"Restore the KESTREL server\" and type the disk confirmation. For a rehearsal add the drill kernel arguments (seq1.drill=1 ...)."});
    }

    public static final void MacVmRestorePanel(AppHost appHost, String imageUrl, String imageValue, ComposerImpl composer, int changed) {
        boolean changedInstance;
        int dirty;
        composer.startRestartGroup(1856774198);
        // When bits 1 and 2 of changed are both clear, the caller gave no answer about appHost, so
        // the composer is asked. Bit 3 picks changedInstance over changed. A change ORs in 4 and
        // no change ORs in 2.
        if ((changed & 6) == 0) {
            if ((changed & 8) == 0) {
                changedInstance = composer.changed(appHost);
            } else {
                changedInstance = composer.changedInstance(appHost);
            }
            dirty = (changedInstance ? 4 : 2) | changed;
        } else {
            dirty = changed;
        }
        int flags = dirty | 432;
        // Because 432 is always set, the test is true unless bit 1 is set and bit 0 is clear. With
        // changed 0 and appHost unchanged, flags is 434, which masks to 146 and skips. If appHost
        // changed, flags is 436, which masks to 144 and runs.
        if (composer.shouldExecute((flags & 147) != 146, flags & 1)) {
            RecomposeScopeImpl endRestartGroup = composer.endRestartGroup();
            if (endRestartGroup != null) {
                // After running, the restart block keeps the caller's imageUrl and imageValue.
                endRestartGroup.block = new LockScreenRestart(appHost, imageUrl, imageValue, changed, 2);
                return;
            }
        } else {
            composer.skipToGroupEnd();
            RecomposeScopeImpl endRestartGroup = composer.endRestartGroup();
            if (endRestartGroup != null) {
                endRestartGroup.block = new LockScreenRestart(appHost, imageUrl, imageValue, changed, 2);
            }
        }
    }
}
