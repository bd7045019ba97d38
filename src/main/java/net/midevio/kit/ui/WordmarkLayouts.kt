package net.midevio.kit.ui

import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.TextUnit

/**
 * Measures the wordmark: "SEQ1" at [size] over [name] at a third of it, both centred on the
 * wider of the two. Positions and sizes are in pixels of [density].
 */
fun wordmarkLayout(measurer: TextMeasurer, style: TextStyle, size: TextUnit, density: Density, name: String): WordmarkLayout {
    val seq1 = measurer.measure("SEQ1", style.copy(fontSize = size), density = density)
    val sessions = measurer.measure(name, style.copy(fontSize = size / 3f, letterSpacing = size / 12f), density = density)
    val width = maxOf(seq1.size.width, sessions.size.width).toFloat()
    val seq1X = (width - seq1.size.width) / 2f
    val sessionsX = (width - sessions.size.width) / 2f
    return WordmarkLayout(
        seq1, sessions, seq1X, sessionsX, width,
        (seq1.size.height + sessions.size.height).toFloat(),
        Ink(seq1X, seq1X + seq1.size.width), Ink(sessionsX, sessionsX + sessions.size.width),
    )
}
