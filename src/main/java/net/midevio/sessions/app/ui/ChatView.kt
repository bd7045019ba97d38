package net.midevio.sessions.app.ui

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.offset
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.unit.IntOffset
import kotlin.math.abs
import kotlin.math.roundToInt
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.DisableSelection
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.WeakHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import net.midevio.kit.core.Markdown
import net.midevio.kit.ui.Seq1
import net.midevio.kit.ui.mono
import net.midevio.sessions.app.AppHost
import net.midevio.sessions.app.ChatOutbox
import net.midevio.sessions.app.PendingChat
import net.midevio.sessions.app.Platform
import net.midevio.sessions.app.SessionsViewModel
import net.midevio.sessions.core.ChatLog
import net.midevio.sessions.core.ChatMessage
import net.midevio.sessions.core.ChatReactionKey
import net.midevio.sessions.core.EngineStatus
import net.midevio.sessions.core.Reactions
import net.midevio.sessions.core.chatReact

// The chat view of a session: header, the merged transcript with the outbox's pending messages,
// staged attachments and the composer. Sending goes through the durable ChatOutbox.

/** The composer's colours in the chat. */
val ChatInputPalette = InputPalette(
    Seq1.Display.copy(alpha = 0.9f),
    Seq1.Teal,
    Seq1.Display.copy(alpha = 0.15f),
    Seq1.Display.copy(alpha = 0.35f),
    Seq1.Display.copy(alpha = 0.6f),
    Seq1.Teal,
    Seq1.Stone900,
)

/**
 * The selected session in the root's pane: nothing selected shows the empty pane, a chat session
 * its chat, any other session its terminal, whose expand icon goes to fullscreen.
 */
@Composable
fun SessionPane(model: SessionsViewModel, session: String?) {
    // With no id, only the empty pane is shown.
    if (session == null) {
        EmptyPane(model)
    } else if (model.showsChat(session)) {
        ChatView(model, session, false, {}, null)
    } else {
        TerminalView(model, session, false, {}, false, { model._fullscreen.value = true }, null)
    }
}

/**
 * The chat route: the body is keyed on the session and its sticky instance, so a relaunched
 * session starts from a fresh transcript.
 */
@Composable
fun ChatView(
    model: SessionsViewModel,
    session: String,
    showBack: Boolean,
    onBack: () -> Unit,
    actions: (@Composable () -> Unit)? = null,
) {
    val app = Platform.current ?: error("Platform.install() not called")
    val frame by model.state.collectAsStateWithLifecycle()
    val entry = stickyEntry(session, frame)
    val instance = entry?.instanceId ?: ""
    Column(Modifier.fillMaxSize().background(Seq1.Stone900).imePadding()) {
        TerminalHeader(frame?.labels?.get(session) ?: session, frame?.models?.get(session), showBack, onBack, null, actions)
        // A horizontal swipe moves the chat aside; released far enough it switches chats.
        val focusManager = LocalFocusManager.current
        val scope = rememberCoroutineScope()
        val drag = remember(session) { Animatable(0f) }
        BoxWithConstraints(Modifier.weight(1f).fillMaxWidth()) {
            val widthPx = constraints.maxWidth.toFloat()
            Box(
                Modifier
                    .fillMaxSize()
                    .offset { IntOffset(drag.value.roundToInt(), 0) }
                    .graphicsLayer {
                        // Shrinks by offset/1400, capped at 5%.
                        val scale = 1f - minOf(0.05f, abs(drag.value) / 1400f)
                        scaleX = scale
                        scaleY = scale
                    }
                    .pointerInput(session, ChatSwipeGesture(focusManager, drag, widthPx, scope, model))
            ) {
                key(session, instance) {
                    ChatBody(model, app, session, instance, entry?.generation, true, true)
                }
            }
        }
    }
}

/** What the chat of one session holds while the app runs, whichever pane shows it. */
class SessionChat internal constructor() {
    val log = ChatLog()
    val entries: MutableState<List<ChatEntry>> = mutableStateOf(emptyList())
    val messages: List<ChatMessage> get() = entries.value
    val status: MutableState<EngineStatus> = mutableStateOf(EngineStatus("connecting…"))
    val connectedOnce: MutableState<Boolean> = mutableStateOf(false)
    val readUpTo: MutableLongState = mutableLongStateOf(0L)
    val reactions: SnapshotStateMap<ChatReactionKey, MutableList<String>> = mutableStateMapOf()
}

private val chats = WeakHashMap<SessionsViewModel, HashMap<String, SessionChat>>()

/** The session's chat state, kept per model so a pane switch finds the transcript it left. */
fun SessionsViewModel.sessionChat(session: String): SessionChat = synchronized(chats) {
    chats.getOrPut(this) { HashMap() }.getOrPut(session) { SessionChat() }
}

/** One row of a transcript. */
typealias ChatEntry = ChatMessage

/** The transcript of [instance] as the list shows it: messages without status pings, in order. */
@Suppress("UNUSED_PARAMETER")
fun ChatLog.chatMessages(instance: String): List<ChatEntry> = messages()

/**
 * The chat list and composer of one session instance. The stream feeds the log; the outbox's
 * entries for this session show as pending bubbles until their transcript copy arrives.
 */
@Composable
fun ChatBody(
    model: SessionsViewModel,
    host: AppHost,
    session: String,
    instance: String,
    generation: Long?,
    showMic: Boolean,
    enabled: Boolean,
) {
    val chat = remember(session) { model.sessionChat(session) }
    val scope = rememberCoroutineScope()
    val listState = rememberLazyListState()
    val messages = chat.entries
    LaunchedEffect(session, instance, generation) {
        collectChatStream(
            model, session, generation, chat.log, chat.status, instance, host,
            chat.connectedOnce, messages, chat.readUpTo,
        )
    }
    LaunchedEffect(chat) { chat.log.readMarks.collect { chat.readUpTo.longValue = it } }
    LaunchedEffect(session, generation) { pollReactions(model, session, generation, chat.reactions) }
    LaunchedEffect(session, instance) { syncReactionsCache(chat.reactions, host, session, instance) }

    // Whether the list shows its newest message, for the keys that return to the chat.
    DisposableEffect(session, listState) {
        val atPresent: () -> Boolean = { listState.firstVisibleItemIndex == 0 }
        ChatAtPresent.bySession[session] = atPresent
        onDispose { ChatAtPresent.bySession.remove(session, atPresent) }
    }

    val outbox by ChatOutbox.items.collectAsStateWithLifecycle()
    LaunchedEffect(Unit) { ChatOutbox.load() }
    val pending = outbox.filter { it.session == session }
    // Accepted entries whose transcript copy has arrived leave the outbox.
    LaunchedEffect(messages.value, outbox) { ChatOutboxSync(messages)() }
    val answered by AnsweredQuestions.items.collectAsStateWithLifecycle()
    val answeredHere = answered.values.filter { it.session == session }

    // Bubbles first seen after the list has settled pop in; those of the first load do not.
    val known = remember(session) { HashSet<String>() }
    val settled = remember(session) { mutableStateOf(false) }
    LaunchedEffect(chat.connectedOnce.value) {
        if (chat.connectedOnce.value) {
            delay(600)
            settled.value = true
        }
    }
    val copied = remember { mutableStateOf(false) }
    val pendingUrl = remember { mutableStateOf<String?>(null) }
    val errorCode = remember { mutableStateOf<Number>(0) }
    LaunchedEffect(chat.status.value) { errorCode.value = chat.status.value.code }

    // A `working` ping newer than the last message or `idle` shows the typing row; the user's newest
    // message carries the session's latest status word.
    val log = chat.log
    val latest = log.latestPing
    val typing = latest != null && latest.text.trim() == "working" && latest.created_at >= log.boundaryAt
    val lifecycleOn = messages.value.lastOrNull { it.fromKyle }?.id
    val lifecycle = latest?.takeIf { it.created_at >= (messages.value.lastOrNull { m -> m.fromKyle }?.created_at ?: 0L) }
        ?.text?.trim()

    val onReact: (ChatMessage, String) -> Unit = { message, emoji ->
        val had = chat.reactions[message.id]?.contains(emoji) == true
        val list = (chat.reactions[message.id] ?: mutableListOf()).toMutableList()
        if (had) list.remove(emoji) else list.add(emoji)
        chat.reactions[message.id] = list
        scope.launch { runCatching { model.api.chatReact(session, message.id, emoji, !had) } }
    }

    val draftState = remember(session) { mutableStateOf("") }
    var draft by draftState
    // The mic's drafts for this composer land in the draft.
    LaunchedEffect(session) { collectDrafts(session, draftState) }
    val staged = remember(session) { mutableStateListOf<Attachment>() }
    val attach = rememberAttach(model.api, Region.CHAT, session) { staged.add(it) }
    val send = {
        val text = messageWithAttachments(draft.trim(), staged.toList())
        if (text.isNotBlank()) {
            ChatOutbox.enqueue(session, text, generation)
            draft = ""
            staged.clear()
        }
    }

    Column(Modifier.fillMaxSize()) {
        Box(Modifier.weight(1f).fillMaxWidth()) {
            ChatLocals(chat.reactions, onReact) {
                ChatViewLambda4(
                    ArrayList(pending), ArrayList(answeredHere), false, messages as MutableState<List<Any?>>,
                    errorCode, chat.connectedOnce, remember { PressHold<Any?>() }, listState, typing, pending,
                    scope, settled as MutableState<Any?>, messages.value, answeredHere, lifecycleOn ?: "", lifecycle ?: "",
                    known as HashSet<Any?>, chat.readUpTo, copied, pendingUrl,
                )()
            }
        }
        // Keyboard scrolling reaches this list while the session is selected.
        ChatScrollCollector(model, session, listState)
        StagedAttachments(staged, attach?.isOpen == true)
        InputField(
            session, draft, { draft = it }, ChatInputPalette, showMic, send, Region.CHAT, attach,
            staged.isNotEmpty(), enabled,
        )
    }
}

/** The typing row: three dots breathing while the session works. */
@Composable
fun TypingRow() {
    Row(Modifier.padding(horizontal = 4.dp, vertical = 6.dp).testTag("chat-typing"), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        repeat(3) { i ->
            Box(
                Modifier.size(6.dp)
                    .alpha(net.midevio.kit.ui.pulseAlpha(900 + i * 150, 0.3f))
                    .background(Seq1.Display.copy(alpha = 0.6f), CircleShape)
            )
        }
    }
}

/** Copies a message's text and shows COPIED for 1.5 s. */
internal fun copyMessage(message: ChatMessage, scope: CoroutineScope, copiedToast: MutableState<Boolean>) =
    copyText(message.text, scope, copiedToast)

/** Copies [text] and shows COPIED for 1.5 s. */
internal fun copyText(text: String, scope: CoroutineScope, copiedToast: MutableState<Boolean>) {
    Platform.current?.copyToClipboard(text)
    copiedToast.value = true
    scope.launch {
        delay(1_500)
        copiedToast.value = false
    }
}

/** Shape of the user's bubbles: the corner at the bottom end is tight. */
val OutShape = RoundedCornerShape(14.dp, 14.dp, 4.dp, 14.dp)

/** Shape of the session's bubbles: the corner at the bottom start is tight. */
val InShape = RoundedCornerShape(14.dp, 14.dp, 14.dp, 4.dp)

/**
 * One message bubble: the user's on the right, the session's on the left, with its markdown, its
 * time and read mark, its reactions and, under the user's newest one, the session's status word.
 * A tap or hover offers the reaction picker when [onReact] is set.
 */
@Composable
fun Bubble(
    text: String,
    isMine: Boolean,
    createdSeconds: Long,
    read: Boolean? = null,
    onCopy: () -> Unit,
    freshFade: Boolean = false,
    lifecycle: String? = null,
    reactions: List<String> = emptyList(),
    onReact: ((String) -> Unit)? = null,
) {
    val menuOpen = remember { mutableStateOf(false) }
    val hovered = remember { mutableStateOf(false) }
    val hoverAnim = remember { Animatable(0f) }
    LaunchedEffect(hovered.value, menuOpen.value) {
        hoverAnim.animateTo(if (hovered.value || menuOpen.value) 1f else 0f, tween(160))
    }
    val pop = remember { Animatable(if (freshFade) 0f else 1f) }
    LaunchedEffect(Unit) { bubblePopIn(freshFade, pop) }
    Column(
        Modifier
            .fillMaxWidth()
            .graphicsLayer {
                // Fades, scales and lifts in as the pop goes from 0 to 1, pivoting on the bubble's
                // own bottom corner.
                val t = pop.value
                alpha = (1.6f * t).coerceIn(0f, 1f)
                scaleX = 0.08f * t + 0.92f
                scaleY = 0.08f * t + 0.92f
                translationY = density * 8 * (1f - t)
                transformOrigin = TransformOrigin(if (isMine) 1f else 0f, 1f)
            }
            .testTag(if (isMine) "chat-bubble-mine" else "chat-bubble"),
        horizontalAlignment = if (isMine) Alignment.End else Alignment.Start,
    ) {
        BoxWithConstraints(Modifier.fillMaxWidth(), contentAlignment = if (isMine) Alignment.TopEnd else Alignment.TopStart) {
            ChatViewBoxContent(
                isMine, onReact, menuOpen, hovered, hoverAnim, false, text, ArrayList(reactions), false,
                onCopy, createdSeconds, read, reactions, Reactions.PICKER,
            ).invoke(this)
        }
        if (lifecycle != null) {
            Text(
                lifecycle.uppercase(Locale.ROOT),
                Modifier.padding(top = 2.dp, end = 4.dp),
                color = Seq1.Display.copy(alpha = 0.4f),
                style = mono(9),
            )
        }
    }
}

/** A message still in the outbox: the user's bubble, marked with its last error while it waits. */
@Composable
fun PendingBubble(p: PendingChat, onCopy: () -> Unit) {
    Bubble(
        text = p.text,
        isMine = true,
        createdSeconds = p.createdAt / 1_000,
        onCopy = onCopy,
        lifecycle = p.lastError ?: if (p.acceptedAt == null) "sending…" else "queued",
    )
}

/** A question resolved for this session, in the transcript at the time it resolved. */
@Composable
fun AnsweredCard(item: AnsweredQuestions.Answered) {
    Column(
        Modifier
            .fillMaxWidth()
            .border(1.dp, Seq1.Display.copy(alpha = 0.12f), RoundedCornerShape(10.dp))
            .padding(horizontal = 12.dp, vertical = 8.dp)
            .testTag("chat-answered-${item.id}"),
    ) {
        Text("ANSWERED", color = Seq1.Teal.copy(alpha = 0.7f), style = mono(9))
        item.summary?.let { Text(it, color = Seq1.Display.copy(alpha = 0.8f), style = mono(11)) }
    }
}

/** A reaction under a bubble; [others] marks one the user did not put there. */
@Composable
fun ReactionChip(emoji: String, others: Boolean, onClick: (() -> Unit)?) {
    val pop = remember { Animatable(0.6f) }
    LaunchedEffect(emoji) { popReaction(true, pop) }
    Box(
        Modifier
            .graphicsLayer { scaleX = pop.value; scaleY = pop.value }
            .background(
                if (others) Seq1.Display.copy(alpha = 0.06f) else Seq1.Teal.copy(alpha = 0.15f),
                RoundedCornerShape(10.dp),
            )
            .border(1.dp, Seq1.Teal.copy(alpha = if (others) 0.1f else 0.35f), RoundedCornerShape(10.dp))
            .then(if (onClick != null) Modifier.clickable(onClickLabel = "Toggle $emoji", onClick = onClick) else Modifier)
            .padding(horizontal = 6.dp, vertical = 2.dp)
            .testTag("chat-reaction"),
    ) {
        Text(emoji, style = mono(11))
    }
}

/** Puts [emoji] through [onReact]. */
class ChatViewReactLambda(private val onReact: (String) -> Unit, private val emoji: String) : () -> Unit {
    override fun invoke() = onReact(emoji)
}

/** The bubble's reaction picker: picking closes it, then reacts. */
class ChatViewMenuLambda(
    private val menuItems: List<String>,
    private val onReact: ((String) -> Unit)?,
    private val menuOpen: MutableState<Boolean>,
    private val hovered: MutableState<Boolean>,
) {
    @Composable
    fun invoke(scope: AnimatedVisibilityScope) {
        val react = onReact ?: return
        ReactionPicker(menuItems) { emoji ->
            // Both flags are cleared before the callback runs, so the callback sees the closed
            // state.
            menuOpen.value = false
            hovered.value = false
            react(emoji)
        }
    }
}

private val TimeFormat = object : ThreadLocal<SimpleDateFormat>() {
    override fun initialValue() = SimpleDateFormat("HH:mm", Locale.ROOT)
}

/** The bubble's footer: its time, the read mark of the user's messages and the copy action. */
class ChatViewActionContent(
    private val onAction: () -> Unit,
    private val accent: Long,
    private val highlighted: Boolean?,
) {
    @Composable
    fun invoke(modifier: Modifier) {
        DisableSelection {
            Row(modifier, verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(
                    TimeFormat.get()!!.format(Date(accent * 1_000)),
                    color = Seq1.Display.copy(alpha = 0.4f),
                    style = mono(9),
                )
                // Sent: one tick; read by the session: two.
                if (highlighted != null) {
                    Text(
                        if (highlighted) "✓✓" else "✓",
                        Modifier.testTag(if (highlighted) "chat-read" else "chat-sent"),
                        color = if (highlighted) Seq1.Teal else Seq1.Display.copy(alpha = 0.4f),
                        style = mono(9),
                    )
                }
                Text(
                    "COPY",
                    Modifier.clickable(onClickLabel = "Copy message", onClick = onAction),
                    color = Seq1.Display.copy(alpha = 0.4f),
                    style = mono(8),
                )
            }
        }
    }
}

/** Markdown of a chat message, with its images, file cards and link previews. */
@Composable
fun ChatMarkdown(
    text: String,
    color: Color,
    trailingGlyphReserve: androidx.compose.ui.unit.Dp = 0.dp,
    isOwn: Boolean = false,
) {
    val blocks = remember(text) { Markdown.parseBlocks(text) }
    Column(Modifier.padding(end = trailingGlyphReserve), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        for (block in blocks) MdBlockView(block, mono(12).copy(color = color), color, true, isOwn)
    }
}
