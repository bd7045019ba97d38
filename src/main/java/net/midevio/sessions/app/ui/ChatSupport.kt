package net.midevio.sessions.app.ui

import androidx.compose.foundation.gestures.animateScrollBy
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.platform.InterceptPlatformTextInput
import androidx.compose.ui.text.input.ImeAction
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import net.midevio.sessions.app.AppHost
import net.midevio.sessions.app.Platform

/** Kotlin callers' name for the URL splitting in Linkify.kt. */
object Linkify {
    fun split(text: String): ArrayList<Pair<String, Boolean>> = net.midevio.sessions.app.ui.split(text)
}

/**
 * The newest message time the session has sent and the user has not yet seen answered, per
 * session: what a card's unread mark reads.
 */
object ChatUnread {
    private val _latest = MutableStateFlow<Map<String, Long>>(emptyMap())
    val latest: StateFlow<Map<String, Long>> = _latest

    /** Records the newest of the session's messages after the user's last one (0 when none). */
    @Suppress("UNUSED_PARAMETER")
    fun update(app: AppHost, session: String, messages: List<ChatEntry>, readUpTo: Long) {
        val mine = messages.lastOrNull { it.fromKyle }?.created_at ?: 0L
        val newest = messages.lastOrNull { !it.fromKyle && it.created_at > mine }?.created_at ?: 0L
        if (_latest.value[session] != newest) _latest.value = _latest.value + (session to newest)
    }
}

/** Copies an uploaded file's link to the clipboard. */
internal fun copyLink(link: String) {
    Platform.current?.copyToClipboard(link)
}

/**
 * Runs [content] with every text input inside it showing [action] on the soft keyboard and
 * single-line input flags (see [ImeActionRequest]).
 */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun ForceImeAction(action: ImeAction, content: @Composable () -> Unit) {
    val code = when (action) {
        ImeAction.Go -> 2
        ImeAction.Search -> 3
        ImeAction.Next -> 6
        ImeAction.Done -> 7
        else -> 4
    }
    val handler = remember(code) { ForceImeActionHandler(code) }
    InterceptPlatformTextInput({ request, next ->
        handler.interceptStartInputMethod(request, next)
        awaitCancellation()
    }) { content() }
}

/** Feeds the voice drafts aimed at [session]'s composer into its [text], after what is typed. */
internal class ChatBodyDraftCollector(
    private val session: String,
    private val text: androidx.compose.runtime.MutableState<String>,
    private val kind: Int,
) : kotlinx.coroutines.flow.FlowCollector<Pair<String, String>> {
    override suspend fun emit(value: Pair<String, String>) {
        val (target, said) = value
        if (target != session || said.isBlank()) return
        text.value = if (text.value.isBlank()) said else text.value.trimEnd() + " " + said
    }
}

/**
 * Scrolls the terminal's list by the pane scroll events of the terminal region while [isActive]
 * holds: one unit is 160 dp.
 */
internal class ChatBodyScrollCollector(
    private val isActive: () -> Boolean,
    private val listState: androidx.compose.foundation.lazy.LazyListState,
    private val density: androidx.compose.ui.unit.Density,
) : kotlinx.coroutines.flow.FlowCollector<Pair<Region, Int>> {
    override suspend fun emit(value: Pair<Region, Int>) {
        val (region, units) = value
        if (region == Region.TERMINAL && isActive()) {
            listState.animateScrollBy(units * 160f * density.density)
        }
    }
}
