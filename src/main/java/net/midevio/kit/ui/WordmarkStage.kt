package net.midevio.kit.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

/**
 * Size-adaptive layout for the wordmark stages: the wordmark size follows the
 * smaller side of the available space, and the stage splits vertically into
 * [stage] (the wordmark, sitting above the stage's vertical centre) and [bottom]
 * (the content below it).
 */
@Composable
fun WordmarkStage(
  modifier: Modifier = Modifier.fillMaxSize(),
  stage: @Composable (wordmarkSize: Int) -> Unit,
  bottom: @Composable ColumnScope.(wordmarkSize: Int) -> Unit,
) {
  BoxWithConstraints(modifier) {
    // Size is 12% of the smaller side in dp, truncated, then clamped to 48..104; a 360 dp side
    // gives 43, raised to 48, and 600 dp gives 72. An unbounded side also ends at 104.
    val wordmarkSize = (minOf(maxWidth, maxHeight).value * 0.12f).toInt().coerceIn(48, 104)
    // The top part takes 40% of the height, so the wordmark's bottom lands
    // above the stage's vertical centre line.
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
      // Bottom alignment keeps the wordmark resting on the 40/60 split line.
      Box(Modifier.fillMaxWidth().weight(0.4f), contentAlignment = Alignment.BottomCenter) { stage(wordmarkSize) }
      // Top arrangement starts the content directly below that split.
      Column(Modifier.fillMaxWidth().weight(0.6f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
        bottom(wordmarkSize)
      }
    }
  }
}
