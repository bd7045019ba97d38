package net.midevio.sessions.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import net.midevio.kit.ui.Seq1
import net.midevio.kit.ui.mono

/**
 * A status line with a progress bar under it, in the slot a [StatusSlot] takes: the restore stick
 * panel shows its download and write progress here. [progress] runs from 0 to 1.
 */
@Composable
internal fun ProgressSlot(line: String, progress: Float, testTag: String = "stick-progress") {
    Column(
        modifier = Modifier.fillMaxWidth().heightIn(min = 30.dp).testTag(testTag),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text(line, color = Seq1.Display.copy(alpha = 0.7f), overflow = TextOverflow.Ellipsis, maxLines = 1,
            style = mono(11f))
        RecoverProgress(progress)
    }
}
