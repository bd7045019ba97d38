package net.midevio.sessions.app.ui;

import androidx.compose.runtime.AnchoredGroupPath;
import androidx.compose.runtime.ComposerImpl;
import androidx.compose.ui.Modifier$Companion;
import androidx.compose.ui.text.TextStyle;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

/**
 * Restart block for LinkedText when the caller used the default Modifier. It re-enters with
 * Modifier.Companion and the saved arguments, so each recomposition sees the same values.
 */
public final class LinkedTextDefault implements Function2 {
    public final String text;
    public final TextStyle style;
    public final long color;
    public final int firstInt;
    public final int secondInt;
    public final int changed;
    public final int defaultFlags;

    public LinkedTextDefault(String text, TextStyle style, long color, int firstInt, int secondInt, int changed,
            int defaultFlags) {
        this.text = text;
        this.style = style;
        this.color = color;
        this.firstInt = firstInt;
        this.secondInt = secondInt;
        this.changed = changed;
        this.defaultFlags = defaultFlags;
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object composerArg, Object changedArg) {
        ComposerImpl composer = (ComposerImpl) composerArg;
        Integer flags = (Integer) changedArg;
        // Throws NullPointerException if the runtime passes no flags. Otherwise the value is
        // unused.
        flags.getClass();
        // Sets bit 1 in the saved flags before re-entering. The composables here read that bit as
        // the first argument to shouldExecute.
        int updatedFlags = AnchoredGroupPath.updateChangedFlags(this.changed | 1);
        ListPaneKt.LinkedText_Zu_vkjU(text, style, color, Modifier$Companion.$$INSTANCE, firstInt, secondInt, composer, updatedFlags, defaultFlags);
        return Unit.INSTANCE;
    }
}
