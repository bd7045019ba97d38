package net.midevio.sessions.app.ui;

import androidx.compose.animation.Scale$$ExternalSyntheticOutline0;
import androidx.compose.ui.graphics.Color;

/**
 * Four colours stored as longs and compared with Color equality.
 */
public final class CardTone {
    public final long border;
    public final long borderSelected;
    public final long bg;
    public final long bgSelected;

    public CardTone(final long border, final long borderSelected, final long bg, final long bgSelected) {
        this.border = border;
        this.borderSelected = borderSelected;
        this.bg = bg;
        this.bgSelected = bgSelected;
    }

    @Override
    public boolean equals(final Object other) {

        if (this != other) {
            if (other instanceof CardTone == false) {
                return false;
            }
            final CardTone tone = (CardTone) other;
            // Fields are compared one by one with Color.equals_impl0, and the first mismatch
            // returns false.
            if (!Color.equals_impl0(border, tone.border)) {
                return false;
            }
            if (!Color.equals_impl0(borderSelected, tone.borderSelected)) {
                return false;
            }
            if (!Color.equals_impl0(bg, tone.bg)) {
                return false;
            }
            if (!Color.equals_impl0(bgSelected, tone.bgSelected)) {
                return false;
            }
        }

        return true;
    }

    @Override
    public int hashCode() {
        // The hash mixes all four longs, so every field that equals compares also affects the
        // hash.
        return Long.hashCode(bgSelected) + Scale$$ExternalSyntheticOutline0.m(Scale$$ExternalSyntheticOutline0.m(Long.hashCode(border) * 31, 31, borderSelected), 31, bg);
    }

    @Override
    public String toString() {
        // Colours are printed through Color.toString_impl rather than as raw longs.
        return "CardTone(border=" + Color.toString_impl(border) + ", borderSelected=" + Color.toString_impl(borderSelected) + ", bg=" + Color.toString_impl(bg) + ", bgSelected=" + Color.toString_impl(bgSelected) + ")";
    }
}
