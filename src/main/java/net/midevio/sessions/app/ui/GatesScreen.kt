/*
 * Shows the gates that are waiting on the user, either as a list or as the full context of one
 * gate with a reply card. GatesScreen reads the gate list and its load error from GatesStore, asks
 * the store to load once with model.api, and keeps only the id of the selected gate. Tapping a
 * GateRow sets that id, and GateDetail then renders the matching gate. GateDetail either hands off
 * to PhotoReviewDetail, or runs its own reply card that sends through model.answerGate or
 * model.dismissGate and calls onDone to clear the selection. TalkItThrough opens a session through
 * model.talkThrough and passes the resulting string to onAnswer.
 */
package net.midevio.sessions.app.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.launch
import net.midevio.kit.ui.Seq1
import net.midevio.kit.ui.Track
import net.midevio.kit.ui.mono
import net.midevio.sessions.app.SessionsViewModel
import net.midevio.sessions.core.Gate
import net.midevio.sessions.core.GateContract
import net.midevio.sessions.core.GateFact
import net.midevio.sessions.core.QuestionItem
import net.midevio.sessions.core.QuestionOption

/**
 * Gates: what is waiting on you. The list of open gates, or the full context
 * of the selected gate with its reply card.
 */

val CardShape = RoundedCornerShape(12.dp)
/**
 * Shared shapes: cards use 12dp corners; fact tables, rows and buttons use 10dp.
 */
val RowShape = RoundedCornerShape(10.dp)

/**
 * Holds the selected gate as an id rather than a Gate, so the detail view always shows the current
 * copy from the latest list. If that id disappears from the list, the screen falls back to the
 * list by itself.
 */
@Composable
fun GatesScreen(model: SessionsViewModel, wide: Boolean, initial: String?, onAnswer: (String) -> Unit, onClose: () -> Unit) {
    val gates by GatesStore.gates.collectAsStateWithLifecycle()
    val err by GatesStore.error.collectAsStateWithLifecycle()
    val now by model.clock.collectAsStateWithLifecycle()
    // Keyed on initial, so a new initial id from the caller replaces any in-screen selection,
    // while recompositions with the same id keep what the user picked.
    var selected by remember(initial) { mutableStateOf(initial) }
    // The Unit key makes this load run once each time the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { GatesStore.load(model.api) }

    val list = gates ?: emptyList()
    // Null when nothing is selected, when the list has not loaded yet, or when the selected id is
    // no longer in the list; each of these cases shows the list states below instead of the
    // detail.
    val gate = selected?.let { s -> list.find { it.id == s } }

    Column(Modifier.fillMaxSize()
        .background(Seq1.Stone900, RectangleShape),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Row(modifier = Modifier.statusBarsPadding().fillMaxWidth()
            .padding(start = 12.dp, top = 12.dp, end = 16.dp, bottom = 12.dp),
            verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
            // One back icon with two jobs: in the detail view it returns to the list, and in the
            // list it closes the screen through onClose.
            Icon(Ic.Left, contentDescription = if (gate != null) "Back to gates" else "Close gates",
                modifier = Modifier.size(32.dp).clickable { if (gate != null) selected = null else onClose() }.padding(8.dp),
                tint = Seq1.Display.copy(alpha = 0.4f))
            Icon(Ic.Gates, contentDescription = null, modifier = Modifier.size(16.dp), tint = Seq1.Amber400)
            Spacer(Modifier.width(8.dp))
            Text("GATES", style = mono(12, track = Track.widest),
                color = Seq1.Display.copy(alpha = 0.7f))
            // The count appears only after a load has produced a list, because null gates means
            // nothing has loaded yet. For example, 3 gates show "3 waiting" and an empty list
            // shows "nothing waiting".
            if (gates != null) {
                Spacer(Modifier.width(8.dp))
                val label = when {
                    list.isEmpty() -> "nothing waiting"
                    else -> "${list.size} waiting"
                }
                Text(label, style = mono(11),
                    color = Seq1.Display.copy(alpha = 0.35f),
                    maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
        Box(Modifier.fillMaxWidth().height(1.dp)
            .background(Seq1.Display.copy(alpha = 0.10f), RectangleShape))

        // The error banner sits above the body, independent of the body branches. With an error
        // and no list, the loading text is skipped and the LazyColumn below renders an empty list.
        AnimatedVisibility(err != null, enter = fadeIn(), exit = fadeOut()) {
            Text(err ?: "", style = mono(10),
                color = Seq1.Red300, modifier = Modifier.fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 8.dp))
        }

        // weight(1f) gives the body all the height left under the header, the divider and any
        // error banner.
        Box(Modifier.weight(1.0f).fillMaxWidth(),
            contentAlignment = Alignment.TopCenter) {
            // On wide layouts the content column is capped at 760dp and centred by the TopCenter
            // alignment; on narrow ones it fills the width.
            val col = (if (wide) Modifier.widthIn(max = 760.dp) else Modifier).fillMaxSize()
            // The detail branch is checked first, and gate is non-null only when the selected id
            // exists in the loaded list.
            if (gate != null) {
                GateDetail(model = model, gate = gate, nowMs = now, modifier = col,
                    onDone = { selected = null }, onAnswer = onAnswer)
            } else if (gates == null && err == null) {
                Text("Loading gates\u2026", style = mono(12), color = Seq1.Display.copy(alpha = 0.4f),
                    modifier = Modifier.fillMaxWidth().padding(top = 32.dp),
                    textAlign = TextAlign.Center)
            } else if (gates != null && list.isEmpty()) {
                Text("No gates waiting on you.", style = mono(12),
                    color = Seq1.Display.copy(alpha = 0.4f), modifier = Modifier.fillMaxWidth().padding(top = 32.dp),
                    textAlign = TextAlign.Center)
            } else {
                LazyColumn(modifier = col,
                    contentPadding = PaddingValues(start = 16.dp, top = 12.dp, end = 16.dp, bottom = 120.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    items(list) { g ->
                        GateRow(g, nowMs = now) { selected = g.id }
                    }
                }
            }
        }
    }
}

/**
 * One gate as a tappable card: an amber tint and border mark urgent gates, the headline comes
 * first, and a row of small labels follows in a fixed order, ending with the waited time.
 */
@Composable
fun GateRow(gate: Gate, nowMs: Long, onClick: () -> Unit) {
    val urgent = gate.urgent
    val kind = gate.kind
    val photos = gate.images.size
    val surface = if (urgent) Seq1.Amber400.copy(alpha = 0.06f) else Seq1.Display.copy(alpha = 0.03f)
    val border = if (urgent) Seq1.Amber400.copy(alpha = 0.4f) else Seq1.Display.copy(alpha = 0.10f)
    Column(
        modifier = Modifier.fillMaxWidth()
            .background(surface, CardShape)
            .border(1.dp, border, CardShape)
            .clickable(role = Role.Button, onClick = onClick).padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // A blank headline (empty or only whitespace) falls back to the question text.
        Text(gate.headline.ifBlank { gate.question },
            style = mono(12, FontWeight.SemiBold).copy(lineHeight = 17.sp),
            color = Seq1.Display.copy(alpha = 0.9f))
        Row(verticalAlignment = Alignment.CenterVertically) {
            if (urgent) {
                Text("URGENT", style = mono(9, FontWeight.Bold, Track.widest),
                    color = Seq1.Amber400)
                Spacer(Modifier.width(8.dp))
            }
            if (gate.isAction) {
                Text("NO DECISION", style = mono(9, track = Track.widest),
                    color = Seq1.Display.copy(alpha = 0.40f))
                Spacer(Modifier.width(8.dp))
            }
            if (kind == "relaying") {
                Text("SENDING YOUR ANSWER", style = mono(9, track = Track.widest),
                    color = Seq1.Teal)
                Spacer(Modifier.width(8.dp))
            }
            // The photo count appears only for photo_review gates that carry at least one image.
            if (kind == "photo_review" && photos > 0) {
                Text("$photos PHOTOS", style = mono(9, track = Track.widest),
                    color = Seq1.Display.copy(alpha = 0.40f))
                Spacer(Modifier.width(8.dp))
            }
            // A null label from GateRules.due hides the due tag entirely. 604_800_000 ms is 7
            // days, so a gate due in 3 days (259_200_000 ms) is amber. An overdue gate gives a
            // negative difference and is also amber, and a label with no due_ms stays neutral.
            GateRules.due(gate, nowMs)?.let { due ->
                val dueMs = gate.due_ms
                val dueColor = when {
                    // due within a week
                    dueMs != null && (dueMs.toLong() - nowMs) < 604_800_000L ->
                        Seq1.Amber400
                    else -> Seq1.Display.copy(alpha = 0.5f)
                }
                Text(due, style = mono(9, FontWeight.Bold, Track.widest),
                    color = dueColor)
                Spacer(Modifier.width(8.dp))
            }
            Text(GateRules.waited(gate.raised_ms, nowMs),
                style = mono(9, track = Track.widest),
                color = Seq1.Display.copy(alpha = 0.35f))
        }
    }
}

/**
 * Photo-review gates get the talk-through button plus PhotoReviewDetail. Every other gate gets the
 * full reply card, whose state is remembered per gate id, so moving to another gate starts with a
 * fresh reply, note, confirm step and error.
 */
@Composable
fun GateDetail(model: SessionsViewModel, gate: Gate, nowMs: Long, modifier: Modifier,
    onDone: () -> Unit, onAnswer: (String) -> Unit) {
    val kind = gate.kind
    val photoReview = kind == "photo_review"
    val gid = gate.id
    val what = gate.what_happened
    val details = gate.details
    val facts = gate.facts

    if (photoReview) {
        // Photo review gates bring their own detail body; the talk-through
        // affordance sits above it.
        Column(verticalArrangement = androidx.compose.foundation.layout.Arrangement.Top,
            horizontalAlignment = Alignment.Start, modifier = modifier) {
            TalkItThrough(model, gate, onAnswer,
                Modifier.padding(start = 16.dp, top = 12.dp, end = 16.dp))
            // weight(1f) gives PhotoReviewDetail all the height under the talk-through button.
            PhotoReviewDetail(model, gate, nowMs, Modifier.weight(1.0f).fillMaxWidth(), onDone)
        }
        return
    }
    // reply is the chosen option label, or null when no option is chosen. note is the free text
    // typed into the composer.
    var reply by remember(gid) { mutableStateOf<String?>(null) }
    var note by remember(gid) { mutableStateOf("") }
    // Action gates have no option to pick, so their composer starts open for a note.
    var editing by remember(gate.id) { mutableStateOf(gate.isAction) }
    var showDetails by remember(gate.id) { mutableStateOf(false) }
    var sending by remember(gate.id) { mutableStateOf(false) }
    var sendError by remember(gate.id) { mutableStateOf<String?>(null) }
    // Dismissing a question gate takes two taps.
    var confirmDismiss by remember(gate.id) { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    val question = gate.question.ifBlank {
        if (gate.isAction) "Nothing to decide. Add a note if it helps." else "What would you like to do?"
    }
    val options = gate.options
    val item = QuestionItem(
        question = question,
        options = options.map { QuestionOption(it.label, it.reason, it.image_url) })
    // Attachments are kept per gate so files never cross between gates.
    val attachments = remember(gate.id) { mutableStateListOf<String>() }
    // One key, for example "gate:g42" for gate id "g42", names both this gate's attachment
    // composer and its saved draft, so drafts and files stay with their gate.
    val attachRoom = "gate:" + gate.id
    val attachRd = model.api
    // A newly attached file is added to the list, and the composer opens unless an option is
    // already chosen.
    val composerAttach = rememberComposerAttach(attachRd, Region.LIST, attachRoom) { file ->
        attachments.add(file)
        if (reply == null) editing = true
    }

    // Restores a note left in this gate's composer.
    LaunchedEffect(gate.id) {
        // Runs once per gate. A saved draft fills the note only when the note is still blank, so
        // text typed before the load finishes is never overwritten.
        val saved = ComposerDrafts.load(attachRoom)
        if (!saved.isNullOrBlank() && note.isBlank()) {
            note = saved
            if (reply == null) editing = true
        }
    }
    // Keeps the note as this gate's draft until it is sent.
    LaunchedEffect(note) { ComposerDrafts.save(attachRoom, note) }

    val message = messageWithAttachments(note, attachments)
    // Example: not sending, reply "Approve", blank note, attach sheet closed gives true. No reply
    // with a blank message gives false, and an open attach sheet also gives false.
    val canSend = !sending &&
        (reply != null || message.isNotBlank()) &&
        !(composerAttach?.isOpen ?: false)

    // Sends the answer, or dismisses the gate when dismiss is set.
    fun send(dismiss: Boolean) {
        if (if (dismiss) sending else !canSend) return
        sending = true
        sendError = null
        scope.launch {
            val res = if (dismiss) model.dismissGate(gate, message) else model.answerGate(gate, reply, message)
            sending = false
            if (res.isSuccess) onDone() else sendError = res.exceptionOrNull()?.message ?: "Send failed"
        }
    }

    Column(modifier = modifier.verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start) {
        // Header
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
            SystemBadge(gate.label, size = 26)
            Spacer(Modifier.width(8.dp))
            Text(gate.label.uppercase(), style = mono(10, track = Track.widest),
                color = Seq1.display(0.6f), modifier = Modifier.weight(1.0f))
            if (gate.urgent) {
                Text("URGENT", style = mono(9, FontWeight.Bold, Track.widest),
                    color = Seq1.Amber400)
            }
            Spacer(Modifier.width(8.dp))
            Text(GateRules.waited(gate.raised_ms, nowMs),
                style = mono(9, track = Track.widest), color = Seq1.display(0.35f))
        }

        if (gate.headline.isNotBlank()) {
            Text(gate.headline, style = mono(15, FontWeight.Bold).copy(lineHeight = 21.sp),
                color = Seq1.display(0.95f))
        }
        if (what.isNotBlank()) {
            SelectionContainer() {
                MarkdownText(what, baseSize = 15.sp, color = Seq1.Stone300, fontWeight = FontWeight.Normal)
            }
        }
        // The sign cards scan the what-happened text and the details together, joined by a
        // newline.
        InlineSignCards(text = "$what\n$details")
        // Uses the same 7-day amber rule as GateRow.
        GateRules.due(gate, nowMs)?.let { due ->
            val dueC = gate.due_ms
            Text(due, style = mono(10, FontWeight.Bold, Track.widest),
                // due within a week
                color = if (dueC != null && (dueC.toLong() - nowMs) < 604_800_000L) Seq1.Amber400 else Seq1.display(0.60f))
        }

        if (facts.isNotEmpty()) {
            GateFacts(facts)
        }

        // Preview buttons for links in the text and facts that the question
        // and its options don't already carry.
        val alreadyShown = PreviewLinks.of(
            gate.question,
            gate.options.map { QuestionOption(it.label, it.reason, "") }
        ).targets.map { it.url }.toSet()
        // Collects links from the what-happened text, the details and each fact written as "label:
        // value". Any link already counted as shown is dropped, so each link gets at most one
        // button here.
        val factLinks = PreviewLinks.of(
            (listOf(gate.what_happened, gate.details) + facts.map { "${it.label}: ${it.value}" })
                .joinToString("\n"),
            emptyList()
        ).targets.filter { it.url !in alreadyShown }
        factLinks.forEach { PreviewButton(it) }

        // Relaying gates get neither the talk-through button nor the reply card, because their
        // answer is already being sent.
        if (kind != "relaying") {
            TalkItThrough(model, gate, onAnswer)
        }

        gate.contract?.let { contract -> ContractPreview(contract) }
        if (kind != "relaying") Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(Seq1.Amber400.copy(alpha = 0.06f), CardShape)
                .border(1.dp, Seq1.Amber400.copy(alpha = 0.35f), CardShape)
                .padding(12.dp),
            verticalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // Arguments in order: the question item; the chosen label as a list of zero or one;
            // the note; whether the composer is open; enabled while not sending; the option-tap,
            // open-composer, note-change and submit handlers; the recommended label; the
            // composer's label; the attachments; and the placeholder.
            QuestionBody(
                item,
                reply?.let { listOf(it) } ?: emptyList(),
                note,
                editing,
                !sending,
                { label: String ->
                    reply = if (reply == label) null else label
                    // For question gates, picking an option closes the composer only when nothing
                    // is typed or attached.
                    if (!gate.isAction && note.isBlank() && attachments.isEmpty()) editing = false
                },
                {
                    editing = true
                    reply = null
                },
                { text: String ->
                    note = text
                    // On question gates a chosen option and typed text exclude each other, so
                    // typing non-blank text clears the option. Action gates are left as they are.
                    if (!gate.isAction && text.isNotBlank()) reply = null
                },
                { send(false) },
                gate.options.firstOrNull { it.recommended }?.label,
                if (gate.isAction) "Add a note…" else "Other…",
                QuestionAttach(attachRoom, composerAttach, attachments),
                if (gate.isAction) "add a note…" else "type a custom response…"
            )

            sendError?.let { Text(it, style = mono(10), color = Seq1.Red300) }

            Row(modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.CenterVertically) {
                Box(
                    modifier = Modifier
                        .border(1.dp,
                            if (confirmDismiss) Seq1.Amber400.copy(alpha = 0.6f)
                            else Seq1.display(0.2f), RowShape)
                        .clickable(enabled = !sending,
                            onClickLabel = "Dismiss this gate without answering",
                            role = androidx.compose.ui.semantics.Role.Button) {
                            // Action gates are dismissed on the first tap. Question gates need a
                            // first tap that arms confirmDismiss and a second tap that sends.
                            // Within the same gate nothing resets the armed state.
                            if (gate.isAction || confirmDismiss) send(true) else confirmDismiss = true
                        }
                        .heightIn(min = 40.dp)
                        .padding(horizontal = 16.dp),
                    contentAlignment = Alignment.Center) {
                    Text(
                        when {
                        gate.isAction -> "NO REPLY NEEDED"
                        confirmDismiss -> "TAP AGAIN TO DISMISS"
                        else -> "DISMISS"
                    },
                        style = mono(10, FontWeight.Bold, Track.widest),
                        color = if (confirmDismiss) Seq1.Amber400 else Seq1.display(0.6f))
                }
                Spacer(Modifier.width(8.dp))
                // Teal and tappable only when canSend holds; otherwise it is greyed out and
                // ignores taps.
                Box(
                    modifier = Modifier
                        .background(if (canSend) Seq1.Teal else Seq1.display(0.06f), RowShape)
                        .clickable(enabled = canSend, role = Role.Button) { send(false) }
                        .heightIn(min = 40.dp)
                        .padding(horizontal = 16.dp),
                    contentAlignment = Alignment.Center) {
                    Text(if (sending) "SENDING…" else "SEND",
                        style = mono(10, FontWeight.Bold, Track.widest),
                        color = if (canSend) Seq1.Stone900 else Seq1.display(0.3f))
                }
            }
        }

        // The details are collapsed by default and toggle on each tap.
        if (details.isNotBlank()) {
            Text(if (showDetails) "▾ DETAILS" else "▸ DETAILS",
                style = mono(10, track = Track.widest),
                color = Seq1.display(0.5f),
                modifier = Modifier
                    .clickable(role = Role.Button) { showDetails = !showDetails }
                    .padding(vertical = 8.dp))
            if (showDetails) {
                SelectionContainer() {
                    MarkdownText(details, baseSize = 13.sp, color = Seq1.Stone400, fontWeight = FontWeight.Normal)
                }
            }
        }
    }
}

// The outgoing message exactly as it will be sent, with its attachment when
// there is one.
@Composable
fun ContractPreview(contract: GateContract) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(Seq1.display(0.04f), CardShape)
            .border(1.dp, Seq1.display(0.12f), CardShape)
            .padding(12.dp),
        verticalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text("EXACTLY WHAT WILL BE SENT",
            style = mono(9, FontWeight.Bold, Track.widest),
            color = Seq1.display(0.5f))
        SelectionContainer() {
            MarkdownText(contract.exact_message, baseSize = 12.sp,
                color = Seq1.display(0.7f), fontWeight = FontWeight.Normal, mono = true)
        }
        val attachmentUrl = contract.attachment_url
        val attachmentName = contract.attachment_name
        // The open button appears only when the URL is non-blank. When the URL is missing but a
        // name is present, an amber notice shows instead, and when both are absent nothing shows.
        if (attachmentUrl != null && attachmentUrl.isNotBlank()) {
            Box(modifier = Modifier
                .border(1.dp, Seq1.Teal.copy(alpha = 0.6f), RowShape).clickable(
                    onClickLabel = "Open the attached file",
                    role = Role.Button) { openUrl(attachmentUrl) }.heightIn(min = 40.dp).padding(horizontal = 14.dp),
                contentAlignment = Alignment.Center) {
                val weight = FontWeight.Bold
                val widest = Track.widest
                // Example: the name "invoice.pdf" gives "OPEN INVOICE.PDF"; a null name gives
                // "OPEN PDF".
                Text("OPEN " + (attachmentName ?: "PDF").uppercase(),
                    style = mono(10, weight, widest), color = Seq1.Teal,
                    maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        } else if (!attachmentName.isNullOrBlank()) {
            Text("Attachment: $attachmentName (link unavailable, pull to refresh)",
                style = mono(10), color = Seq1.Amber300)
        }
    }
}

/// The gate's fact table: one row per fact, the label on the left and the
/// selectable value beside it.
@Composable
fun GateFacts(facts: List<GateFact>) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(Seq1.display(0.03f), RowShape)
            .border(1.dp, Seq1.display(0.10f), RowShape)
            .padding(10.dp),
        verticalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.Start
    ) {
        facts.forEach { fact ->
            Row(modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top) {
                // A fixed 120dp label column keeps the values lined up, while the weighted value
                // fills the rest of the row and wraps inside it.
                Text(fact.label.uppercase(),
                    style = mono(9, track = Track.widest),
                    color = Seq1.display(0.45f),
                    modifier = Modifier.width(120.dp).padding(top = 2.dp))
                SelectionContainer(Modifier.weight(1.0f)) {
                    Text(fact.value, style = mono(12),
                        color = Seq1.display(0.88f))
                }
            }
        }
    }
}

/// A round badge with a system's initials, colored for the known systems.
@Composable
fun SystemBadge(label: String, size: Int = 22) {
    // A fixed set of labels maps to set initials and colours. Any other label takes its first two
    // letters or digits, uppercased in a neutral colour, so "north yard" gives "NO", and a label
    // with no letters or digits gives "?".
    val (initials, color) = when (label) {
        "Mosaic" -> "M" to Seq1.Green400
        "SEQ1" -> "S1" to Seq1.Teal
        "Bodyworks West" -> "BW" to Seq1.Amber300
        "Randalls" -> "R" to Seq1.Violet400
        "Balfour" -> "Ba" to Seq1.Red400
        "Villiers" -> "V" to Seq1.Blue500
        "BoldThings" -> "B" to Seq1.Amber400
        else -> label.filter { it.isLetterOrDigit() }.take(2).uppercase().ifEmpty { "?" } to
            Seq1.Display.copy(alpha = 0.6f)
    }
    Box(
        modifier = Modifier
            .size(size.dp)
            .background(color.copy(alpha = 0.15f), CircleShape)
            .border(1.dp, color.copy(alpha = 0.6f), CircleShape),
        contentAlignment = Alignment.Center
    ) {
        // The text size is 40% of the badge size, truncated and at least 8: size 26 gives 10, the
        // default 22 gives 8, and 15 would give 6, raised to 8.
        Text(initials, color = color,
            style = mono((size * 0.4f).toInt().coerceAtLeast(8), FontWeight.Bold))
    }
}

/// The talk-it-through affordance: opens a session so the gate can be talked
/// through before answering. The label names the gate's session when it has
/// one.
@Composable
fun TalkItThrough(model: SessionsViewModel, gate: Gate, onAnswer: (String) -> Unit, modifier: Modifier = Modifier) {
    val id = gate.id
    val scope = rememberCoroutineScope()
    // Both flags are keyed on the gate id, so a different gate starts idle with no error.
    var opening by remember(id) { mutableStateOf(false) }
    var error by remember(id) { mutableStateOf<String?>(null) }
    Column(modifier = modifier.fillMaxWidth(),
        verticalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.Start) {
        Box(modifier = Modifier.fillMaxWidth()
            .border(1.dp, Seq1.Teal.copy(alpha = 0.5f), RowShape)
            .clickable(enabled = !opening,
                onClickLabel = "Talk this gate through in a session",
                role = androidx.compose.ui.semantics.Role.Button) {
                opening = true
                error = null
                scope.launch {
                    // runCatching turns any exception from talkThrough into a failure. On success
                    // the returned string goes to onAnswer; on failure the message, or a default
                    // one, shows under the button.
                    val res = runCatching { model.talkThrough(gate) }
                    opening = false
                    res.fold(
                        onSuccess = { onAnswer(it) },
                        onFailure = { error = it.message ?: "Could not open a session" },
                    )
                }
            }
            .heightIn(min = 40.dp)
            .padding(horizontal = 12.dp),
            contentAlignment = Alignment.Center) {
            val openingC = opening
            val venueC = gate.session
            // The label priority: opening first, then the gate's session name when it has one, so
            // "Studio" gives "CONTINUE IN STUDIO", and otherwise the default prompt.
            Text(when {
                openingC -> "OPENING A SESSION…"
                !venueC.isNullOrBlank() -> "CONTINUE IN ${venueC.uppercase()}"
                else -> "NOT SURE? TALK IT THROUGH"
            }, style = mono(10, FontWeight.Bold, Track.widest),
                color = Seq1.Teal)
        }
        error?.let { Text(it, style = mono(10), color = Seq1.Red300) }
    }
}
