/*
 * Kotlin Function2 that is called with a composer to redraw one of two ListPane pieces for a
 * target. Variant 0 draws PreviewButton, and any other variant draws LinkActions.
 */
package net.midevio.sessions.app.ui;

import androidx.compose.runtime.AnchoredGroupPath;
import androidx.compose.runtime.ComposerImpl;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class PreviewTargetControl implements Function2 {
    public final int variant;
    public final PreviewTarget target;

    /**
     * The flags passed on are always built from the constant 1 through updateChangedFlags,
     * whatever changed value construction receives.
     */
    public PreviewTargetControl(PreviewTarget target, int changed, int variant) {
        this.variant = variant;
        this.target = target;
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object composerArg, Object changedArg) {
        ComposerImpl composer = (ComposerImpl) composerArg;
        Integer flags = (Integer) changedArg;
        // Throws NullPointerException on a null Integer argument. The value is otherwise ignored.
        flags.getClass();
        switch (this.variant) {
            case 0:
                int previewFlags = AnchoredGroupPath.updateChangedFlags(1);
                ListPaneKt.PreviewButton(target, composer, previewFlags);
                break;
            default:
                int actionsFlags = AnchoredGroupPath.updateChangedFlags(1);
                ListPaneKt.LinkActions(target, composer, actionsFlags);
                break;
        }
        return Unit.INSTANCE;
    }
}
