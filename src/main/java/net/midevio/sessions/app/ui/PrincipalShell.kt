/*
 * Builds the principal's side of the app from shared state. The shell first resolves whether the
 * profile gets the home screen (the agreement and the home panel) or the chat list. The list comes
 * from a chats model whose server stream is copied into PrincipalNav so a thread can read its
 * chat's label. Setting PrincipalNav.opened to a chat name makes main return that chat's thread,
 * and clearing it returns to the list. A ChatThreadScreen holds one thread's state: streamed
 * messages pass through its ChatLog, and voice outcomes and uploads update the same fields the
 * composer sends from. Every failure becomes a plain sentence through plainProblem, and only the
 * ones it marks reportable are sent on in the background.
 */
package net.midevio.sessions.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import java.io.File
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import net.midevio.kit.core.ApiException
import net.midevio.kit.ui.Seq1
import net.midevio.kit.ui.mono
import net.midevio.sessions.app.AppHost
import net.midevio.sessions.app.voice.PrincipalVoice
import net.midevio.sessions.app.voice.Recorder
import net.midevio.sessions.core.ChatLog
import net.midevio.sessions.core.ChatMessage
import net.midevio.sessions.core.PrincipalApi
import net.midevio.sessions.core.PrincipalAttachment
import net.midevio.sessions.core.PrincipalChat
import net.midevio.sessions.core.json
import net.midevio.sessions.core.Ansi

// The principal's app once signed in (or as the owner sees it through "view as"): the agreement
// until it is signed, then the chats, each opening into its thread.

/** The principal's chat list, as the server's state stream gives it. */
typealias ChatsState = List<PrincipalChat>

/** What creating an environment answers. */
typealias CreateResult = JsonObject

// The chat list's layout: the row gutter, the row spacing and the unread tint.
internal val Gutter = 16.dp
internal object Space { val md = 12.dp }
internal val ShellIndicator = Seq1.Teal

/** Which chat is open in the principal's app, shared by the list and the thread. */
internal object PrincipalNav {
    /**
     * Null means the list shows; a chat name makes main return that chat's thread. It is
     * process-wide Compose state, so the list, the thread and main all read the same value and
     * recompose when it changes.
     */
    val opened = mutableStateOf<String?>(null)
    /** The chat list as the server last gave it, so the thread can show its chat's label. */
    val chats = mutableStateOf<ChatsState>(emptyList())
}

/** The open chat's thread, or null while the list shows. */
@Composable
internal fun main(host: AppHost, viewing: Boolean): (@Composable () -> Unit)? {
    // The app starts on the list each time it is shown (a new view, a new sign-in).
    DisposableEffect(Unit) { onDispose { PrincipalNav.opened.value = null } }
    // With no chat open this returns null, which leaves the caller on the shell.
    val name = PrincipalNav.opened.value ?: return null
    // When the last list has no chat by that name, as before the first list arrives, a bare
    // PrincipalChat holding only the name stands in, so the thread still opens.
    val chat = PrincipalNav.chats.value.firstOrNull { it.name == name } ?: PrincipalChat(name)
    // The thread's back action clears opened, so the next composition of main returns null again.
    return { ChatThread(host, chat, viewing) { PrincipalNav.opened.value = null } }
}

/** The home of the principal's app: the agreement while unsigned, else the chat list. */
@Composable
internal fun shell(host: AppHost, onBack: () -> Unit, viewing: Boolean): @Composable () -> Unit =
    { ChatShell(host, onBack, viewing) }

/** A failure in words, and whether it is worth reporting. */
@JvmName("plainProblemOf")
internal fun plainProblem(e: Throwable): Pair<String, Boolean> = when {
    // Rules are checked top to bottom. A 401 or 403 means access is lost and is not reported; any
    // status of 500 or more is reported; an IOException is a connection problem and is not
    // reported. Anything else, such as an ApiException with status 404, shows its own message (or
    // the fallback when it has none) and is reported.
    e is ApiException && (e.status == 401 || e.status == 403) -> "Your access has been withdrawn." to false
    e is ApiException && e.status >= 500 -> "Sessions had a problem. Try again in a minute." to true
    e is IOException -> "No connection to Sessions. Try again." to false
    else -> (e.message ?: "Something went wrong.") to true
}

/**
 * Gives the same result as plainProblem(e), called on the error itself.
 */
internal fun Throwable.plainProblem(): Pair<String, Boolean> = plainProblem(this)

/** A chat-list failure: shown in words, and reported in the background when worth it. */
internal fun chatShellFail(
    scope: CoroutineScope, shellError: androidx.compose.runtime.MutableState<String?>, isViewing: Boolean,
    api: PrincipalApi, app: AppHost, label: String, error: Throwable,
) {
    // The message always replaces the shell's error line. The report is launched in scope only for
    // reportable errors, so this returns without waiting for it.
    val (message, reportable) = error.plainProblem()
    shellError.value = message
    if (reportable) scope.launch(block = chatShellFailBlock(label, error, app, api, isViewing))
}

/**
 * Passes the same arguments, in the same order, to chatShellFail.
 */
internal fun fail(
    scope: CoroutineScope, shellError: androidx.compose.runtime.MutableState<String?>, isViewing: Boolean,
    api: PrincipalApi, app: AppHost, label: String, error: Throwable,
) = chatShellFail(scope, shellError, isViewing, api, app, label, error)

/** A chat's title in the list: its label, else its place in the list. */
internal fun chatTitle(chat: PrincipalChat, index: Int): String =
    chat.label?.takeIf { it.isNotBlank() } ?: "Chat ${index + 1}"

/**
 * The chat list screen. It resolves the shell kind and the agreement whenever api or reload
 * changes, and runs the model's start and the voice outcome handling. It then shows either the
 * home column, or the new-chat row, the error line, the close confirmation and the chat list.
 * Hidden chats are filtered out here, while the full list still decides the titles.
 */
@Composable
private fun ChatShell(host: AppHost, onBack: () -> Unit, viewing: Boolean) {
    val scope = rememberCoroutineScope()
    // Keyed on viewing, so switching between the owner's view and the principal's re-reads
    // host.api. The model below is keyed on api, so it is rebuilt with it.
    val api = remember(viewing) { host.api }
    val shellError = remember { mutableStateOf<String?>(null) }
    // Handed to the new-chat launcher and to the voice outcome handling, together with
    // PrincipalNav.opened.
    val startedChat = remember { mutableStateOf<String?>(null) }
    val menuOpen = remember { mutableStateOf(false) }
    // True while a new chat is being started; it relabels NEW CHAT and disables it.
    val starting = remember { mutableStateOf(false) }
    // The chat whose close waits for confirmation; null hides the confirm row.
    val confirmClose = remember { mutableStateOf<PrincipalChat?>(null) }
    // "chat" once the profile may use the chats, "home" while the agreement waits (or on failure).
    val shellKind = remember { mutableStateOf("") }
    // Loaded only while the shell kind is "home". It stays null in any other kind, or when the
    // fetch fails.
    var agreement by remember { mutableStateOf<JsonObject?>(null) }
    // Bumping this reruns the effect that resolves the shell kind and the agreement; the home
    // panels bump it through their callbacks.
    var reload by remember { mutableStateOf(0) }
    val model = remember(api) { PrincipalChatsModel(api, scope, chatShellReporter(viewing, api, host)) }
    // Null until the model's stream gives its first list, which keeps loading apart from an empty
    // list.
    val server by model.server.collectAsState()
    // Chats whose names are in this set are filtered out of the server's list.
    val hidden by model.hidden.collectAsState()
    // Voice phases are keyed by target: the new-chat button uses "+", and a thread uses its chat
    // name.
    val phases by PrincipalVoice.phases.collectAsState()
    // Each non-null list is copied to PrincipalNav.chats so an opened thread can find its chat's
    // label; a null list leaves the last copy in place.
    LaunchedEffect(server) { server?.let { PrincipalNav.chats.value = it } }
    // A view as the principal may write only while its acting window is open.
    val view by ViewAs.state.collectAsState()
    // actUntil is compared in whole seconds against the clock in milliseconds divided by 1000.
    // Example: with actUntil 1000 and the clock at 999500 ms, the clock gives 999, so writing is
    // allowed; at 1000000 ms it is not. A view with no state counts as 0 and cannot write. The
    // owner's own use (viewing false) always can.
    val canWrite = !viewing || (view?.actUntil ?: 0L) > System.currentTimeMillis() / 1000

    // Runs at start, when api changes and on each reload bump. resolveShell runs to completion
    // first, so the kind check on the next line sees whatever it left in shellKind.
    LaunchedEffect(api, reload) {
        resolveShell(api, shellKind)
        // The fetch runs on the IO dispatcher. A failure gives null, which hides the agreement
        // panel but still shows the home screen.
        agreement = if (shellKind.value == "home") runCatching { withContext(Dispatchers.IO) { fetchAgreement(api) } }.getOrNull() else null
    }
    // Runs ChatShellStart once per model instance; a new api builds a new model, which runs it
    // again.
    LaunchedEffect(model) { ChatShellStart(model) }
    // Runs once per api, given the shell's error state, startedChat and PrincipalNav.opened.
    LaunchedEffect(api) { ChatShellVoiceOutcomes(scope, shellError, startedChat, PrincipalNav.opened, viewing, api, host) }
    Column(Modifier.fillMaxSize().background(Seq1.Stone900).testTag("principal-shell")) {
        RecoverHeader("SESSIONS", if (viewing) "Back to me" else "Sign out", "principal-back", onBack)
        // Kind "home" shows only the agreement (once loaded) and the home screen, and the early
        // return leaves out the new-chat row and the list. Before any kind is set the value is
        // empty, so the list branch shows with NEW CHAT disabled.
        if (shellKind.value == "home") {
            Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)) {
                agreement?.let { known -> PrincipalAgreementPanel(host, known) { reload++ } }
                PrincipalHomeScreen(host, viewing) { reload++ }
            }
            return@Column
        }
        Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
            // NEW CHAT works only when the kind is "chat" and no start is under way. The launcher
            // is rebuilt from the current "+" phase on each composition.
            PButton(if (starting.value) "STARTING\u2026" else "NEW CHAT", "principal-new-chat",
                enabled = shellKind.value == "chat" && !starting.value,
                onClick = newChatLauncher(phases["+"], scope, starting, shellError, api, startedChat, PrincipalNav.opened, viewing, host))
            // The hold-to-say button lights up and reads LISTENING… while the "+" phase is
            // recording.
            val recording = phases["+"] == PrincipalVoice.Phase.RECORDING
            val say = ChatShellHoldToSay(true, phases["+"], api, starting, shellError)
            // Each press first runs say, then hands the same press scope and offset to the handler
            // that ChatShellRelease returns.
            Box(
                Modifier
                    .border(1.dp, Seq1.Teal.copy(alpha = if (recording) 1f else 0.5f), RecoverButtonShape)
                    .pointerInput(api) { detectTapGestures(onPress = { offset -> say(); ChatShellRelease()(this, offset) }) }
                    .padding(horizontal = 16.dp, vertical = 10.dp)
                    .testTag("principal-hold-to-say"),
            ) { Text(if (recording) "LISTENING\u2026" else "HOLD TO SAY", color = Seq1.Teal, style = mono(11)) }
        }
        shellError.value?.let { StatusSlot(it, "principal-shell-error", Seq1.Amber300) }
        // all keeps every chat the server gave, so the confirm row's title counts each chat's
        // place among all chats, hidden ones included. Example: with unlabelled chats a and b and
        // a hidden, b is titled "Chat 2".
        val all = server.orEmpty()
        val chats = all.filter { it.name !in hidden }
        // The empty note waits for the first list, so nothing says there are no chats while the
        // list is still loading.
        if (server != null && chats.isEmpty()) {
            Para("No chats yet. Start one with NEW CHAT, or hold to say what you need.", 0.6f)
        }
        confirmClose.value?.let { chat ->
            RecoverActionRow(Modifier.padding(horizontal = 16.dp), { Para("Close ${chatTitle(chat, all.indexOf(chat))}?") }) {
                PButton("CLOSE IT", "principal-close-confirm") {
                    // The chat is hidden through the model before the close request goes out; the
                    // confirm row is cleared right after.
                    model.hide(chat.name)
                    model.close(chat.name)
                    confirmClose.value = null
                }
            }
        }
        // weight(1f) gives the list the height left below the header, the button row and the
        // notes.
        LazyColumn(Modifier.fillMaxWidth().weight(1f).padding(horizontal = 16.dp).testTag("principal-chats"),
            verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // The row builder gets copies of both lists (the visible chats and all chats),
            // together with opened, canWrite and confirmClose.
            val item = chatCardItem(ArrayList(chats), ArrayList(all), PrincipalNav.opened, canWrite, confirmClose)
            // Rows are keyed by chat name, so a row keeps its identity when the list reorders or a
            // chat is hidden.
            items(chats.size, key = { chats[it].name }) { i -> item(i) }
        }
    }
}

/** The open chat's state, shared by the pieces of the thread (load, send, attach, voice, scroll). */
class ChatThreadScreen(
    val api: PrincipalApi,
    val chat: PrincipalChat,
    val scope: CoroutineScope,
    val onProblem: (String, Throwable) -> Unit,
) {
    /**
     * Every streamed message goes through the log first; messages is refreshed from it only when
     * log.add accepts one.
     */
    val log = ChatLog()
    var messages by mutableStateOf<List<ChatMessage>>(emptyList())
    /**
     * True from SEND until an answer arrives. While true it disables SEND and blocks starting a
     * voice turn.
     */
    var waiting by mutableStateOf(false)
    var typed by mutableStateOf("")
    /**
     * Uploaded attachments waiting for the next SEND, which takes them and empties the list.
     */
    var staged by mutableStateOf<List<PrincipalAttachment>>(emptyList())
    var problem by mutableStateOf<String?>(null)
    /**
     * Cleared by chatThreadUpload once its loop over the picked files ends.
     */
    var uploading by mutableStateOf(false)
    /**
     * Owned by this object, so the scroll position lasts as long as the screen object for this
     * chat.
     */
    val listState = LazyListState()
}

/** The stream's `since`: the newest message this thread holds, or everything when it holds none. */
internal fun chatBodyLogLambda(log: ChatLog): () -> Long? = { log.newestAt.takeIf { it > 0 } }

/** Takes each streamed message into the log and the thread; an answer ends the wait. */
internal fun ChatThreadScreen.chatBodyMessageCollector(
    log: ChatLog, @Suppress("UNUSED_PARAMETER") messages: List<ChatMessage>, @Suppress("UNUSED_PARAMETER") waiting: Boolean,
): FlowCollector<String> = FlowCollector { text ->
    val m = runCatching { json.decodeFromString(ChatMessage.serializer(), text) }.getOrNull() ?: return@FlowCollector
    // Text that does not decode as a ChatMessage is dropped. When log.add returns false, neither
    // messages nor waiting changes.
    if (log.add(m)) {
        this.messages = log.messages()
        // Only a message whose sender flag is unset ends the wait. Flagged messages, which the
        // thread shows at the end side, leave it as it is.
        if (!m.fromKyle) this.waiting = false
    }
}

/** A voice turn for this thread: delivered waits for the answer unless it has already come in, a failure says so. */
internal fun ChatThreadScreen.chatBodyOutcomeHandler(
    chat: PrincipalChat, onProblem: (String, Throwable) -> Unit,
    @Suppress("UNUSED_PARAMETER") problem: String?, @Suppress("UNUSED_PARAMETER") waiting: Boolean,
): (PrincipalVoice.Outcome) -> Unit = { outcome ->
    when {
        // A delivered turn for this chat sets waiting unless the last message is an answer.
        // Example: a flagged last message gives true, an unflagged one gives false, and an empty
        // thread gives true. Outcomes for other chats match no case and change nothing.
        outcome is PrincipalVoice.Outcome.Delivered && outcome.session == chat.name ->
            this.waiting = this.messages.lastOrNull()?.fromKyle ?: true
        outcome is PrincipalVoice.Outcome.NothingHeard && outcome.target == chat.name ->
            this.problem = "We did not hear anything. Try again, a little closer."
        // A failure shows its plain text here and is always reported under "voice", whether or not
        // plainProblem marks it reportable.
        outcome is PrincipalVoice.Outcome.Failed && outcome.target == chat.name -> {
            this.problem = outcome.error.plainProblem().first
            onProblem("voice", outcome.error)
        }
    }
}

/** Uploads the picked local files (at most 10 staged) and stages what the server took. */
internal suspend fun chatThreadUpload(
    api: PrincipalApi, chat: PrincipalChat, onProblem: (String, Throwable) -> Unit, picked: List<PrincipalAttachment>,
    setProblem: (String?) -> Unit, addStaged: (PrincipalAttachment) -> Unit, setUploading: (Boolean) -> Unit,
) {
    // Only the first ten picked files are tried. With twelve picked, the last two are skipped and
    // no message says so.
    for (p in picked.take(10)) {
        try {
            // p.url is read as a URI naming a local file. Its whole content is read into memory
            // and then uploaded, and both steps run on the IO dispatcher.
            val bytes = withContext(Dispatchers.IO) { File(java.net.URI(p.url)).readBytes() }
            addStaged(withContext(Dispatchers.IO) { Ansi.uploadAttachment(api, chat.name, p.fileName, p.mimeType, bytes) })
        } catch (e: Throwable) {
            setProblem(plainProblem(e).first)
            onProblem("attach", e)
        }
    }
    // Runs after the loop whatever happened to the files, so the upload state clears even when
    // every file failed.
    setUploading(false)
}

/** One chat: its messages as they stream in, and a composer that sends (with staged files). */
@Composable
internal fun ChatThread(host: AppHost, chat: PrincipalChat, viewing: Boolean, onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    val api = remember(viewing) { host.api }
    // Keyed on the chat's name. Opening another chat gives a new screen with empty state, while
    // recompositions of the same chat keep its drafts and messages. Its onProblem reports in the
    // background.
    val screen = remember(chat.name) {
        ChatThreadScreen(api, chat, scope) { where, e -> scope.launch { chatShellReport(where, e, host, api, viewing) } }
    }
    // Loading and voice outcome collection each run once per screen object.
    LaunchedEffect(screen) { screen.loadChatMessages() }
    LaunchedEffect(screen) { screen.collectVoiceOutcomes() }
    // Keyed on the message count, so each added message scrolls the thread to the latest one.
    LaunchedEffect(screen.messages.size) { screen.scrollToLatestMessage() }

    Column(Modifier.fillMaxSize().background(Seq1.Stone900).testTag("principal-thread")) {
        RecoverHeader(chat.title, "Back to chats", "principal-thread-back", onBack)
        LazyColumn(Modifier.fillMaxWidth().weight(1f).padding(horizontal = 12.dp), state = screen.listState) {
            // Rows are keyed by message id, so each row keeps its identity as messages stream in.
            items(screen.messages, key = { it.id }) { m ->
                Box(Modifier.fillMaxWidth().padding(vertical = 4.dp),
                    contentAlignment = if (m.fromKyle) Alignment.CenterEnd else Alignment.CenterStart) {
                    Text(m.text,
                        Modifier.widthIn(max = 320.dp)
                            .background(if (m.fromKyle) Seq1.Teal.copy(alpha = 0.08f) else Seq1.Display.copy(alpha = 0.08f), RecoverButtonShape)
                            .padding(10.dp).testTag("principal-message"),
                        color = Seq1.Display.copy(alpha = 0.9f), style = mono(12))
                }
            }
        }
        if (screen.waiting) Para("Waiting for an answer\u2026", 0.5f)
        // Staged files are listed by name above the composer until SEND takes them.
        screen.staged.forEach { Text("\u2022 ${it.fileName}", color = Seq1.Display.copy(alpha = 0.6f), style = mono(10)) }
        screen.problem?.let { StatusSlot(it, "principal-thread-problem", Seq1.Amber300) }
        Row(Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.Bottom,
            horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Box(Modifier.weight(1f)) {
                // Typing clears any problem line.
                PField(screen.typed, { screen.typed = it; screen.problem = null }, "Message", "principal-compose")
            }
            // The same phases map the list uses, but read here under this chat's name.
            val phases by PrincipalVoice.phases.collectAsState()
            val recording = phases[chat.name] == PrincipalVoice.Phase.RECORDING
            Box(
                Modifier
                    .border(1.dp, Seq1.Teal.copy(alpha = if (recording) 1f else 0.5f), RecoverButtonShape)
                    .pointerInput(chat.name) {
                        // A press starts a voice turn only when no answer is awaited and this chat
                        // has no phase yet. In every case it then waits for the release.
                        detectTapGestures(onPress = {
                            if (!screen.waiting && phases[chat.name] == null) {
                                screen.problem = null
                                PrincipalVoice.start(api, chat.name)
                            }
                            tryAwaitRelease()
                            if (PrincipalVoice.phases.value[chat.name] == PrincipalVoice.Phase.RECORDING) Recorder.stop()
                        })
                    }
                    .padding(horizontal = 12.dp, vertical = 10.dp)
                    .testTag("principal-thread-say"),
            ) { Text(if (recording) "\u25cf" else "SAY", color = Seq1.Teal, style = mono(11)) }
            // SEND needs no pending answer, plus either non-blank text or at least one staged
            // file.
            PButton("SEND", "principal-send", enabled = !screen.waiting && (screen.typed.isNotBlank() || screen.staged.isNotEmpty())) {
                // Text and files are captured before the composer is cleared. waiting is set
                // before the send is launched, so SEND disables at once. Both the trimmed and the
                // raw text go to sendChatFromComposer.
                val text = screen.typed
                val files = screen.staged
                screen.typed = ""
                screen.staged = emptyList()
                screen.waiting = true
                screen.problem = null
                scope.launch { screen.sendChatFromComposer(api, chat, text.trim(), files, text) }
            }
        }
    }
}
