package net.midevio.sessions.app.ui;

import androidx.compose.runtime.AnchoredGroupPath;
import androidx.compose.runtime.ComposerImpl;
import androidx.compose.ui.Modifier;
import androidx.compose.ui.text.TextStyle;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

/**
 * Restart block for LinkedText when the caller gave an explicit Modifier. It is the same as
 * LinkedTextDefault except that the stored modifier is passed through.
 */
public final class LinkedTextWithModifier implements Function2 {
    public final String text;
    public final TextStyle style;
    public final long color;
    public final Modifier modifier;
    public final int firstInt;
    public final int secondInt;
    public final int changed;
    public final int defaultFlags;

    public LinkedTextWithModifier(String text, TextStyle style, long color, Modifier modifier, int firstInt,
            int secondInt, int changed, int defaultFlags) {
        this.text = text;
        this.style = style;
        this.color = color;
        this.modifier = modifier;
        this.firstInt = firstInt;
        this.secondInt = secondInt;
        this.changed = changed;
        this.defaultFlags = defaultFlags;
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object composerArg, Object changedArg) {
        ComposerImpl composer = (ComposerImpl) composerArg;
        Integer flags = (Integer) changedArg;
        // Throws NullPointerException on null flags. Otherwise the value is ignored.
        flags.getClass();
        // Bit 1 is set on every restart, as in LinkedTextDefault.
        int updatedFlags = AnchoredGroupPath.updateChangedFlags(this.changed | 1);
        ListPaneKt.LinkedText_Zu_vkjU(text, style, color, modifier, firstInt, secondInt, composer, updatedFlags, defaultFlags);
        return Unit.INSTANCE;
    }
}
