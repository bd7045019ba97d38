/*
 * Shows what a session's terminal is waiting on. QuestionSlot checks the answered receipts and
 * shows either a receipt, a plan card or a stepwise question card. The question card keeps one
 * pick list, one typed answer and one "other" flag per item, all reset when the question id
 * changes. It moves through the items with NEXT until SEND posts every answer at once, joined per
 * item and keyed by the item's text. The plan card approves, or opens a feedback editor to send a
 * revision. Both cards can hand the question back to the terminal and take dictated drafts, and
 * QuestionSplit places a card over or under other content.
 */
package net.midevio.sessions.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import net.midevio.kit.ui.Seq1
import net.midevio.kit.ui.mono
import net.midevio.sessions.app.SessionsViewModel
import net.midevio.sessions.core.PendingQuestion
import net.midevio.sessions.core.QuestionItem
import net.midevio.sessions.core.QuestionOption
import net.midevio.sessions.core.SessionsApi

/** One answered row of a receipt: the question's header and the answer given. */
typealias StrongRow = Pair<String, String>

/** The attachment side of a reply's note editor: its composer room, the picker, and the files added so far. */
class QuestionAttach(val room: String, val composer: Latch?, val files: SnapshotStateList<String>)

/** The question or plan the terminal of [session] waits on, if any. */
@Composable
fun QuestionCard(model: SessionsViewModel, session: String) {
    // The plain slot: not docked, with the default modifier and color.
    PendingQuestionSlot(model, session)
}

/**
 * The pending question of [session] from the state feed, with the receipt of one already
 * answered. [terminal] docks it under a terminal, on [color].
 */
@Composable
fun PendingQuestionSlot(
    model: SessionsViewModel,
    session: String,
    modifier: Modifier = Modifier,
    terminal: Boolean = false,
    color: Color = Color.Unspecified,
) {
    // Nothing is composed while the feed has no frame, or the frame has no question for this
    // session.
    val frame by model.state.collectAsStateWithLifecycle()
    val question = frame?.questions?.get(session) ?: return
    QuestionSlot(model.api, question, session, modifier, terminal, color)
}

/** A pending question: the plan card for a plan, else the question card; once answered, its receipt. */
@Composable
fun QuestionSlot(
    api: SessionsApi,
    question: PendingQuestion,
    sessionId: String,
    modifier: Modifier,
    terminal: Boolean,
    color: Color,
) {
    // Receipts of answered questions, keyed by question id; once this question has one, the
    // receipt replaces the live card.
    val answered by AnsweredQuestions.items.collectAsStateWithLifecycle()
    // Clock for the waited label, which the ticker updates while the slot is composed.
    val now = remember { mutableLongStateOf(System.currentTimeMillis()) }
    LaunchedEffect(Unit) { questionCardTicker(now) }
    // Docked under a terminal, the card has square corners and no side padding.
    val shape = if (terminal) RectangleShape else CardShape
    Column(
        modifier.fillMaxWidth()
            .padding(horizontal = if (terminal) 0.dp else 12.dp, vertical = 6.dp)
            .background(if (color == Color.Unspecified) Seq1.Stone900 else color, shape)
            .testTag("question-${question.id}"),
    ) {
        val done = answered[question.id]
        if (done != null) {
            // A release leaves nothing to show: the terminal has the question again.
            if (done.summary != null || done.rows.isNotEmpty()) {
                // A receipt with no rows is a closed one: its summary shows as a single row with
                // an empty header. Example: summary "done" and no rows give the one row ("",
                // "done").
                val closed = done.rows.isEmpty()
                BoxWithConstraints(Modifier.fillMaxWidth()) {
                    AnsweredReceiptSlot(if (closed) listOf("" to done.summary.orEmpty()) else done.rows, closed, done)(this)
                }
            }
            // Returning here keeps an answered question from showing its card again.
            return@Column
        }
        // The header is "PLAN" for a plan, else "QUESTION", followed by " · " and the waited text.
        // The suffix is left off when GateRules.waited returns an empty string.
        Text(
            (if (question.kind == "plan" || question.input.plan.isNotBlank()) "PLAN" else "QUESTION") +
                GateRules.waited(question.created_ms, now.longValue).let { if (it.isEmpty()) "" else " · $it" },
            style = mono(9), color = Seq1.Amber400,
            modifier = Modifier.padding(start = 12.dp, top = 10.dp, end = 12.dp),
        )
        // A plan is recognized by kind "plan" or by non-blank plan text, whatever the kind says;
        // the header uses the same test.
        if (question.kind == "plan" || question.input.plan.isNotBlank()) {
            PlanCard(api, question, sessionId)
        } else {
            QuestionCard(api, question, Modifier, sessionId)
        }
    }
}

/** The questions of an AskUserQuestion prompt, one step at a time; the last step sends them all. */
@Composable
fun QuestionCard(api: SessionsApi, question: PendingQuestion, modifier: Modifier, sessionId: String) {
    val items = question.input.questions
    // A prompt with no items draws nothing, not even its buttons.
    if (items.isEmpty()) return
    val scope = rememberCoroutineScope()
    // All step state is keyed on the question id, so a new question starts at the first item with
    // empty answers. Each list holds one entry per item.
    val index = remember(question.id) { mutableStateOf(0) }
    val selections = remember(question.id) { mutableStateListOf<List<String>>().apply { repeat(items.size) { add(emptyList()) } } }
    val texts = remember(question.id) { mutableStateListOf<String>().apply { repeat(items.size) { add("") } } }
    val otherFlags = remember(question.id) { mutableStateListOf<Boolean>().apply { repeat(items.size) { add(false) } } }
    val sending = remember(question.id) { mutableStateOf(false) }
    val errorText = remember(question.id) { mutableStateOf("") }
    // Dictation aimed at this question goes into the current question's typed answer.
    LaunchedEffect(question.id) { collectDictationDrafts("question:" + question.id, texts, otherFlags, items, selections, index) }

    // Clamps the step to the item range. Example: with 3 items, an index of 5 shows the third
    // item.
    val current = index.value.coerceIn(items.indices)
    val item = items[current]
    val last = current == items.lastIndex
    // The next step shows once this question has an answer: on to the next one, or send them all.
    val answeredHere = selections[current].isNotEmpty() || texts[current].isNotBlank()
    // There is no step while sending or while the item is unanswered. The last item offers SEND,
    // and every other item offers NEXT to the following one. Example: with 3 items, an answered
    // item at index 1 gives NEXT to 2.
    val step: QuestionStep? = when {
        sending.value || !answeredHere -> null
        last -> `QuestionStep$Send`.INSTANCE
        else -> `QuestionStep$Next`(current + 1)
    }
    val onStep = StepHandlerLambda(step, index, items, scope, sending, errorText, selections, texts, api, question, sessionId)
    val onPick = OptionSelectLambda(index, items, selections, texts, otherFlags, last, scope, sending, errorText, api, question, sessionId)
    // Typed text goes through this handler rather than straight into texts.
    val onTyped = GatesScreenLambda(texts, otherFlags, items, selections, index)

    Column(modifier.fillMaxWidth().padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // The counter shows only when there is more than one item, with the item's header
        // uppercased when it has one. Example: the second of 3 items, headed "Scope", reads "2 / 3
        // · SCOPE".
        if (items.size > 1) {
            Text("${current + 1} / ${items.size}" + item.header.takeIf { it.isNotBlank() }?.let { " · ${it.uppercase()}" }.orEmpty(),
                style = mono(9), color = Seq1.Display.copy(alpha = 0.45f))
        }
        // No option is marked recommended and there is no attachment side here. The editor's send
        // runs the same step as the NEXT or SEND button.
        QuestionBody(
            item,
            selections[current],
            texts[current],
            otherFlags[current],
            !sending.value,
            { label: String -> onPick(label) },
            { otherFlags[current] = true },
            { text: String -> onTyped(text) },
            { onStep() },
            null,
            "Other…",
            null,
            "type your own answer…",
        )
        if (errorText.value.isNotEmpty()) Text(errorText.value, style = mono(10), color = Seq1.Red300)
        Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.CenterVertically) {
            // Answering in the terminal needs no answer first; only an ongoing send disables it.
            CardButton("ANSWER IN TERMINAL", false, !sending.value, AnswerSubmitLambda(question, sessionId, scope, api, 0))
            // NEXT or SEND appears only when there is a step. It is passed as always enabled,
            // because step is already null while sending.
            if (step != null) {
                Spacer(Modifier.width(8.dp))
                CardButton(if (step == `QuestionStep$Send`.INSTANCE) "SEND" else "NEXT", true, true, onStep)
            }
        }
    }
}

/** A plan waiting for approval: approve it, or send it back with feedback to revise. */
@Composable
fun PlanCard(api: SessionsApi, question: PendingQuestion, sessionId: String) {
    val scope = rememberCoroutineScope()
    // Feedback and editor state are keyed on the question id, so a new plan starts with an empty,
    // closed editor.
    val feedback = remember(question.id) { mutableStateOf("") }
    val reviseOpen = remember(question.id) { mutableStateOf(false) }
    val sending = remember(question.id) { mutableStateOf(false) }
    val errorText = remember(question.id) { mutableStateOf("") }
    // Dictation aimed at this plan fills the revise feedback.
    val dictateKey = "plan:" + question.id
    // Collects dictated drafts aimed at this plan for as long as the key stays the same, and can
    // reach feedback and reviseOpen.
    LaunchedEffect(dictateKey) { PlanCardDraftCollector(dictateKey, feedback, reviseOpen).invoke(this) }

    Column(Modifier.fillMaxWidth().padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        MarkdownText(question.input.plan, baseSize = 12.sp, color = Seq1.Display.copy(alpha = 0.85f), fontWeight = FontWeight.Normal)
        if (reviseOpen.value) {
            // Sending from the keyboard in the editor runs the same decision as SEND REVISION.
            NoteField(feedback.value, { feedback.value = it }, !sending.value, "what should change…",
                PlanDecideLambda(feedback, scope, sending, errorText, api, question, sessionId))
        }
        if (errorText.value.isNotEmpty()) Text(errorText.value, style = mono(10), color = Seq1.Red300)
        Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.CenterVertically) {
            CardButton("ANSWER IN TERMINAL", false, !sending.value, AnswerSubmitLambda(question, sessionId, scope, api, 1))
            Spacer(Modifier.width(8.dp))
            if (reviseOpen.value) {
                // A revision can be sent only with non-blank feedback.
                CardButton("SEND REVISION", false, !sending.value && feedback.value.isNotBlank(),
                    PlanDecideLambda(feedback, scope, sending, errorText, api, question, sessionId))
            } else {
                // REVISE only opens the editor; nothing is sent.
                CardButton("REVISE", false, !sending.value) { reviseOpen.value = true }
            }
            Spacer(Modifier.width(8.dp))
            // APPROVE has its own decision handler and reads SENDING… while any decision is in
            // flight.
            CardButton(if (sending.value) "SENDING…" else "APPROVE", true, !sending.value,
                PlanDecideLambda(scope, sending, errorText, api, question, sessionId, feedback))
        }
    }
}

/**
 * A question with its options: tap one to pick it (the [recommended] one is marked), or open
 * the note editor under [otherLabel] and type; [onSend] sends from the editor.
 */
@Composable
fun QuestionBody(
    item: QuestionItem,
    selected: List<String>,
    note: String,
    editing: Boolean,
    enabled: Boolean,
    onPick: (String) -> Unit,
    onEdit: () -> Unit,
    onNote: (String) -> Unit,
    onSend: () -> Unit,
    recommended: String?,
    otherLabel: String,
    attach: QuestionAttach?,
    placeholder: String,
) {
    // Links move out of the question and the options into preview buttons.
    val links = PreviewLinks.of(item.question, item.options)
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        if (links.question.isNotBlank()) {
            MarkdownText(links.question, baseSize = 13.sp, color = Seq1.Display.copy(alpha = 0.9f), fontWeight = FontWeight.SemiBold)
        }
        // Each link target found becomes its own preview button, shown above the options.
        links.targets.forEach { PreviewButton(it) }
        // Picking and marking use each option's own label, while the text shown comes from the
        // link-stripped form when there is one.
        item.options.forEach { option -> OptionRow(option, links.optionText[option.label], option.label in selected,
            item.multiSelect, option.label == recommended, enabled) { onPick(option.label) } }
        // The note field and its attachments show only while editing; otherwise the otherLabel
        // line opens the editor through onEdit.
        if (editing) {
            NoteField(note, onNote, enabled, placeholder, onSend)
            // Added files show by their last path segment, so "a/b/c.png" reads "c.png".
            attach?.files?.forEach { Text("+ " + it.substringAfterLast('/'), style = mono(10), color = Seq1.Display.copy(alpha = 0.55f)) }
            // The attach link is disabled while the latch is open, and a click calls latch.lock.
            attach?.composer?.let { latch ->
                Text(if (latch.isOpen) "ATTACHING…" else "ATTACH A FILE", style = mono(10, FontWeight.Bold), color = Seq1.Teal,
                    modifier = Modifier.clickable(enabled = enabled && !latch.isOpen, role = Role.Button, onClick = latch.lock)
                        .padding(vertical = 6.dp))
            }
        } else {
            Text(otherLabel, style = mono(11), color = Seq1.Display.copy(alpha = 0.5f),
                modifier = Modifier.fillMaxWidth().clickable(enabled = enabled, role = Role.Button, onClick = onEdit)
                    .heightIn(min = 36.dp).padding(horizontal = 12.dp, vertical = 10.dp))
        }
    }
}

/**
 * One selectable option, showing a marker, its label and description, a recommended tag, and a
 * picture when it has one. Multi-select options act as checkboxes with a square marker;
 * single-select options act as radio buttons with a round marker.
 */
@Composable
private fun OptionRow(
    option: QuestionOption,
    shortText: Pair<String, String>?,
    picked: Boolean,
    multi: Boolean,
    recommended: Boolean,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    // Shortened text, when given, replaces both the label and the description.
    val (label, description) = shortText ?: (option.label to option.description)
    Row(
        Modifier.fillMaxWidth()
            .background(if (picked) Seq1.Teal.copy(alpha = 0.12f) else Seq1.Display.copy(alpha = 0.03f), RowShape)
            .border(1.dp, if (picked) Seq1.Teal else Seq1.Display.copy(alpha = 0.12f), RowShape)
            .clickable(enabled = enabled, role = if (multi) Role.Checkbox else Role.RadioButton, onClick = onClick)
            .heightIn(min = 40.dp).padding(horizontal = 12.dp, vertical = 8.dp)
            .testTag("option-${option.label}"),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.size(8.dp).background(if (picked) Seq1.Teal else Seq1.Display.copy(alpha = 0.15f),
            if (multi) RectangleShape else CircleShape))
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            Text(label, style = mono(12, FontWeight.SemiBold), color = Seq1.Display.copy(alpha = 0.9f))
            // The description line shows only when it is non-blank.
            if (description.isNotBlank()) Text(description, style = mono(10), color = Seq1.Display.copy(alpha = 0.55f))
        }
        if (recommended) Text("RECOMMENDED", style = mono(8, FontWeight.Bold), color = Seq1.Amber400)
        // The picture shows only when the option has a non-blank image url.
        if (option.image_url.isNotBlank()) {
            Spacer(Modifier.width(8.dp))
            OptionPicture(option.image_url, option.label)
        }
    }
}

/**
 * A one-line editor whose placeholder sits behind the text field in the same box and shows only
 * while the text is empty. The keyboard's send action calls onSend.
 */
@Composable
private fun NoteField(text: String, onText: (String) -> Unit, enabled: Boolean, placeholder: String, onSend: () -> Unit) {
    Box(Modifier.fillMaxWidth().heightIn(min = 44.dp).border(1.dp, Seq1.Teal.copy(alpha = 0.5f), RowShape)
        .padding(horizontal = 12.dp, vertical = 10.dp)) {
        if (text.isEmpty()) Text(placeholder, style = mono(11), color = Seq1.Display.copy(alpha = 0.3f))
        BasicTextField(text, onText, Modifier.fillMaxWidth().testTag("question-note"), enabled = enabled,
            textStyle = mono(11).copy(color = Seq1.Display.copy(alpha = 0.9f)),
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Send),
            keyboardActions = KeyboardActions(onSend = { onSend() }),
            cursorBrush = SolidColor(Seq1.Teal))
    }
}

/**
 * A small card button. A primary one is filled teal only while enabled; when disabled it keeps the
 * teal border without the fill, and the label dims to 0.3 alpha.
 */
@Composable
private fun CardButton(label: String, primary: Boolean, enabled: Boolean, onClick: () -> Unit) {
    Box(
        Modifier.background(if (primary && enabled) Seq1.Teal else Color.Transparent, RowShape)
            .border(1.dp, if (primary) Seq1.Teal else Seq1.Display.copy(alpha = 0.2f), RowShape)
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            .heightIn(min = 36.dp).padding(horizontal = 12.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(label, style = mono(10, FontWeight.Bold), maxLines = 1, softWrap = false,
            color = if (primary && enabled) Seq1.Stone900 else Seq1.Display.copy(alpha = if (enabled) 0.7f else 0.3f))
    }
}

/**
 * The card's pane: [content] with the card over its foot when [overlay] (its height goes to
 * [onHeight], so the content can scroll clear of it), or stacked under it.
 */
@Composable
fun QuestionSplit(
    modifier: Modifier,
    card: @Composable () -> Unit,
    overlay: Boolean,
    onHeight: (Int) -> Unit,
    content: @Composable () -> Unit,
) {
    // In overlay mode the card sits over the bottom of the content and reports its height in
    // pixels each time its size changes. Otherwise the content takes the height that is left and
    // the card follows below it, and onHeight is never called.
    if (overlay) {
        Box(modifier) {
            content()
            Box(Modifier.align(Alignment.BottomCenter).fillMaxWidth().onSizeChanged { onHeight(it.height) }) { card() }
        }
    } else {
        Column(modifier) {
            Box(Modifier.weight(1f).fillMaxWidth()) { content() }
            card()
        }
    }
}

/**
 * Sends the answers of every question: the picked labels and any typed answer, joined, keyed by
 * the question's text.
 */
internal fun questionCardSubmit(
    items: List<QuestionItem>,
    scope: CoroutineScope,
    sending: MutableState<Boolean>,
    errorText: MutableState<String>,
    selections: SnapshotStateList<List<String>>,
    texts: SnapshotStateList<String>,
    api: SessionsApi,
    question: PendingQuestion,
    sessionId: String,
) {
    // The sending flag blocks a second submit while one is in flight; each new attempt clears the
    // previous error.
    if (sending.value) return
    sending.value = true
    errorText.value = ""
    // LinkedHashMap keeps the items' order. Each answer is the picks followed by the trimmed typed
    // text if there is any, joined with ", ". Example: picks A and B with " more " typed give "A,
    // B, more". Two items with the same text share one key, and the later item's answer wins.
    val answers = LinkedHashMap<String, String>()
    items.forEachIndexed { i, item ->
        answers[item.question] = (selections[i] + listOfNotNull(texts[i].trim().takeIf { it.isNotEmpty() })).joinToString(", ")
    }
    // The request itself runs in submitQuestionAnswers, which receives sending and errorText to
    // update.
    scope.launch { submitQuestionAnswers(api, question, answers, items, sessionId, selections, texts, errorText, sending) }
}

/** Sends the plan decision: [approve], or a revision with the feedback. */
internal fun planCardDecide(
    scope: CoroutineScope,
    sending: MutableState<Boolean>,
    errorText: MutableState<String>,
    api: SessionsApi,
    question: PendingQuestion,
    sessionId: String,
    feedback: MutableState<String>,
    approve: Boolean,
) {
    // Same guard as the question submit: nothing happens while a decision is already in flight.
    if (sending.value) return
    sending.value = true
    errorText.value = ""
    // Hands off to the suspend overload of the same name, which receives feedback, errorText and
    // sending to update.
    scope.launch { planCardDecide(api, question, approve, sessionId, feedback, errorText, sending) }
}

/** Hands the question back to the terminal unanswered. */
internal suspend fun sendQuestionAnswer(question: PendingQuestion, api: SessionsApi) = releaseQuestionQuietly(api, question)
