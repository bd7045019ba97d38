package net.midevio.sessions.app.ui

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

import net.midevio.sessions.app.UsbStickWriter
import net.midevio.sessions.app.jobs.DurableJobs
import net.midevio.sessions.app.recover.StickTarget

// Polls the attached sticks every two seconds and asks for access to sticks that need it.
internal suspend fun restoreStickPollSticks(
    writer: UsbStickWriter?,
    phaseNow: MutableState<StickPhase?>,
    asked: MutableSet<String>,
    jobs: DurableJobs,
    sticks: MutableState<List<StickTarget>?>,
    scope: CoroutineScope,
    jobNow: MutableState<DurableJobs.Job?>,
) {
    writer ?: return // no writer: nothing to poll
    // Ends on cancellation; delay also throws when cancelled mid-wait.
    while (currentCoroutineContext().isActive) {
        // Skip detection while a write is running.
        if (phaseNow.value !is StickPhase.Busy) {
            // If targets() fails, the previous list, the asked set and the job are left alone, and
            // the next poll tries again.
            runCatching { writer.targets() }.onSuccess {
                sticks.value = it
                // Ask for access to the first stick that needs it and was not asked for yet,
                // at most one per poll.
                it.firstOrNull { t -> t.needsAccess && t.id !in asked }?.let { t ->
                    asked += t.id
                    // Launched separately so a slow request never stalls polling. Because the id
                    // is already in asked, it is not requested again while the stick stays listed.
                    scope.launch { writer.requestAccess(t) }
                }
                // Drop asks for sticks that are gone, so re-inserting one asks again.
                asked.retainAll(it.map { t -> t.id }.toSet())
                // Dismiss a finished job once its stick is no longer listed.
                jobNow.value?.let { j ->
                    if (j.status == DurableJobs.Status.Done && it.none { t -> t.id == j.subject }) jobs.dismiss(j.id)
                }
            }
        }
        // The wait also runs during Busy, so the end of a write is noticed within two seconds.
        delay(2_000)
    }
}
