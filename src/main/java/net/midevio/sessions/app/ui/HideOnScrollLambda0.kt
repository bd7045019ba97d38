package net.midevio.sessions.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.layout
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import net.midevio.kit.ui.Seq1
import net.midevio.kit.ui.Track
import net.midevio.kit.ui.mono
import net.midevio.sessions.app.AppHost
import net.midevio.sessions.core.QueuePool
import net.midevio.sessions.core.RescueHost
import net.midevio.sessions.core.RestoreProgressText
import java.util.Locale
import kotlin.math.roundToInt

/**
 * Measures the content at its full height, then reports only the part [hide] leaves showing
 * and slides the content up by the rest.
 */
fun Modifier.hideOnScroll(hide: HeaderHide?): Modifier = layout { measurable, constraints ->
    val placeable = measurable.measure(constraints.copy(minHeight = 0, maxHeight = Constraints.Infinity))
    // Without a HeaderHide the content is fully shown.
    val hidden = hide?.hidden?.value ?: 0f
    // The content is measured without a height cap, so it keeps its full height while the reported
    // height shrinks. With a height of 120 and hidden at 0.25, 90 is reported and the content sits
    // 30 up, leaving its bottom 90 showing.
    val height = ((1f - hidden) * placeable.height).roundToInt()
    layout(placeable.width, height) {
        placeable.place(0, -(placeable.height * hidden).roundToInt())
    }
}

/** Section label naming [pool] above its queue entries. */
@Composable
internal fun LazyItemScope.PoolHeader(pool: QueuePool) {
    // Locale.ROOT keeps the uppercasing the same whatever the device locale is.
    Text(
        pool.pool.uppercase(Locale.ROOT),
        modifier = Modifier.padding(top = 8.dp),
        color = Seq1.Teal.copy(alpha = 0.6f),
        style = mono(9, tracking = Track.x2),
    )
}

/** Trailing slot of the recover header; nothing is placed there. */
@Composable
internal fun RowScope.RecoverHeaderActions(host: AppHost) {
}

/** Product and addresses of the rescue host, followed by how it was reached. */
@Composable
internal fun RowScope.RescueHostSummary(host: RescueHost) {
    val info = host.host
    // Blank parts are dropped so no lone separator appears, and if both are blank "Connected" is
    // shown instead.
    val summary = listOf(info.product, info.ips.joinToString(" "))
        .filter { it.isNotBlank() }
        .joinToString(" \u00b7 ")
    Text(
        summary.ifBlank { "Connected" } + "\nVerified stick \u00b7 end-to-end encrypted",
        color = Seq1.Display.copy(alpha = 0.6f),
        overflow = TextOverflow.Ellipsis,
        maxLines = 3,
        style = mono(11),
    )
}

/** Headline of the restore progress, in amber while a problem is reported. */
@Composable
internal fun RowScope.RestoreProgressHeadline(lines: RestoreProgressText.Lines?) {
    Text(
        lines?.headline ?: "A rebuild from the restore stick reports each step here, even with the server gone.",
        modifier = Modifier.testTag("restore-progress-headline"),
        color = if (lines != null && lines.problem) Seq1.Amber300 else Seq1.Display.copy(alpha = 0.7f),
        style = mono(11),
    )
}
