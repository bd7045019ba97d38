/*
 * Two composable slots render parts of a question card from values captured at construction. One
 * picks either warning text or neutral explanation text for the net-restore confirm row. The other
 * lays out a width-capped receipt card: a status row with a dot, a label and the answer time,
 * followed by cleaned-up question and answer lines.
 */
package net.midevio.sessions.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.DateFormat
import java.util.Date
import net.midevio.kit.ui.Seq1
import net.midevio.kit.ui.Track
import net.midevio.kit.ui.mono
import net.midevio.sessions.core.NetInspection
import net.midevio.sessions.core.NetRestore

/**
 * Explanation line of the net-restore confirm row: while confirming it names the disk and host that get
 * erased, otherwise it says which disk is affected.
 */
class QuestionCardSlotLambda(
    @JvmField val showClosed: Boolean,
    @JvmField val item: NetRestore.Disk?,
    @JvmField val inspection: NetInspection,
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        // While confirming, the text names the exact disk, host and host key being erased. If item
        // is null, the safe calls give null and the template prints the word null in place of path
        // and serial.
        val text = if (showClosed) {
            "This ERASES ${item?.path} (serial ${item?.serial}) on ${inspection.host}, " +
                "whose host key is ${inspection.hostKey}. Tap CONFIRM, then approve twice in Amber."
        } else {
            "Only the restore disk is erased. The image disk holds the restore image while it installs."
        }
        // Amber marks the destructive confirm state; otherwise the note is dimmed to half opacity.
        Text(
            text,
            modifier = Modifier.testTag("net-restore-confirm-says"),
            color = if (showClosed) Seq1.Amber300 else Seq1.Display.copy(alpha = 0.5f),
            style = mono(10),
        )
    }
}

/**
 * Receipt of an answered or closed question: a status row with the answer time, then one line per
 * question and answer.
 */
class AnsweredReceiptSlot(
    @JvmField val lines: List<Pair<String, String>>,
    @JvmField val closed: Boolean,
    @JvmField val answered: AnsweredQuestions.Answered,
) {
    @Composable
    operator fun invoke(scope: BoxWithConstraintsScope) {
        // The width is capped at the smaller of the available width and 360dp. For example, a
        // 300dp parent gives 300dp and a 480dp parent gives 360dp.
        Column(
            Modifier
                .widthIn(max = minOf(scope.maxWidth, 360.dp))
                .background(Seq1.Amber400.copy(alpha = 0.04f), CardShape)
                .border(1.dp, Seq1.Amber400.copy(alpha = 0.2f), CardShape)
                .padding(horizontal = 10.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // A 5dp status dot: teal when submitted, dimmed to 30% when closed.
                Box(
                    Modifier
                        .size(5.dp)
                        .background(if (closed) Seq1.Display.copy(alpha = 0.3f) else Seq1.Teal, CircleShape)
                )
                Spacer(Modifier.size(6.dp))
                // weight(1f) makes the label take the leftover width, which pushes the time to the
                // right edge.
                Text(
                    if (closed) "CLOSED" else "SUBMITTED",
                    Modifier.weight(1f),
                    color = if (closed) Seq1.Display.copy(alpha = 0.4f) else Seq1.Teal,
                    style = mono(8, tracking = Track.x2),
                )
                // answered.at is read as seconds and scaled to the milliseconds Date expects, so
                // at = 90 becomes 90000 ms. The time is formatted in the device locale's short
                // style.
                Text(
                    DateFormat.getTimeInstance(DateFormat.SHORT).format(Date(answered.at * 1000)),
                    color = Seq1.Display.copy(alpha = 0.3f),
                    style = mono(8),
                )
            }
            // One Text per pair; an empty list leaves only the status row. With the link regex,
            // "![pic](a.png) ok" becomes "pic ok".
            for ((question, answer) in lines) {
                // Markdown links and images keep only their label; line breaks become separators.
                var line = Regex("!?\\[([^\\]]*)]\\([^)]*\\)").replace(answer, "$1")
                // A newline together with the whitespace around it becomes a middle-dot separator,
                // so "yes\n  no" becomes "yes · no". trim then removes the spaces left at the
                // ends.
                line = Regex("\\s*\\n\\s*").replace(line, " \u00b7 ").trim()
                // A blank question drops the prefix and shows the answer alone. Otherwise "disk"
                // with "sda" gives "DISK  →  sda".
                if (question.isNotBlank()) {
                    line = question.uppercase() + "  \u2192  " + line
                }
                // Long lines are cut at two lines with an ellipsis so the receipt stays compact.
                Text(
                    line,
                    color = Seq1.Display.copy(alpha = 0.7f),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2,
                    style = mono(10).copy(lineHeight = 14.sp),
                )
            }
        }
    }
}
