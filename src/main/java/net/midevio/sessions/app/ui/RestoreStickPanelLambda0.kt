/*
 * Renders the body of a restore-stick card as column content: an optional intro, a line about the
 * restore image held, an action row, one status or progress slot, a row of links and an optional
 * numbered step list. Every input arrives as a constructor value. Several inputs are MutableState
 * objects that are read during composition, so a change to any of them recomposes the card. Some
 * are also handed to remembered callback objects. Only one slot shows at a time, chosen in
 * priority order: download progress or notes while the stick phase is Idle, otherwise the phase's
 * own line, and otherwise a hint.
 */
package net.midevio.sessions.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import net.midevio.kit.android.AmberSignInLambda0
import net.midevio.kit.ui.LockScreenLambda4
import net.midevio.kit.ui.Seq1
import net.midevio.kit.ui.mono
import net.midevio.sessions.app.AppHost
import net.midevio.sessions.app.UsbStickWriter
import net.midevio.sessions.app.jobs.DurableJobs
import net.midevio.sessions.app.recover.Recover
import net.midevio.sessions.app.recover.RestoreImage
import net.midevio.sessions.app.recover.RestoreImageDownload
import net.midevio.sessions.app.recover.RestoreSteps
import net.midevio.sessions.app.recover.StickTarget
import net.midevio.sessions.core.ChatLogLambda0

/**
 * Holds every value the card reads as a val, so the content lambda captures them directly. It is
 * itself the (ColumnScope, Composer, Int) function that renders the card, forwarding to that
 * lambda.
 */
class RestoreStickPanelLambda0(
    val text: String?,
    val phase: StickPhase,
    val pointer: RestoreImage.Pointer?,
    val writer: UsbStickWriter?,
    val target: StickTarget?,
    val charging: Boolean,
    val showCosign: Boolean,
    val onCosign: () -> Unit,
    val looking: MutableState<Boolean>,
    val confirmState: MutableState<Boolean>,
    val armState: MutableState<Boolean>,
    val job: DurableJobs.Job?,
    val jobs: DurableJobs,
    val host: AppHost,
    val userId: String?,
    val keys: Set<String>,
    val scope: CoroutineScope,
    val actionMessage: MutableState<String?>,
    val actionBusy: MutableState<Boolean>,
    val downloadState: MutableState<RestoreImageDownload.State>,
    val awaitState: MutableState<Boolean>,
    val hintState: MutableState<String?>,
    val stepsOpen: MutableState<Boolean>
) : (ColumnScope, Composer, Int) -> Unit {

    /**
     * Steps run top to bottom in the column, and their order is the on-screen order.
     */
    private val content: @Composable ColumnScope.() -> Unit = {
        if (text != null) {
            // The intro is drawn only when text is non-null; otherwise the card opens with the
            // image row.
            Text(
                text,
                Modifier.testTag("restore-stick-intro"),
                color = Seq1.Display.copy(alpha = 0.8f),
                style = mono(12)
            )
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Picks one of three texts in order. The first applies while looking.value is false,
            // the second when no image pointer exists, and the last summarises the pointer.
            val held = if (!looking.value) {
                "Looking for the restore image\u2026"
            } else if (pointer == null) {
                "No image on this device yet. It downloads by itself on Wi-Fi" +
                    (if (charging) " while charging" else "") + "."
            } else {
                // An empty publishedAt becomes null before labelling, and the label is cut to its
                // first three space-separated words. The summary then adds the version and the
                // first 8 characters of the sha256.
                val published = Recover.label(pointer.publishedAt.ifEmpty { null })
                    .split(" ").take(3).joinToString(" ")
                "Image ${pointer.version} \u00b7 $published \u00b7 ${pointer.sha256.take(8)}"
            }
            // weight(1f) gives this text the row's remaining width, leaving room for the co-sign
            // link. Two lines with an ellipsis cap its height.
            Text(
                held,
                Modifier.weight(1f)
                    .testTag("restore-image-held")
                    .semantics(mergeDescendants = true, properties = remember { ChatLogLambda0(9) }),
                color = Seq1.Display.copy(alpha = 0.6f),
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
                style = mono(11)
            )
            // The co-sign link appears only when showCosign is true. Its callback object is
            // rebuilt only when onCosign changes.
            if (showCosign) {
                RecoverLink("CO-SIGN NEW", "recover-cosign", remember(onCosign) { LockScreenLambda4(onCosign, 18) })
            }
        }
        RecoverActionRow(
            null,
            rememberComposableLambda(
                -104710568,
                true,
                RescueScreenLambda17(writer, target, phase, confirmState, armState)
            ),
            rememberComposableLambda(
                -603683151,
                true,
                RestoreStickPanelLambda5(
                    phase, writer, job, jobs, host, userId, target, keys, scope, pointer,
                    actionMessage, actionBusy
                )
            )
        )
        // Download status line while the stick is idle: text, progress fraction (null for a plain note), colour.
        val fetchLine: Triple<String, Float?, Color>? = if (phase is StickPhase.Idle) {
            // awaitState gates the AwaitingCosign and Done notes. While it is false, both yield
            // null and the Idle hint shows instead.
            val fetched = awaitState.value
            val hasImage = pointer != null
            // Each download state maps to text, an optional fraction and a colour. A non-null
            // fraction later selects the progress bar, and null selects a plain note.
            when (val state = downloadState.value) {
                is RestoreImageDownload.State.Busy -> when (val progress = state.progress) {
                    // Checking carries fraction 0f rather than null, so it shows as an empty
                    // progress bar instead of a note.
                    RestoreImage.Progress.Checking ->
                        Triple("Checking for a new image\u2026", 0f, Seq1.Display.copy(alpha = 0.7f))
                    is RestoreImage.Progress.Downloading -> {
                        // Locale.UK fixes the decimal point. For example, 2,500,000 bytes/s
                        // becomes "2.5 MB/s". At zero speed the part is left out.
                        val speed = if (progress.bytesPerSec > 0L) {
                            " \u00b7 " + String.format(Locale.UK, "%.1f", progress.bytesPerSec / 1E06) + " MB/s"
                        } else {
                            ""
                        }
                        val remaining = progress.total - progress.done
                        // Whole seconds come from Long division, and there is no ETA while the
                        // speed is zero or negative.
                        val eta = if (progress.bytesPerSec <= 0L) {
                            null
                        } else {
                            val secs = remaining / progress.bytesPerSec
                            // Example: 90,000,000 bytes left at 2,000,000 B/s gives 45 s. 150 s
                            // rounds to (150+30)/60 = 3 min. 5000 s gives 1 h 23 min.
                            when {
                                // coerceAtLeast(1) shows "1 s" rather than "0 s" when under a
                                // second remains.
                                secs < 60L -> "${secs.coerceAtLeast(1L)} s"
                                secs < 3600L -> "${(secs + 30) / 60} min"
                                else -> "${secs / 3600} h ${secs % 3600 / 60} min"
                            }
                        }
                        // The " left" suffix is added only when an ETA exists.
                        val left = eta?.let { " \u00b7 $it left" } ?: ""
                        Triple(
                            "${mb(progress.done)} / ${mb(progress.total)} MB" + speed + left,
                            progress.done.toFloat() / progress.total,
                            Seq1.Display.copy(alpha = 0.7f)
                        )
                    }
                    is RestoreImage.Progress.Retrying -> Triple(
                        "Connection dropped \u00b7 resuming in ${progress.inSecs} s \u00b7 ${mb(progress.done)} MB kept",
                        progress.done.toFloat() / progress.total,
                        Seq1.Amber300
                    )
                    is RestoreImage.Progress.Verifying -> Triple(
                        "Checking the download against its signature\u2026",
                        if (progress.total > 0L) progress.done.toFloat() / progress.total else 0f,
                        Seq1.Display.copy(alpha = 0.7f)
                    )
                }
                is RestoreImageDownload.State.Failed -> Triple(
                    if (state.kept > 0L) {
                        "Download paused. ${mb(state.kept)} MB kept; it carries on by itself, or tap RESUME."
                    } else {
                        // With nothing kept, the failure's own message is shown with a retry
                        // instruction. This matches the RESUME versus FETCH NOW label chosen
                        // below.
                        state.message + " Tap FETCH NOW to try again."
                    },
                    null,
                    Seq1.Amber300
                )
                // The wording depends on whether an image is already held, since a held image
                // stays in use while the new one waits.
                RestoreImageDownload.State.AwaitingCosign -> if (fetched) {
                    Triple(
                        if (hasImage) {
                            "A new image is waiting for your co-signature; this device keeps the one it has."
                        } else {
                            "The image is waiting for your co-signature. Co-sign it, then tap FETCH NOW."
                        },
                        null,
                        Seq1.Amber300
                    )
                } else {
                    null
                }
                is RestoreImageDownload.State.Done -> if (fetched) {
                    // updated picks between naming the new version and a plain "Up to date."
                    Triple(
                        if (state.updated) "Downloaded and checked: image ${state.version}." else "Up to date.",
                        null,
                        Seq1.Teal
                    )
                } else {
                    null
                }
                // An idle download shows nothing here, so the phase slot takes over.
                RestoreImageDownload.State.Idle -> null
            }
        } else {
            // fetchLine can be non-null only in the Idle phase, so every other phase always
            // reaches the phase-based slot.
            null
        }
        if (fetchLine != null) {
            val (line, fraction, color) = fetchLine
            if (fraction != null) {
                // Download progress uses its own test tag, unlike stick-phase progress below.
                ProgressSlot(line, fraction, "restore-download")
            } else {
                StatusSlot(line, "restore-fetch-note", color)
            }
        } else {
            // Runs when no download line applies: either the phase is not Idle, or the Idle
            // download produced no line.
            when (phase) {
                is StickPhase.Busy -> {
                    // A Busy phase with a fraction shows a bar, and without one it shows the phase
                    // line as a note.
                    val fraction = phase.fraction
                    if (fraction != null) {
                        ProgressSlot(phase.line, fraction)
                    } else {
                        StatusSlot(phase.line, "stick-phase", Seq1.Display.copy(alpha = 0.7f))
                    }
                }
                is StickPhase.Arming -> {
                    // The confirmation names the stick and its formatted size before the erase.
                    val armed = phase.target
                    StatusSlot(
                        "Tap ERASE to wipe ${armed.name} (${sizeLabel(armed.bytes)}) and write the image. Anything on it is lost.",
                        "stick-confirm-text",
                        Seq1.Amber300
                    )
                }
                is StickPhase.Done -> StatusSlot(phase.line, "stick-done", Seq1.Teal)
                is StickPhase.Failed -> StatusSlot(phase.message, "stick-failed", Seq1.Amber300)
                StickPhase.Idle -> {
                    // A non-null hintState overrides everything. Otherwise the first matching
                    // condition wins. For example, with a writer and a pointer but no target while
                    // charging, the replug hint shows.
                    val hint = hintState.value ?: when {
                        writer == null -> "The printed card has the same steps: PRINT CARD."
                        pointer == null -> "Tap FETCH NOW to download it now."
                        target == null && charging ->
                            "Already plugged in? Unplug it and plug it back in with the phone unlocked."
                        target == null -> "Any USB stick of 2 GB or more. It is erased."
                        // target is non-null here because the branch before it caught null.
                        target.needsAccess -> "Tap ALLOW, then allow Sessions to use the stick."
                        else -> "Tap WRITE, then ERASE to confirm. Amber signs the stick's own key."
                    }
                    // The test tag reflects where the text came from: an externally set hint or
                    // the computed one.
                    StatusSlot(hint, if (hintState.value != null) "restore-fetch-note" else "stick-hint")
                }
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(20.dp), verticalAlignment = Alignment.CenterVertically) {
            RecoverLink(
                if (stepsOpen.value) "HIDE STEPS" else "STEPS",
                "restore-steps-toggle",
                remember { PrincipalUiLambda0(22, stepsOpen) }
            )
            RecoverLink(
                "PRINT CARD",
                "restore-print-card",
                remember(host, pointer) { PlatformUiLambda4(host, pointer, hintState, 10) }
            )
            // The fetch link is hidden while the stick is busy or a download is running.
            if (phase !is StickPhase.Busy && downloadState.value !is RestoreImageDownload.State.Busy) {
                RecoverLink(
                    if (downloadState.value is RestoreImageDownload.State.Failed) "RESUME" else "FETCH NOW",
                    "restore-fetch",
                    remember("https://media.vendor.example/dr/restore-image/", userId, host) {
                        // The callback object receives hintState and awaitState, the states that
                        // feed the hint text and the fetched gate above.
                        AmberSignInLambda0(userId, host, hintState, awaitState, 9)
                    }
                )
            }
        }
        if (stepsOpen.value) {
            // The step list is composed only while stepsOpen is true.
            Column(Modifier.testTag("restore-steps"), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                // Steps are numbered from 1 using the list index.
                RestoreSteps.STEPS.forEachIndexed { index, step ->
                    Text(
                        "${index + 1}. $step",
                        color = Seq1.Display.copy(alpha = 0.85f),
                        style = mono(12)
                    )
                }
                // A dimmer closing line follows the numbered steps.
                Text(
                    "Then wait. Progress shows on the server screen and in Sessions, ending with \"Restored - system live\".",
                    color = Seq1.Display.copy(alpha = 0.5f),
                    style = mono(11)
                )
            }
        }
    }

    /**
     * The suppression covers the unchecked cast of content to the function type. The column scope,
     * composer and change flags pass through unchanged.
     */
    @Suppress("UNCHECKED_CAST")
    override fun invoke(column: ColumnScope, composer: Composer, changed: Int) {
        // The compose compiler turns the card body into a (ColumnScope, Composer, Int) function.
        (content as (ColumnScope, Composer, Int) -> Unit).invoke(column, composer, changed)
    }
}
