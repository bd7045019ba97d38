/*
 * Draws the lock screen as a wordmark followed by the sign-in body, which holds a fingerprint
 * badge, a status line and an unlock button. The caller's status string is tested against exact
 * values to pick the shown text, its colour and the button label, and every other value is shown
 * as given. Fingerprint draws concentric arcs inside its canvas.
 */
package net.midevio.kit.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** The lock/sign-in surface. */
@Composable
fun LockScreen(status: String, fullBleedWordmark: Boolean, onUnlock: () -> Unit) {
  if (fullBleedWordmark) {
    // Full-screen wordmark stage with the sign-in content beneath the wordmark.
    Box(Modifier.fillMaxSize().background(Seq1.LockBg)) {
      // Here the stage lambda receives the wordmark size instead of the fixed 48 used by the
      // column layout.
      WordmarkStage(stage = { size -> Seq1Wordmark("Sessions", sizeSp = size) }) {
        Spacer(Modifier.height(40.dp))
        LockBody(status, onUnlock)
      }
    }
    // Returning stops the centred column below from also being drawn.
    return
  }
  Column(
    Modifier.fillMaxSize().background(Seq1.LockBg),
    horizontalAlignment = Alignment.CenterHorizontally,
    verticalArrangement = Arrangement.Center,
  ) {
    Seq1Wordmark("Sessions", sizeSp = 48)
    Spacer(Modifier.height(40.dp))
    LockBody(status, onUnlock)
  }
}

/**
 * As a ColumnScope extension, the body's children stack vertically in whichever column calls it.
 */
@Composable
fun ColumnScope.LockBody(status: String, onUnlock: () -> Unit) {
  Box(
    Modifier.size(72.dp).background(Color.White.copy(alpha = 0.05f), CircleShape),
    contentAlignment = Alignment.Center,
  ) { Fingerprint() }
  Spacer(Modifier.height(16.dp))
  // Only the exact string "FAILED" is replaced with a retry message and shown in the fail colour.
  Text(
    if (status == "FAILED") "Couldn't confirm — try again" else status,
    color = if (status == "FAILED") Seq1Tokens.Colour.Seq1.LockFail else Seq1.Display,
    fontSize = 12.sp, fontFamily = Mono, letterSpacing = 3.sp,
    textAlign = TextAlign.Center,
  )
  Spacer(Modifier.height(32.dp))
  // The label reads "Unlocking…" only for the exact status "CONFIRMING…", and onUnlock stays wired
  // in every state.
  VintageButton(
    label = if (status == "CONFIRMING…") "Unlocking…" else "Unlock",
    modifier = Modifier.widthIn(min = 200.dp),
    ghost = false,
    onClick = onUnlock,
  )
}

/** Fingerprint glyph drawn on a canvas. */
@Composable
fun Fingerprint() {
  Canvas(Modifier.size(36.dp)) {
    val stroke = Stroke(width = size.width * 0.08f, cap = StrokeCap.Round)
    val col = Seq1.Teal
    // The insets are 0.12, 0.30, 0.48 and 0.66 of the width, which leaves box widths of 0.76,
    // 0.40, 0.04 and −0.32, so only three arcs are drawn. Each arc runs from 200° to 340°, centred
    // on the top.
    repeat(4) { i ->
      val inset = size.width * (0.12f + i * 0.18f)
      // A pass whose box would have no positive width is skipped.
      if (size.width - inset * 2 <= 0f) return@repeat
      drawArc(col, startAngle = 200f, sweepAngle = 140f, useCenter = false,
        topLeft = Offset(inset, inset), size = Size(size.width - inset * 2, size.height - inset * 2),
        style = stroke)
    }
  }
}
