package net.midevio.kit.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle

/** Flat accessor for the semantic colour names: `Seq1.Stone900`, `Seq1.Violet500`,
 *  `Seq1.TermBg`, `Seq1.Red300`, …. Backed by [Seq1Tokens.Colour.Seq1]. */
object Seq1 {
    // Chrome (neutrals)
    val Stone900 = T.Stone900
    /**
     * Each entry reads the same-named field of T, so a token added to Seq1Tokens.Colour.Seq1 is
     * reachable as Seq1.X only once a matching line is added here.
     */
    val Stone800 = T.Stone800
    val Stone950 = T.Stone950
    val Stone400 = T.Stone400
    val Stone300 = T.Stone300
    val LockBg = T.LockBg
    // Warm brand
    val Display = T.Display
    val Teal = T.Teal
    val WaveTeal = T.WaveTeal
    val Amber500 = T.Amber500
    val Amber400 = T.Amber400
    val Amber300 = T.Amber300
    /** The amber accent (the 400 step). */
    val Amber = Amber400
    // Agent
    val Violet500 = T.Violet500
    val Violet400 = T.Violet400
    // Links + status
    val Pink400 = T.Pink400
    val Orange400 = T.Orange400
    val Blue500 = T.Blue500
    val Red500 = T.Red500
    val Red400 = T.Red400
    val Red300 = T.Red300
    val Green400 = T.Green400
    // Model badges
    val Haiku = T.Haiku
    /**
     * These four are the only colours modelColour can return; a new model badge needs both a line
     * here and a matching case in its when.
     */
    val Sonnet = T.Sonnet
    val Opus = T.Opus
    val Fable = T.Fable
    // Terminal surfaces
    val TermBg = T.TermBg
    val TermText = T.TermText
    val TermKeyBar = T.TermKeyBar
    val TermComposer = T.TermComposer
    val Lilac = T.Lilac
    val TermError = T.TermError

    // Roles: dim text and a raised surface, as the theme's onSurfaceVariant and surfaceVariant.
    val Dim = Display.copy(alpha = 0.4f)
    val BgRaised = Stone800
    /** Mono label style for section headers. */
    val TypeMono: TextStyle get() = mono(10, letterSpacing = Track.widest)

    /** `display` at a given opacity. */
    fun display(alpha: Float): Color = Display.copy(alpha = alpha)

    /** `teal` at a given opacity. */
    fun teal(alpha: Float): Color = Teal.copy(alpha = alpha)

    /** Badge colour for a model name (haiku/sonnet/opus/fable, case-insensitive). `null` for any
     *  other model, so callers apply their own fallback. */
    fun modelColour(model: String?): Color? = when (model?.lowercase()) {
        "sonnet" -> Sonnet
        "opus" -> Opus
        "fable" -> Fable
        "haiku" -> Haiku
        else -> null
    }
}
