/*
 * Draws one of five text-based pieces of content, chosen by classId, each built from the single
 * text value. The choices are an amber notice strip, a bordered answer box wrapped around a field
 * passed in as the receiver, a teal strip kept above the navigation bar, a sentence ending in
 * text, and a plain line.
 */
package net.midevio.sessions.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import net.midevio.kit.ui.Seq1
import net.midevio.kit.ui.mono

// Receiver-taking content: notice banners, the answer box decoration and the recover texts.
internal class QueuesScreenLambda2(
  private val text: String?,
  private val classId: Int,
) {
  @Composable
  operator fun invoke(receiver: Any) {
    when (classId) {
      // A null text gives an empty amber strip rather than failing.
      0 -> {
        Text(
          text = text ?: "",
          modifier = Modifier
            .fillMaxWidth()
            .background(Seq1.Amber400.copy(alpha = 0.08f))
            .padding(vertical = 6.dp),
          color = Seq1.Amber300,
          style = mono(11),
          textAlign = TextAlign.Center,
        )
      }
      1 -> {
        // In this branch the receiver must be a composable lambda; anything else throws
        // ClassCastException at this cast.
        val inner = receiver as @Composable () -> Unit
        Box(
          modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .border(1.dp, Seq1.Teal.copy(alpha = 0.5f), RowShape)
            .padding(horizontal = 12.dp, vertical = 12.dp),
          contentAlignment = Alignment.CenterStart,
        ) {
          // text must be non-null here. When it is empty, the grey hint is placed first in the
          // Box, so inner() is drawn on top of it.
          if (text!!.isEmpty()) {
            androidx.compose.material3.Text(
              "type your own answer…",
              color = Seq1.Display.copy(alpha = 0.3f),
              style = mono(11),
            )
          }
          inner()
        }
      }
      // Nulls are handled as in case 0, and navigationBarsPadding keeps the strip clear of the
      // system navigation bar.
      2 -> {
        Text(
          text = text ?: "",
          modifier = Modifier
            .fillMaxWidth()
            .background(Seq1.Teal.copy(alpha = 0.05f))
            .border(1.dp, Seq1.Teal.copy(alpha = 0.2f), RectangleShape)
            .navigationBarsPadding()
            .padding(vertical = 6.dp),
          color = Seq1.Teal.copy(alpha = 0.9f),
          style = mono(11),
          textAlign = TextAlign.Center,
        )
      }
      // A null text would be interpolated into the sentence as the word null.
      3 -> {
        Text(
          "Start it from a restore stick (write one below), then check, repair or restart it from this $text.",
          color = Seq1.Display.copy(alpha = 0.7f),
          style = mono(11),
        )
      }
      else -> {
        // Any other classId needs non-null text; a null throws at the !! before anything is drawn.
        Text(
          text = text!!,
          color = Seq1.Display.copy(alpha = 0.8f),
          style = mono(12),
        )
      }
    }
  }
}
