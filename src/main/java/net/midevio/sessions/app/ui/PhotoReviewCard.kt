/*
 * Shows a gate's flagged photos, lets the user approve or keep blocked each one, and posts those
 * choices as the gate's answer. PhotoReviewDetail holds the review state, keyed by the gate id,
 * and draws one PhotoCard per image. Each card draws a Toggle pair that reports back through
 * onToggle into the set of approved ids. SEND and the two-tap DISMISS both go through
 * photoReviewDetailSend, which calls answerGate in a coroutine and writes the sending and error
 * states back. On success it drops the gate from GatesStore, shows a toast, calls onDone and
 * refreshes the model's gates; on failure the approvals are kept for a retry.
 */
package net.midevio.sessions.app.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import net.midevio.kit.core.ApiException
import net.midevio.kit.ui.Haptic
import net.midevio.kit.ui.Kit
import net.midevio.kit.ui.Seq1
import net.midevio.kit.ui.Track
import net.midevio.kit.ui.mono
import net.midevio.sessions.app.SessionsViewModel
import net.midevio.sessions.app.voice.VoiceActions
import net.midevio.sessions.core.Gate
import net.midevio.sessions.core.GateImage
import net.midevio.sessions.core.PhotoDecision
import net.midevio.sessions.core.answerGate

/**
 * Used by both the card's background and its border, so the fill and the outline share the same
 * 12dp corners.
 */
val PhotoShape = RoundedCornerShape(12.dp)
/**
 * Shared by Toggle and by the DISMISS and SEND buttons, so the decision controls and the actions
 * have one outline shape.
 */
val ToggleShape = RoundedCornerShape(10.dp)

/** One flagged photo: the image plus its decision toggles. */
@Composable
fun PhotoCard(
    image: GateImage,
    approved: Boolean,
    enabled: Boolean,
    onToggle: (Boolean) -> Unit,
) {
    val url = image.url
    val caption = image.caption
    // When this is null, the card shows the fixed-height placeholder below instead of the image.
    val bitmap = rememberChatBitmap(url)

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(Seq1.Display.copy(alpha = 0.03f), PhotoShape)
            .border(
                1.dp,
                if (approved) {
                    // An approved photo gets a teal outline that matches the selected APPROVE
                    // toggle, so the whole card shows the decision.
                    Seq1.Teal.copy(alpha = 0.6f)
                } else {
                    Seq1.Display.copy(alpha = 0.1f)
                },
                PhotoShape,
            )
            .padding(10.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        if (bitmap != null) {
            // Aspect ratio from the decoded bitmap, clamped to 0.3..4.
            val aspect = bitmap.width.toFloat() /
                bitmap.height.coerceAtLeast(1)
            // coerceAtLeast(1) on the height avoids dividing by zero. A 4000x1000 bitmap gives 4.0
            // and is used as is, while 100x1000 gives 0.1 and is raised to 0.3. The height is also
            // capped at 360dp.
            Image(
                bitmap = bitmap,
                // The caption doubles as the content description.
                contentDescription = caption.ifBlank { "Blocked aircraft photo" },
                contentScale = ContentScale.Fit,
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = 360.dp)
                    .aspectRatio(aspect.coerceIn(0.3f, 4f))
                    .clip(RoundedCornerShape(8.dp)),
            )
        } else {
            // No bitmap yet: a placeholder of at least 140dp.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 140.dp)
                    .background(
                        Seq1.Display.copy(alpha = 0.05f),
                        RoundedCornerShape(8.dp),
                    ),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    "Loading photo\u2026",
                    color = Seq1.Display.copy(alpha = 0.4f),
                    style = mono(10),
                )
            }
        }
        // A blank caption is skipped here, and the image above then falls back to the fixed
        // content description.
        if (caption.isNotBlank()) {
            Text(
                caption,
                color = Seq1.Display.copy(alpha = 0.65f),
                style = mono(10).copy(lineHeight = 15.sp),
            )
        }

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Keeping a photo blocked is always offered: it is the safe default.
            Toggle(
                "KEEP BLOCKED",
                selected = !approved,
                enabled = enabled,
                modifier = Modifier.weight(1f),
                onClick = { onToggle(false) },
            )
            // When can_approve is false, no APPROVE toggle is drawn, so this card never reports
            // true. photoReviewDetailSend also checks can_approve before it sends approve.
            if (image.can_approve) {
                Toggle(
                    "APPROVE",
                    selected = approved,
                    enabled = enabled,
                    modifier = Modifier.weight(1f),
                    onClick = { onToggle(true) },
                )
            } else {
                Text(
                    "Cannot be restored automatically",
                    color = Seq1.Display.copy(alpha = 0.4f),
                    textAlign = TextAlign.Center,
                    style = mono(9),
                    modifier = Modifier
                        .weight(1f)
                        .padding(top = 12.dp),
                )
            }
        }
    }
}

/**
 * The photo-review answer surface: per-photo approve/keep-blocked toggles,
 * then a single SEND that posts the answer, or a DISMISS that answers the
 * review without acting on its photos.
 */
@Composable
fun PhotoReviewDetail(
    model: SessionsViewModel,
    gate: Gate,
    now: Long,
    modifier: Modifier,
    onDone: () -> Unit,
) {
    val id = gate.id
    val images = gate.images
    // The send coroutine is launched in this scope, which is tied to this composable's place in
    // the composition.
    val scope = rememberCoroutineScope()
    // Ids of the photos toggled to approve; none by default.
    val approved = remember(id) { mutableStateOf<Set<String>>(emptySet()) }
    // Keyed by the gate id, like the approved set above, so showing another gate resets sending,
    // the error and the dismiss arm. While sending is true, every toggle and both buttons are
    // disabled.
    val sending = remember(id) { mutableStateOf(false) }
    val error = remember(id) { mutableStateOf<String?>(null) }
    // First tap of the two-tap dismiss; a second tap sends it.
    val dismissArmed = remember(id) { mutableStateOf(false) }

    // Approving adds the id to the set and keeping it blocked removes it. Adding an id that is
    // already there, or removing one that is absent, leaves the set as it was. Each new set
    // triggers a recomposition.
    fun toggle(imageId: String, value: Boolean) {
        approved.value = if (value) approved.value + imageId else approved.value - imageId
    }

    /** Answers the review ([photoReviewDetailSend]); only photos decide whether SEND may go. */
    fun send(dismiss: Boolean) = photoReviewDetailSend(images.isNotEmpty(), scope, sending, error, model, gate, onDone, approved, dismiss)

    // Drives the SEND button's colour and whether it can be clicked. photoReviewDetailSend repeats
    // both checks itself: it is given images.isNotEmpty() and reads sending.
    val canSend = !sending.value && images.isNotEmpty()
    Column(
        modifier = modifier
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Header: badge + label + URGENT + waited.
        Row(verticalAlignment = Alignment.CenterVertically) {
            SystemBadge(gate.label, size = 26)
            Spacer(Modifier.width(8.dp))
            Text(
                gate.label.uppercase(),
                color = Seq1.Display.copy(alpha = 0.6f),
                style = mono(10, tracking = Track.widest),
                modifier = Modifier.weight(1f),
            )
            if (gate.urgent) {
                Text(
                    "URGENT",
                    color = Seq1.Amber400,
                    style = mono(9, FontWeight.Bold, Track.widest),
                )
            }
            Spacer(Modifier.width(8.dp))
            // Built by GateRules.waited from gate.raised_ms and the caller's now, so it changes
            // only when the caller passes a new now.
            Text(
                GateRules.waited(gate.raised_ms, now),
                color = Seq1.Display.copy(alpha = 0.35f),
                style = mono(9, tracking = Track.widest),
            )
        }

        // The headline, what_happened and question each appear only when non-blank, so a gate that
        // lacks one leaves no empty gap.
        if (gate.headline.isNotBlank()) {
            Text(
                gate.headline,
                color = Seq1.Display.copy(alpha = 0.95f),
                style = mono(15, FontWeight.Bold).copy(lineHeight = 21.sp),
            )
        }
        if (gate.what_happened.isNotBlank()) {
            Text(
                gate.what_happened,
                color = Seq1.Display.copy(alpha = 0.7f),
                style = mono(11).copy(lineHeight = 17.sp),
            )
        }
        if (gate.question.isNotBlank()) {
            Text(
                gate.question,
                color = Seq1.Display.copy(alpha = 0.9f),
                style = mono(12, FontWeight.SemiBold).copy(lineHeight = 17.sp),
            )
        }
        // Each card reads its approval from the shared set and writes back through toggle. All the
        // cards are disabled together while a send is running.
        for (img in images) {
            PhotoCard(
                image = img,
                approved = img.id in approved.value,
                enabled = !sending.value,
                onToggle = { v -> toggle(img.id, v) },
            )
        }

        // Recomputed from the current approvals on every toggle. Like SEND, it is left out when
        // there are no photos.
        if (images.isNotEmpty()) {
            Text(
                summary(images, approved.value),
                color = Seq1.Display.copy(alpha = 0.5f),
                style = mono(10, tracking = Track.widest),
                textAlign = TextAlign.End,
                modifier = Modifier.fillMaxWidth(),
            )
        }
        // Set by a failed send and cleared when the next send starts.
        error.value?.let {
            Text(
                it,
                color = Seq1.Red300,
                style = mono(10),
            )
        }

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Dismiss is shown even with no photos: it answers the gate
            // without acting on any.
            Box(
                modifier = Modifier
                    .border(
                        1.dp,
                        if (dismissArmed.value) {
                            Seq1.Amber400.copy(alpha = 0.6f)
                        } else {
                            Seq1.Display.copy(alpha = 0.2f)
                        },
                        ToggleShape,
                    )
                    .clickable(
                        enabled = !sending.value,
                        onClickLabel = "Dismiss this review without answering",
                        role = Role.Button,
                    ) {
                        // The first tap only arms the button and changes its label. The second tap
                        // calls send with dismiss set to true, which ignores whether there are any
                        // photos. The flag stays set for as long as this gate is shown.
                        if (dismissArmed.value) send(dismiss = true) else dismissArmed.value = true
                    }
                    .heightIn(min = 40.dp)
                    .padding(horizontal = 16.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    if (dismissArmed.value) "TAP AGAIN TO DISMISS" else "DISMISS",
                    color = if (dismissArmed.value) {
                        Seq1.Amber400
                    } else {
                        Seq1.Display.copy(alpha = 0.6f)
                    },
                    style = mono(10, FontWeight.Bold, Track.widest),
                )
            }
            // SEND exists only when there are photos to decide on, so a review with none can only
            // be dismissed.
            if (images.isNotEmpty()) {
                Spacer(Modifier.width(8.dp))
                Box(
                    modifier = Modifier
                        .background(
                            if (canSend) {
                                Seq1.Teal
                            } else {
                                Seq1.Display.copy(alpha = 0.06f)
                            },
                            ToggleShape,
                        )
                        .clickable(enabled = canSend, role = Role.Button) {
                            send(dismiss = false)
                        }
                        .heightIn(min = 40.dp)
                        .padding(horizontal = 16.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    // Shows SENDING… for the whole request. On success, sending is not reset here,
                    // so this label and the disabled state stay after onDone.
                    Text(
                        if (sending.value) "SENDING\u2026" else "SEND",
                        color = if (canSend) {
                            Seq1.Stone900
                        } else {
                            Seq1.Display.copy(alpha = 0.3f)
                        },
                        style = mono(10, FontWeight.Bold, Track.widest),
                    )
                }
            }
        }
    }
}

/**
 * Answer the review. A dismiss posts no photo decisions; a normal SEND
 * posts one decision per image (`approve` only where allowed and toggled,
 * else `decline`).
 */
@Suppress("UNCHECKED_CAST")
internal fun photoReviewDetailSend(
    canSend: Boolean,
    scope: CoroutineScope,
    sendingState: MutableState<*>,
    errorState: MutableState<*>,
    model: SessionsViewModel,
    gate: Gate,
    onDone: () -> Unit,
    approvedState: MutableState<*>,
    dismiss: Boolean,
) {
    // The states arrive untyped, so the caller must pass a Boolean state, a String? state and a
    // Set<String> state in that order. Any other type fails with a ClassCastException when its
    // value is first used.
    val sending = sendingState as MutableState<Boolean>
    val error = errorState as MutableState<String?>
    val approved = approvedState as MutableState<Set<String>>
    val images = gate.images
    // A call made while a send is running returns here, so a double tap posts only once. A dismiss
    // skips the canSend check, which is why it works with no photos.
    if (sending.value || (!dismiss && !canSend)) return
    // Set before the launch, so the guard above holds from this tap on, even before the coroutine
    // runs.
    sending.value = true
    error.value = null
    scope.launch {
        try {
            if (dismiss) {
                model.api.answerGate(id = gate.id)
            } else {
                // Every image gets a decision, so an untouched photo is declined. Example: photos
                // a and b can be approved and only a is toggled, while c cannot be approved. The
                // decisions are approve, decline, decline.
                model.api.answerGate(
                    id = gate.id,
                    photoDecisions = images.map { img ->
                        PhotoDecision(
                            imageId = img.id,
                            decision = if (img.can_approve && img.id in approved.value) {
                                "approve"
                            } else {
                                "decline"
                            },
                        )
                    },
                )
            }
            (Kit.current ?: error("Kit.install() not called")).haptic(Haptic.SUCCESS)
            // Runs only after answerGate returns without throwing. The gate is removed from
            // GatesStore by id before the toast, onDone and the refresh.
            GatesStore.remove(gate.id)
            VoiceActions.showToast(
                if (dismiss) {
                    "Dismissed in ${gate.label}"
                } else {
                    // Computed from the approvals held at this point, which the toggles cannot
                    // change while sending is true.
                    val sentSummary =
                        summary(gate.images, approved.value)
                    "Photo review sent: $sentSummary"
                },
            )
            onDone()
            model.refreshGates()
        } catch (e: ApiException) {
            (Kit.current ?: error("Kit.install() not called")).haptic(Haptic.ERROR)
            // Known statuses get specific messages. No failure touches the approvals, so a retry
            // sends the same choices.
            error.value = when (e.status) {
                404 -> "This gate is no longer open."
                409 -> "Already answered on another device."
                502 -> "Kestrel could not be reached. Your choices are kept: tap SEND to try again."
                else -> "Could not send (${e.status}). Try again."
            }
            // Going by their messages, 404 and 409 mean the gate is closed or already answered, so
            // the gates are refreshed. Other statuses leave the list as it is.
            if (e.status == 404 || e.status == 409) model.refreshGates()
            // Resetting this re-enables the toggles and both buttons for a retry.
            sending.value = false
        } catch (_: Exception) {
            // Any other exception gets this one generic message and the same reset as above.
            error.value = "Could not reach the server after several tries. Your choices are kept: tap SEND to try again."
            sending.value = false
        }
    }
}

/**
 * Compact exclusive toggle button for the approve/keep-blocked pair. The
 * selected side takes the accent so the decision reads at a glance before any
 * send.
 */
@Composable
fun Toggle(
    label: String,
    selected: Boolean,
    enabled: Boolean,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    // Role.RadioButton tells accessibility services this is one of two choices. selected drives
    // the fill, the border and the text colour together.
    Box(
        modifier = modifier
            .background(
                if (selected) {
                    Seq1.Teal.copy(alpha = 0.15f)
                } else {
                    Seq1.Display.copy(alpha = 0.02f)
                },
                ToggleShape,
            )
            .border(
                1.dp,
                if (selected) {
                    Seq1.Teal
                } else {
                    Seq1.Display.copy(alpha = 0.15f)
                },
                ToggleShape,
            )
            .clickable(enabled = enabled, role = Role.RadioButton, onClick = onClick)
            .heightIn(min = 40.dp)
            .padding(horizontal = 12.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            label,
            color = if (selected) Seq1.Teal else Seq1.Display.copy(alpha = 0.55f),
            style = mono(10, FontWeight.Bold, Track.widest),
        )
    }
}
