package net.midevio.sessions.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import net.midevio.kit.ui.Lamp
import net.midevio.kit.ui.R4
import net.midevio.kit.ui.Seq1
import net.midevio.kit.ui.Track
import net.midevio.kit.ui.mono
import net.midevio.kit.ui.pulseAlpha
import net.midevio.kit.ui.warmBreathe
import net.midevio.sessions.app.AppHost
import net.midevio.sessions.app.SessionsViewModel
import net.midevio.sessions.app.voice.DictatePhase
import net.midevio.sessions.core.SessionEntry
import net.midevio.sessions.core.StateFrame

/** A small state icon: a check when done, a spinner while working, the given icon otherwise; clickable when idle or errored. */
@Composable
fun StateIcon(
    icon: ImageVector,
    contentDescription: String,
    state: String,
    onClick: () -> Unit,
) {
    // Taps are only accepted when idle or errored. Done and working states ignore clicks.
    Box(
        Modifier.size(28.dp).clickable(
            enabled = state == "idle" || state == "error",
            onClick = onClick,
        ),
        contentAlignment = Alignment.Center,
    ) {
        val size = Modifier.size(14.dp)
        // Any unknown state falls to the dim default icon.
        when (state) {
            "done" -> Icon(Ic.Check, contentDescription, size, tint = Seq1.Teal)
            "error" -> Icon(icon, contentDescription, size, tint = Seq1.Red400)
            "working" -> CircularProgressIndicator(
                modifier = size,
                color = Seq1.Display.copy(alpha = 0.4f),
                strokeWidth = 1.5.dp,
                trackColor = Color.Transparent,
                strokeCap = StrokeCap.Butt,
            )
            else -> Icon(icon, contentDescription, size, tint = Seq1.Display.copy(alpha = 0.4f))
        }
    }
}

/** Per-session status lamp: dictation phase first, then connection, then session activity. */
@Composable
fun StatusLamp(
    model: SessionsViewModel,
    entry: SessionEntry,
    frame: StateFrame,
    offline: Boolean,
    quiet: Boolean,
    dictation: Pair<String, DictatePhase>?,
) {
    val name = entry.name
    // The offline lamp waits until the connection has been down for 1.5 s. A drop that recovers
    // sooner cancels the pending delay, so the lamp never flickers.
    var lampWentOffline by remember { mutableStateOf(false) }
    LaunchedEffect(offline) {
        if (offline) {
            delay(1_500L)
            lampWentOffline = true
        } else {
            lampWentOffline = false
        }
    }
    when {
        // Dictation only counts when it names this session, and it outranks both the connection
        // state and the session activity.
        dictation?.takeIf { it.first == name }?.second == DictatePhase.RECORDING ->
            Lamp(Seq1.Amber400, warmBreathe(), label = "recording")
        dictation?.takeIf { it.first == name }?.second == DictatePhase.BUSY ->
            Lamp(Seq1.Green400, pulseAlpha(period = 500), label = "sending dictation")
        dictation?.takeIf { it.first == name }?.second == DictatePhase.ERROR ->
            Lamp(Seq1.Red400, pulseAlpha(period = 400), persistent = true, label = "dictation failed")
        lampWentOffline ->
            Lamp(Seq1.Amber400, pulseAlpha(), persistent = true, dark = true, label = "not connected")
        // While quiet, a working session falls through to the blocked or idle lamps, so it also
        // loses its force-idle tap target.
        frame.activity[name] == "working" && !quiet ->
            Box(
                Modifier.size(6.dp).clickable(
                    onClickLabel = "Force idle",
                ) { model.forceSessionIdle(entry) },
            ) {
                Lamp(Seq1.Teal, pulseAlpha(), label = "working")
            }
        frame.activity[name] == "blocked" ->
            Lamp(Seq1.Amber400, dark = true, label = "waiting for you")
        else -> Lamp(Seq1.Teal, label = "idle", steady = true)
    }
}

/** Mono micro-label on the accent's 5% wash, optionally uppercased. */
@Composable
fun TaskBadge(
    text: String,
    color: Color,
    isPrimary: Boolean,
    isAlert: Boolean = false,
) {
    // The top padding comes before the background, so the 6dp gap above the badge stays untinted.
    Row(
        modifier = Modifier.padding(top = 6.dp)
            .fillMaxWidth()
            .background(color.copy(alpha = 0.05f), R4)
            .border(1.dp, color.copy(alpha = 0.3f), R4)
            .padding(horizontal = 8.dp, vertical = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier.size(4.dp).background(color.copy(alpha = 0.6f), CircleShape),
        )
        Spacer(Modifier.width(4.dp))
        Text(
            if (isPrimary) text.uppercase() else text,
            color = color.copy(alpha = 0.7f),
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            style = mono(9, track = if (isAlert) Track.wide else Track.widest),
        )
    }
}

/**
 * Full-screen overlay shown while viewing as another principal: it roots the
 * tree at that principal, rings the screen in the viewed colour and shows the pill.
 */
@Composable
fun ViewAsHost(host: AppHost) {
    val active by ViewAs.state.collectAsState()
    // Without an active view nothing is drawn, and none of the effects below start.
    val target = active ?: return
    val scope = rememberCoroutineScope()
    // Local clock in seconds, reseeded from the wall clock for every new view.
    var nowSeconds by remember(target.viewId) {
        // Whole seconds since the epoch, truncated: 12_999 ms gives 12.
        mutableStateOf(System.currentTimeMillis() / 1000)
    }
    LaunchedEffect(target.viewId) {
        // This loop runs until the viewId changes or the host leaves composition, which cancels
        // the effect.
        while (true) {
            delay(1_000L)
            nowSeconds = System.currentTimeMillis() / 1000
        }
    }
    // Ends the view locally once its time is up.
    LaunchedEffect(target.expiresAt, nowSeconds) {
        // The check uses <= 0, so the view ends at expiresAt itself. With a 1 s tick it can end up
        // to one second late.
        if (target.expiresAt - nowSeconds <= 0) ViewAs.clear(backendViewerName())
    }
    fun revert() {
        // The view is cleared locally before the server call, so the UI leaves at once. A failed
        // revert only shows a bulletin and does not restore the view.
        ViewAs.clear(backendViewerName())
        scope.launch {
            // A null result is reported as the server not being reached.
            if (host.viewAs(null, 0) == null) {
                host.showBulletin("Couldn't reach the server to revert view-as.")
            }
        }
    }
    PlatformBackHandler { revert() }
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Seq1.Stone900, RectangleShape)
            .testTag("view-as-host"),
    ) {
        // Keyed on the viewId so the whole tree remounts for each new view.
        key(target.viewId) {
            // Back inside the viewed tree reverts the view rather than navigating.
            PrincipalRoot(host = host, onBack = ::revert, active = true)
        }
        // A 1dp edge ring in the viewed colour at 55%.
        Box(
            modifier = Modifier.fillMaxSize()
                .border(1.dp, target.colour(nowSeconds).copy(alpha = 0.55f), RectangleShape)
                .testTag("view-as-edge"),
        )
        // The pill is drawn last so it sits above the edge ring.
        ViewAsPill(host, target, nowSeconds)
    }
}
