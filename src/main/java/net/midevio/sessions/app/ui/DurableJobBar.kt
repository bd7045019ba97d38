/*
 * Shows the first job from DurableJobs as a one-row bar that follows the jobs flow. A state seeded
 * from the flow's current value is kept up to date by a collector. The job's status picks the end
 * label and the failure tint, and a click runs a handler built from the ended flag, onClose, that
 * state and jobs. The JvmName puts this file's top-level functions in a class named ListPaneKt for
 * Java callers.
 */
@file:JvmName("ListPaneKt")

package net.midevio.sessions.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import net.midevio.kit.ui.Seq1
import net.midevio.kit.ui.mono
import net.midevio.sessions.app.jobs.DurableJobs

/**
 * The newest durable job in a bar above the list: title, progress line and bar while it runs,
 * its end once it stopped. A tap dismisses a finished job; on a running one it calls [onClose].
 */
@Composable
fun DurableJobBar(jobs: DurableJobs, onClose: () -> Unit) {
    // Seeded with the current value so the first frame already shows a job; it is remembered per
    // jobs instance.
    val list = remember(jobs) { mutableStateOf(jobs.jobs.value) }
    // Restarts for a new jobs instance and stops when the bar leaves composition.
    LaunchedEffect(jobs) { jobs.jobs.collect { list.value = it } }
    val job = list.value.firstOrNull() ?: return
    // Null only while running; Done reads DONE, and every other status, Failed among them, reads
    // STOPPED.
    val ended = when (job.status) {
        DurableJobs.Status.Running -> null
        DurableJobs.Status.Done -> "DONE"
        else -> "STOPPED"
    }
    val tap = `DurableJobBarKt$$ExternalSyntheticLambda1`(ended != null, onClose, list, jobs)
    Row(
        Modifier
            .fillMaxWidth()
            .testTag("durable-job-bar")
            .background(if (job.status == DurableJobs.Status.Failed) Seq1.Red500.copy(alpha = 0.25f) else Seq1.Stone900)
            .clickable { tap.invoke() }
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weight gives the text all the width left after the 64dp end label.
        Column(Modifier.weight(1f)) {
            Text(job.title, color = Seq1.Display, style = mono(12, FontWeight.Bold), maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(job.line, color = Seq1.Display.copy(alpha = 0.7f), style = mono(11), maxLines = 2, overflow = TextOverflow.Ellipsis)
            if (job.running) {
                val fraction = job.fraction
                val bar = Modifier.fillMaxWidth().padding(top = 6.dp).height(3.dp)
                // A null fraction falls back to the indeterminate bar; the local copy gives the
                // lambda a fixed, non-null value.
                if (fraction != null) LinearProgressIndicator(progress = { fraction }, modifier = bar, color = Seq1.Teal)
                else LinearProgressIndicator(modifier = bar, color = Seq1.Teal)
            }
        }
        if (ended != null) {
            Text(ended, Modifier.padding(start = 12.dp).width(64.dp), color = Seq1.Display.copy(alpha = 0.5f), style = mono(10))
        }
    }
}
