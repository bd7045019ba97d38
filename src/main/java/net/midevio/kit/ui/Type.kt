package net.midevio.kit.ui

import androidx.compose.material3.Typography
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp

// ─── seq1 M3 type sizing ─────────────────────────────────────────────────────
// Stock M3 typography with the title, body and label roles set in Mono; all but bodyLarge
// are also resized to the seq1 text-size tokens. Weights/shapes/colours stay stock.

val Seq1Typography = Typography().let { t ->
    t.copy(
        // Body text: Mono at the stock size.
        bodyLarge = t.bodyLarge.copy(fontFamily = Mono),
        bodyMedium = t.bodyMedium.copy(fontSize = Seq1Tokens.Text.Size.Xs, fontFamily = Mono),
        bodySmall = t.bodySmall.copy(fontSize = Seq1Tokens.Text.Size.S10, fontFamily = Mono),
        labelMedium = t.labelMedium.copy(fontSize = Seq1Tokens.Text.Size.S10, fontFamily = Mono),
        labelLarge = t.labelLarge.copy(fontSize = Seq1Tokens.Text.Size.Xs, fontFamily = Mono),
        labelSmall = t.labelSmall.copy(fontSize = Seq1Tokens.Text.Size.S9, fontFamily = Mono),
        titleMedium = t.titleMedium.copy(fontSize = Seq1Tokens.Text.Size.Xs, fontFamily = Mono),
        titleSmall = t.titleSmall.copy(fontSize = Seq1Tokens.Text.Size.Xs, fontFamily = Mono),
    )
}

/** Terminal text: Mono at S11 with the terminal line height. */
val TerminalTextStyle = TextStyle(
    fontSize = Seq1Tokens.Text.Size.S11,
    fontFamily = Mono,
    lineHeight = Seq1Tokens.Text.Line.Terminal,
)

/** Mono text style at [size] sp. */
fun mono(
    size: Int,
    weight: FontWeight? = FontWeight.Normal,
    letterSpacing: TextUnit = TextUnit.Unspecified,
    // Callers name the letter spacing `track` or `tracking` too; the last one given wins.
    track: TextUnit = letterSpacing,
    tracking: TextUnit = track,
): TextStyle = TextStyle(
    fontSize = size.sp,
    fontWeight = weight,
    fontFamily = Mono,
    letterSpacing = tracking,
)

/** Mono text style at a fractional [size] sp. */
fun mono(
    size: Float,
    weight: FontWeight? = FontWeight.Normal,
    letterSpacing: TextUnit = TextUnit.Unspecified,
    track: TextUnit = letterSpacing,
    tracking: TextUnit = track,
): TextStyle = mono(size.sp, weight, tracking)

/** Mono text style at [fontSize]; the weight may also be named [fontWeight]. */
fun mono(
    fontSize: TextUnit,
    weight: FontWeight? = FontWeight.Normal,
    letterSpacing: TextUnit = TextUnit.Unspecified,
    fontWeight: FontWeight? = weight,
): TextStyle = TextStyle(
    fontSize = fontSize,
    fontWeight = fontWeight,
    fontFamily = Mono,
    letterSpacing = letterSpacing,
)
