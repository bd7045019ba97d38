/*
 * Draws the chat area as one stack: a centered status hint when there are no messages and nothing
 * queued or pending, then the message list from ChatViewLambda16 with link taps routed through
 * LinkTap, then two teal pills near the bottom. One pill is a fading "COPIED" badge and the other
 * shows pendingUrl. State arrives as MutableState holders, so reading .value inside invoke makes
 * this recompose when those values change. Both pills share one spot 56dp above the bottom; if
 * both show, the URL pill is drawn above the badge.
 */
package net.midevio.sessions.app.ui

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import net.midevio.kit.ui.Seq1
import net.midevio.kit.ui.Track
import net.midevio.kit.ui.mono
import java.util.ArrayList
import java.util.HashSet
import java.util.Locale

/**
 * queued, pending, awaitingReady, messages, errorCode and connectedOnce only shape the empty-state
 * hint. pendingUrl drives the URL pill. Everything from pressHold to copied is handed unchanged to
 * the list, and copied is also read here for the badge.
 */
internal class ChatViewLambda4(
    private val queued: ArrayList<Any?>,
    private val pending: ArrayList<Any?>,
    private val awaitingReady: Boolean,
    private val messages: MutableState<List<Any?>>,
    private val errorCode: MutableState<Number>,
    private val connectedOnce: MutableState<Boolean>,
    private val pressHold: PressHold<*>,
    private val listState: LazyListState,
    private val isLive: Boolean,
    private val items: List<Any?>,
    private val scope: CoroutineScope,
    private val selected: MutableState<Any?>,
    private val reactions: List<Any?>,
    private val attachments: List<Any?>,
    private val chatId: String,
    private val sessionId: String,
    private val seenIds: HashSet<Any?>,
    private val copiedAt: MutableLongState,
    private val copied: MutableState<Boolean>,
    private val pendingUrl: MutableState<String?>,
) {
    @Composable
    operator fun invoke() {
        // Box stacks its children in call order, so the hint, the list and then the pills are each
        // drawn above the previous ones.
        Box(Modifier.fillMaxSize()) {
            // Hint shown while there is nothing to list yet
            if (messages.value.isEmpty() && queued.isEmpty() && pending.isEmpty()) {
                // Example: errorCode 404.9 truncates to 404 and shows the setup text. errorCode
                // 500, connectedOnce false and awaitingReady false gives "connecting…". The same
                // case with awaitingReady true gives the typing prompt.
                val label: String
                // toInt() truncates whatever Number is held; codes 404 and 502 always show the
                // setup message, whatever the connection state.
                if (errorCode.value.toInt() != 404 && errorCode.value.toInt() != 502) {
                    // The condition reduces to !connectedOnce && !awaitingReady, so "connecting…"
                    // appears only when both are false; every other case shows the typing prompt.
                    label = if ((connectedOnce.value || !awaitingReady) && !connectedOnce.value) "connecting…" else "type below to start chatting"
                } else {
                    label = "setting up this session's chat — type below, it'll send the moment it's ready"
                }
                // The label is upper-cased with Locale.ROOT so the text does not change with
                // device language. The alpha test compares the lower-case label, so "connecting…"
                // is drawn at 0.35 and every other hint at 0.4.
                Text(
                    text = label.uppercase(Locale.ROOT),
                    modifier = Modifier.fillMaxWidth().padding(start = 16.dp, top = 32.dp, end = 16.dp),
                    color = Seq1.Display.copy(alpha = if (label == "connecting…") 0.35f else 0.4f),
                    textAlign = TextAlign.Center,
                    style = mono(10, track = Track.x2),
                )
            }
            // remember keeps one LinkTap across recompositions, so the handler provided below
            // stays the same object. The URL goes to Platform.current's openUrl; the safe call
            // skips it when no platform is set.
            val linkTap = remember { LinkTap { url -> net.midevio.sessions.app.Platform.current?.openUrl(url) } }
            // Descendants that open links through LocalUriHandler reach linkTap.handler instead of
            // the default handler.
            CompositionLocalProvider(LocalUriHandler provides linkTap.handler) {
                // The list body is built and invoked at once. The same linkTap instance is passed
                // in as well as provided above.
                ChatViewLambda16(
                    linkTap,
                    pressHold,
                    listState,
                    isLive,
                    items,
                    scope,
                    selected,
                    reactions,
                    attachments,
                    chatId,
                    sessionId,
                    seenIds,
                    copiedAt,
                    copied,
                )()
            }
            // Fades over 500 ms toward 1 while copied is true and back toward 0 once it turns
            // false.
            val copiedAlpha = animateFloatAsState(if (copied.value) 1.0f else 0.0f, tween(500), label = "copied")
            // The badge stays in the tree until the fade-out ends, because alpha remains above 0
            // for up to 500 ms after copied goes false.
            if (copiedAlpha.value > 0.0f) {
                Text(
                    "COPIED",
                    Modifier
                        .align(Alignment.BottomCenter)
                        .padding(bottom = 56.dp)
                        .alpha(copiedAlpha.value)
                        .background(Seq1.Teal.copy(alpha = 0.15f), CircleShape)
                        .border(1.dp, Seq1.Teal.copy(alpha = 0.3f), CircleShape)
                        .padding(horizontal = 12.dp, vertical = 6.dp),
                    color = Seq1.Teal,
                    style = mono(10, track = Track.widest),
                )
            }
            // Read once into a local so the null check smart-casts it and both uses see the same
            // value.
            val pendingText = pendingUrl.value
            if (pendingText != null) {
                // Shown with no fade; it appears and disappears as soon as pendingUrl changes. It
                // uses the same place and styling as the badge.
                Text(
                    pendingText,
                    Modifier
                        .align(Alignment.BottomCenter)
                        .padding(bottom = 56.dp)
                        .background(Seq1.Teal.copy(alpha = 0.15f), CircleShape)
                        .border(1.dp, Seq1.Teal.copy(alpha = 0.3f), CircleShape)
                        .padding(horizontal = 12.dp, vertical = 6.dp),
                    color = Seq1.Teal,
                    style = mono(10, track = Track.widest),
                )
            }
        }
    }
}
