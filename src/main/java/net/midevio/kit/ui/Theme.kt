/*
 * Wraps Compose content in a dark Material 3 theme whose colours come from the seq1 tokens and
 * whose type styles come from Seq1Typography.
 */
package net.midevio.kit.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable

/** Short alias for the [Seq1Tokens.Colour.Seq1] colour tokens
 *  (`T.Stone900`, `T.Teal`, `T.TermBg`, `T.Red300`, …). */
val T = Seq1Tokens.Colour.Seq1

/**
 * onSurfaceVariant and surfaceVariant hold the same values as Seq1.Dim and Seq1.BgRaised, so a
 * change to one should be made to the other.
 */
private val scheme = darkColorScheme(
    background = T.Stone900,
    onBackground = T.Display,
    surface = T.Stone900,
    onSurface = T.Display,
    surfaceVariant = T.Stone800,
    onSurfaceVariant = T.Display.copy(alpha = 0.4f),
    outline = T.Display.copy(alpha = 0.1f),
    outlineVariant = T.Display.copy(alpha = 0.08f),
    surfaceTint = T.Teal,
    error = T.Red400,
    onError = T.Stone900,
    primary = T.Teal,
    onPrimary = T.Stone900,
    secondary = T.Display,
    onSecondary = T.Stone900,
)

/**
 * Composables inside content read these colours and type styles through MaterialTheme.
 */
@Composable
fun Seq1Theme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = scheme, typography = Seq1Typography, content = content)
}
