package net.midevio.sessions.app.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.flow.StateFlow
import net.midevio.kit.ui.Seq1
import net.midevio.kit.ui.loginPulse
import net.midevio.sessions.app.SessionsViewModel
import net.midevio.sessions.core.SessionEntry

/** The pulsing LOGIN cell of a session that waits for a sign-in; a tap opens its terminal. */
@Composable
fun RowScope.LinkCell(entry: SessionEntry) {
    Cell(
        Ic.Login, "LOGIN",
        Seq1.Amber400.copy(alpha = loginPulse()),
        Modifier.width(72.dp),
        onClick = entry.rememberOpenTerminalCallback(),
    )
}

/** The WAKE cell of a rate-limited session: wakes every account, then shows SENT. */
@Composable
fun RowScope.SunsetCell(model: SessionsViewModel) {
    val sent = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    Cell(
        if (sent.value) Ic.Check else Ic.Zap,
        if (sent.value) "SENT" else "WAKE",
        Seq1.Amber400.copy(alpha = 0.7f),
        Modifier.width(72.dp),
        onClick = remember(model, scope) { WakeAllAction(model, scope, sent) },
    )
}

/** Opens this session's terminal on the sessions screen's model. */
@Composable
fun SessionEntry.rememberOpenTerminalCallback(): () -> Unit {
    val model = viewModel<SessionsViewModel>()
    return remember(model, this) { OpenTerminalAction(model, this) }
}

/** The recorder's input level, 0 to 1. */
@Composable
fun StateFlow<Float>.collectAsLevel(): Float = collectAsStateWithLifecycle().value

/** A small level meter: five bars whose heights follow [level] while [active]. */
@Composable
fun MicWaveKnob(active: Boolean, level: Float, activeColor: Color, modifier: Modifier = Modifier) {
    Canvas(modifier) {
        val bars = 5
        val gap = size.width / (bars * 2 - 1)
        for (i in 0 until bars) {
            // The middle bar is the tallest; quiet input keeps a thin line.
            val shape = 1f - kotlin.math.abs(i - 2) * 0.25f
            val h = size.height * (if (active) (0.15f + level.coerceIn(0f, 1f) * 0.85f * shape) else 0.15f)
            drawRoundRect(
                if (active) activeColor else Seq1.Display.copy(alpha = 0.3f),
                Offset(i * gap * 2, (size.height - h) / 2),
                Size(gap, h),
                CornerRadius(gap / 2),
            )
        }
    }
}
