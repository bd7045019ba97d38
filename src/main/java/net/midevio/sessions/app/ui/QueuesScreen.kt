/*
 * Shows a board of work queues. QueuesScreen polls model.api.queues() every 20 seconds, keeps the
 * last successful QueuesOverview in state and passes it to QueuesContent, which draws the header,
 * an error banner, the board and a notice bar. QueuesBoard gives each pool that has tasks its own
 * BoardColumn of poolTasks rows, and one UNASSIGNED column holds tasks whose pool is not listed.
 * Pools without tasks go in a compact row that scrolls sideways. A round change starts as a preset
 * tap in PoolCard and goes through onRound and onSetRound to updateQueuePool, whose result
 * replaces that pool in the overview; busyPool lets only one save run at a time. Whether each task
 * row or deferred group is open is kept in one SnapshotStateMap shared by all columns, keyed by
 * task id or by "deferred-" plus the pool name.
 */
package net.midevio.sessions.app.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.min
import java.time.Duration
import java.time.Instant
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import net.midevio.kit.ui.Lamp
import net.midevio.kit.ui.R4
import net.midevio.kit.ui.Seq1
import net.midevio.kit.ui.Track
import net.midevio.kit.ui.mono
import net.midevio.sessions.app.SessionsViewModel
import net.midevio.sessions.core.QueuePool
import net.midevio.sessions.core.QueueRules
import net.midevio.sessions.core.QueueTask
import net.midevio.sessions.core.QueuesOverview
import net.midevio.sessions.core.queues
import net.midevio.sessions.core.updateQueuePool

/**
 * Smallest column width used to work out how many columns fit across the screen, and the base of
 * the compact width cap for pools without tasks.
 */
internal val BoardColumnMin = 300.dp
/**
 * Upper bound applied in boardColumnWidth, so columns never grow past this on very wide screens
 * however few there are.
 */
private val BoardColumnMax = 560.dp
/**
 * The gap and pad values feed both the Row spacing and the column-count arithmetic, so the
 * computed widths add up to the space the Rows actually use; change them together.
 */
internal val BoardGap = 12.dp
internal val BoardPad = 16.dp

/**
 * Owns the data state: the polled overview, the error and notice messages and the pool whose round
 * is being saved. It also turns round requests into API calls, leaving the drawing to
 * QueuesContent.
 */
@Composable
fun QueuesScreen(model: SessionsViewModel, busy: Boolean, onClose: () -> Unit) {
    // Coroutines launched for round saves belong to this composition and are cancelled when the
    // screen leaves it.
    val scope = rememberCoroutineScope()
    // Null until the first successful fetch, and a later failure never resets it, so the board
    // keeps showing the last data it got.
    var overview by remember { mutableStateOf<QueuesOverview?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var notice by remember { mutableStateOf<String?>(null) }
    // Name of the pool whose round save is in flight, or null; one save at a time.
    var busyPool by remember { mutableStateOf<String?>(null) }

    // runCatching would also swallow coroutine cancellation, so a CancellationException is
    // rethrown before the result is handled. Otherwise leaving the screen would be reported as a
    // failed fetch instead of ending the polling loop.
    suspend fun refresh() {
        val result = runCatching { model.api.queues() }
        val failure = result.exceptionOrNull()
        if (failure is CancellationException) throw failure
        result
            .onSuccess { overview = it; error = null }
            .onFailure {
                // The message depends on whether there is already data on screen: with none it
                // says queues are unavailable, otherwise it says the shown data is stale.
                error = if (overview == null) "Queues unavailable — retrying" else "Not updated — retrying"
            }
    }

    // Keyed on Unit, so the loop starts once when the screen enters composition: one fetch right
    // away, then one every 20 seconds until cancellation. A failed fetch only sets the error and
    // never stops the loop.
    LaunchedEffect(Unit) {
        while (true) {
            refresh()
            delay(20_000)
        }
    }

    QueuesContent(
        overview = overview,
        error = error,
        notice = notice,
        busyPool = busyPool,
        busy = busy,
        onClose = onClose,
        onSetRound = { pool, minutes ->
            if (busyPool != null) {
                // A second request while a save runs is turned away with a notice; it is not
                // queued.
                notice = "Wait for the current queue update to finish."
                return@QueuesContent
            }
            busyPool = pool
            notice = null
            scope.launch {
                // On success only the pool whose name matches is replaced, and the task list stays
                // as it was until the next poll. If overview is still null nothing changes.
                runCatching { model.api.updateQueuePool(pool, roundMinutes = minutes) }
                    .onSuccess { updated ->
                        overview = overview?.let { current -> current.copy(pools = current.pools.map { if (it.pool == pool) updated else it }) }
                    }
                    .onFailure { notice = "Queue round was not saved." }
                // Cleared after success and after failure alike, so the card's round toggle works
                // again either way.
                busyPool = null
            }
        },
    )
}

/**
 * Stateless with respect to data. It keeps only UI state, which card has its presets open and
 * which rows are expanded, and derives the clock, pools and tasks from overview on each
 * recomposition.
 */
@Composable
fun QueuesContent(
    overview: QueuesOverview?,
    error: String?,
    notice: String?,
    busyPool: String?,
    busy: Boolean,
    onClose: () -> Unit,
    onSetRound: (String, Int) -> Unit,
) {
    // Only one card can show its presets at a time; tapping the open card's toggle closes it.
    var selectedPool by remember { mutableStateOf<String?>(null) }
    // Keys are task ids and "deferred-<pool>" strings. They do not depend on list positions, so
    // the open rows survive each 20-second refresh.
    val expanded = remember { mutableStateMapOf<String, Boolean>() }

    // Times come from the server's now when QueueRules.parse can read it, so ages and countdowns
    // match the server clock. When parse returns null, the device clock is used instead.
    val instant = QueueRules.parse(overview?.now) ?: Instant.now()
    val pools = overview?.pools.orEmpty()
    val tasks = overview?.tasks.orEmpty()

    // Wraps PoolCard with this screen's selection and busy state. Picking a preset both forwards
    // the request and closes the preset row.
    @Composable
    fun Card(pool: QueuePool, modifier: Modifier = Modifier) {
        PoolCard(
            pool = pool,
            instant = instant,
            modifier = modifier,
            selected = selectedPool == pool.pool,
            busy = busyPool == pool.pool,
            onToggle = { selectedPool = if (selectedPool == pool.pool) null else pool.pool },
            onRound = {
                onSetRound(pool.pool, it)
                selectedPool = null
            },
        )
    }

    Column(
        Modifier
            .fillMaxSize()
            .background(Seq1.Stone900, RectangleShape),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            Modifier
                .statusBarsPadding()
                .fillMaxWidth()
                .padding(start = 12.dp, top = 12.dp, end = 16.dp, bottom = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                Ic.Left,
                contentDescription = "Close queues",
                Modifier
                    .size(32.dp)
                    .clickable(onClick = onClose)
                    .padding(8.dp),
                tint = Seq1.Display.copy(alpha = 0.4f),
            )
            Icon(Ic.Queues, null, Modifier.size(16.dp), tint = Seq1.Teal)
            Spacer(Modifier.width(8.dp))
            Text(
                "QUEUES",
                color = Seq1.Display.copy(alpha = 0.7f),
                style = mono(12, track = Track.widest),
            )
            // The counts appear only once data has arrived. They are sums of the per-pool ready
            // and parked fields, not counts of the task list.
            if (overview != null) {
                Spacer(Modifier.width(8.dp))
                val ready = pools.sumOf { it.ready }
                val parked = pools.sumOf { it.parked }
                Text(
                    "$ready ready · $parked parked",
                    color = Seq1.Display.copy(alpha = 0.35f),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = mono(11).copy(
                        fontStyle = FontStyle.Italic,
                    ),
                )
            }
        }
        Box(
            Modifier
                .fillMaxWidth()
                .height(1.dp)
                .background(Seq1.Display.copy(alpha = 0.1f), RectangleShape),
        )

        // The text uses orEmpty because during the fade-out the error may already be null while
        // the row is still drawn.
        AnimatedVisibility(visible = error != null, enter = fadeIn(), exit = fadeOut()) {
            Row(
                Modifier
                    .fillMaxWidth()
                    .background(Seq1.Amber400.copy(alpha = 0.05f))
                    .border(width = 1.dp, color = Seq1.Amber400.copy(alpha = 0.2f))
                    .padding(horizontal = 16.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(Ic.Failed, null, Modifier.size(12.dp), tint = Seq1.Amber300)
                Spacer(Modifier.width(8.dp))
                Text(error.orEmpty(), style = mono(10), color = Seq1.Amber300)
            }
        }

        // Shown only before the first result and before any error; after a first failure the amber
        // banner takes its place.
        if (overview == null && error == null) {
            Text(
                "Loading queues…",
                Modifier
                    .fillMaxWidth()
                    .padding(top = 32.dp),
                color = Seq1.Display.copy(alpha = 0.4f),
                style = mono(12),
                textAlign = TextAlign.Center,
            )
        }

        // BoxWithConstraints supplies the available maxWidth, which sets both the column count and
        // the column widths.
        BoxWithConstraints(
            Modifier.weight(1f).fillMaxWidth(),
            contentAlignment = Alignment.TopCenter,
        ) {
            if (overview != null) {
                QueuesBoard(
                    pools = pools,
                    tasks = tasks,
                    instant = instant,
                    maxColumns = if (busy) 1 else ((maxWidth + BoardGap) / (BoardColumnMin + BoardGap)).toInt(),
                    maxWidth = maxWidth,
                    expanded = expanded,
                ) { pool, itemModifier ->
                    Card(pool, itemModifier)
                }
            }
        }

        // Bottom bar for round-save notices. It uses orEmpty for the same fade-out reason as the
        // error banner.
        AnimatedVisibility(visible = notice != null, enter = fadeIn(), exit = fadeOut()) {
            Row(
                Modifier
                    .fillMaxWidth()
                    .background(Seq1.Stone950.copy(alpha = 0.95f))
                    .border(width = 1.dp, color = Seq1.Amber400.copy(alpha = 0.12f))
                    .padding(horizontal = 20.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    Ic.Failed,
                    null,
                    Modifier.size(12.dp),
                    tint = Seq1.Amber300,
                )
                Spacer(Modifier.width(8.dp))
                Text(
                    notice.orEmpty(),
                    style = mono(10),
                    color = Seq1.Amber300,
                )
            }
        }
    }
}

/**
 * Lays out one overview. Pools are split by whether any task names them, and the remaining width
 * is divided among the columns that hold tasks. poolCard is supplied by the caller, so selection
 * and saving state stay outside this function.
 */
@Composable
internal fun QueuesBoard(
    pools: List<QueuePool>,
    tasks: List<QueueTask>,
    instant: Instant,
    maxColumns: Int,
    maxWidth: Dp,
    expanded: SnapshotStateMap<String, Boolean>,
    poolCard: @Composable (QueuePool, Modifier) -> Unit,
) {
    // A pool gets its own column when at least one task names it. Pools with no tasks go to the
    // compact row above.
    val poolsWithAttention = pools.filter { pool -> tasks.any { it.pool == pool.pool } }
    val settledPools = pools.filterNot { it in poolsWithAttention }
    // Tasks whose pool name matches no listed pool; together they form the one extra column.
    val orphaned = tasks.filter { task -> pools.none { it.pool == task.pool } }
    // One board column per pool with tasks, plus one for tasks without a known pool.
    val columns = poolsWithAttention.size + if (orphaned.isNotEmpty()) 1 else 0
    // Example: maxWidth 936, 2 columns, maxColumns 3 gives (936 − 32 − 12) / 2 = 446dp, under the
    // 560dp cap.
    val columnWidth = boardColumnWidth(maxWidth, columns, maxColumns)
    val mutedCopy = Seq1.Display.copy(alpha = 0.45f)
    val mutedSubtle = Seq1.Display.copy(alpha = 0.35f)
    Column(
        Modifier
            .fillMaxSize()
            .padding(top = 12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            pendingSummary(tasks, instant),
            Modifier
                .fillMaxWidth()
                .padding(horizontal = BoardPad),
            color = mutedCopy,
            style = mono(10, track = Track.widest),
            textAlign = TextAlign.Center,
        )

        if (settledPools.isNotEmpty()) {
            Column(
                Modifier
                    .fillMaxWidth()
                    .padding(top = 10.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The label only appears when tasks exist elsewhere. With no tasks at all,
                // pendingSummary already reads NOTHING PENDING.
                if (tasks.isNotEmpty()) {
                    Text(
                        "NOTHING PENDING",
                        color = mutedSubtle,
                        style = mono(9, track = Track.x2),
                    )
                    Spacer(Modifier.height(6.dp))
                }
                // Widths come from the number of pools without tasks, then are capped at
                // BoardColumnMin + 60. Example: 446dp is capped to 360dp.
                val normalWidth = boardColumnWidth(maxWidth, settledPools.size, maxColumns)
                val compactWidth = normalWidth.coerceAtMost(BoardColumnMin + 60.dp)
                val compactScroll = rememberScrollState()
                Row(
                    Modifier
                        .horizontalScroll(compactScroll)
                        .padding(horizontal = BoardPad),
                    verticalAlignment = Alignment.Top,
                    horizontalArrangement = Arrangement.spacedBy(BoardGap),
                ) {
                    settledPools.forEach { pool -> poolCard(pool, Modifier.width(compactWidth)) }
                }
            }
        }

        // The column area takes all remaining height through weight, so each LazyColumn inside can
        // scroll on its own.
        if (columns > 0) {
            Box(
                Modifier
                    .padding(top = 12.dp)
                    .weight(1f)
                    .fillMaxWidth(),
                contentAlignment = Alignment.TopCenter,
            ) {
                // boardColumnWidth divides by at most maxColumns. When there are more columns than
                // that, each keeps its width and this Row scrolls sideways instead.
                Row(
                    Modifier
                        .fillMaxHeight()
                        .horizontalScroll(rememberScrollState())
                        .padding(horizontal = BoardPad),
                    verticalAlignment = Alignment.Top,
                    horizontalArrangement = Arrangement.spacedBy(BoardGap),
                ) {
                    poolsWithAttention.forEach { pool ->
                        BoardColumn(columnWidth, { poolCard(pool, Modifier) }) {
                            // Each column gets only the tasks naming its pool. The pool name also
                            // becomes part of that column's deferred-group key.
                            poolTasks(pool.pool, tasks.filter { it.pool == pool.pool }, instant, expanded)
                        }
                    }
                    if (orphaned.isNotEmpty()) {
                        BoardColumn(
                            columnWidth,
                            {
                                Text(
                                    "UNASSIGNED",
                                    color = Seq1.Display.copy(alpha = 0.45f),
                                    style = mono(10, track = Track.widest),
                                )
                            },
                        ) {
                            // UNASSIGNED stands in as the pool name, so the key for this column's
                            // deferred group is "deferred-UNASSIGNED".
                            poolTasks("UNASSIGNED", orphaned, instant, expanded)
                        }
                    }
                }
            }
        }
    }
}

/**
 * The count is clamped to between 1 and maxColumns, with maxColumns at least 1, so zero columns or
 * a screen narrower than one column never divides by zero. Example: 400dp, count 3, maxColumns 1
 * gives (400 − 32) / 1 = 368dp.
 */
private fun boardColumnWidth(maxWidth: Dp, count: Int, maxColumns: Int): Dp {
    val safe = count.coerceIn(1, maxColumns.coerceAtLeast(1))
    return min(
        (maxWidth - BoardPad * 2 - BoardGap * (safe - 1)) / safe,
        BoardColumnMax,
    )
}

/**
 * One fixed-width, full-height column with its header on top. The lazy list below takes the
 * leftover height through weight and leaves 120dp of empty space after its last item.
 */
@Composable
private fun BoardColumn(
    width: Dp,
    header: @Composable () -> Unit,
    content: LazyListScope.() -> Unit,
) {
    Column(
        Modifier
            .width(width)
            .fillMaxHeight(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        header()
        LazyColumn(
            Modifier
                .weight(1f)
                .fillMaxWidth(),
            contentPadding = PaddingValues(top = 8.dp, bottom = 120.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            content = content,
        )
    }
}

/**
 * The counts can overlap. A ready task whose deferral is still in effect counts in both ready and
 * deferred. needsSession counts only interactive tasks that are neither; the rest are held.
 */
private fun pendingSummary(tasks: List<QueueTask>, instant: Instant): String {
    // Same text as the label above the compact row, so an empty board reads alike in both places.
    if (tasks.isEmpty()) return "NOTHING PENDING"
    val ready = tasks.count { it.ready }
    val deferred = tasks.count { QueueRules.isDeferred(it, instant) }
    // Example: A is ready; B is ready and deferred; C is not ready, not deferred and interactive;
    // D is not ready, not deferred and not interactive. That gives ready 2, deferred 1, need a
    // session 1, and D appears in no count.
    val needsSession = tasks.count { !it.ready && !QueueRules.isDeferred(it, instant) && it.interactive }
    return "PENDING · $ready ready · $needsSession need a session · $deferred deferred"
}

/**
 * Draws one pool: its status lamp, name and round toggle, a line of counts, a stalled warning,
 * and, while selected, the row of round presets. It decides nothing about saving; presets go out
 * through onRound.
 */
@Composable
internal fun PoolCard(
    pool: QueuePool,
    instant: Instant,
    modifier: Modifier,
    selected: Boolean,
    busy: Boolean,
    onToggle: () -> Unit,
    onRound: (Int) -> Unit,
) {
    // Why a pool with ready tasks looks stuck, or null while its rounds keep up.
    val stalledSince = if (pool.ready > 0) {
        val lastRound = QueueRules.parse(pool.last_round_at)
        // A round counts as overdue after twice the round length plus ROUND_GRACE. round_minutes
        // is raised to at least 1, so a pool set to 0 gets 2 minutes plus the grace. A 5-minute
        // round allows 10 minutes plus the grace.
        val roundLimit = Duration.ofMinutes(pool.round_minutes.coerceAtLeast(1) * 2L).plus(QueueRules.ROUND_GRACE)
        // The checks run in order and the first that applies wins: no round ever recorded, then an
        // overdue round, then the oldest ready task being older than OLDEST_READY_LIMIT. A missing
        // oldest time counts as not stalled.
        if (lastRound == null) {
            "no round recorded"
        } else if (Duration.between(lastRound, instant) > roundLimit) {
            "no round for ${QueueRules.ago(lastRound, instant)}"
        } else {
            val oldest = QueueRules.parse(pool.oldest_ready_at)
            if (oldest == null || Duration.between(oldest, instant) <= QueueRules.OLDEST_READY_LIMIT) {
                null
            } else {
                "oldest ready ${QueueRules.ago(oldest, instant)}"
            }
        }
    } else {
        null
    }
    // The stalled state drives the amber border, the amber background tint, the lamp choice and
    // the STALLED line.
    val borderColor = if (stalledSince != null) {
        Seq1.Amber400.copy(alpha = 0.6f)
    } else {
        Seq1.Display.copy(alpha = 0.12f)
    }

    Column(
        modifier
            .fillMaxWidth()
            .border(
                width = 1.dp,
                color = borderColor,
                shape = R4,
            )
            .background(
                if (stalledSince != null) Seq1.Amber400.copy(alpha = 0.05f) else Color.Transparent,
                R4,
            )
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Stalled takes precedence over running. Only the idle case passes blinking = true.
            when {
                stalledSince != null -> Lamp(
                    Seq1.Amber400,
                    label = "stalled",
                )
                pool.running > 0 -> Lamp(
                    Seq1.Teal,
                    label = "running",
                )
                else -> Lamp(
                    Seq1.Teal,
                    label = "idle",
                    blinking = true,
                )
            }

            Spacer(Modifier.width(8.dp))
            Text(
                pool.pool.uppercase(),
                Modifier.weight(1f),
                color = Seq1.Display.copy(alpha = 0.8f),
                style = mono(12, track = Track.widest),
            )

            // The toggle ignores taps while this pool's save is in flight, but it stays visible so
            // the SAVING label can show.
            Row(
                modifier = Modifier
                    .border(
                        width = 1.dp,
                        color = if (selected) Seq1.Teal.copy(alpha = 0.6f) else Seq1.Display.copy(alpha = 0.2f),
                        shape = R4,
                    )
                    .clickable(enabled = !busy, onClick = onToggle)
                    .semantics(mergeDescendants = false) {
                        role = Role.Button
                        // The spoken description carries the pool's current round length even
                        // while a save is in flight.
                        contentDescription = "Round ${pool.pool}: ${pool.round_minutes}m"
                    }
                    .padding(horizontal = 8.dp, vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = if (busy) "SAVING" else "ROUND ${pool.round_minutes}m",
                    color = if (selected) Seq1.Teal else Seq1.Display.copy(alpha = 0.7f),
                    style = mono(10, track = Track.widest),
                )
                Spacer(Modifier.width(2.dp))
                Icon(
                    imageVector = if (selected) Ic.Up else Ic.Down,
                    contentDescription = null,
                    modifier = Modifier.size(12.dp),
                    tint = if (selected) Seq1.Teal else Seq1.Display.copy(alpha = 0.7f),
                )
            }
        }

        // A missing or unreadable next round time shows as a dash.
        val nextAt = QueueRules.parse(pool.next_round_at)
        // The oldest ready time is shown only while ready is above zero, so a leftover timestamp
        // on an empty pool is ignored.
        val baton = QueueRules.parse(pool.oldest_ready_at)
        Text(
            buildString {
                append("next ")
                append(nextAt?.let { QueueRules.inFor(instant, it) } ?: "—")
                append(" · ready ")
                append(pool.ready)
                append(" · parked ")
                append(pool.parked)
                append(" · running ")
                append(pool.running)
                append('/')
                append(pool.burst_slots)
                if (baton != null && pool.ready > 0) {
                    append(" · oldest ")
                    append(QueueRules.ago(baton, instant))
                }
            },
            color = Seq1.Display.copy(alpha = 0.5f),
            style = mono(11),
        )

        if (stalledSince != null) {
            Text(
                "STALLED · $stalledSince",
                color = Seq1.Amber300,
                style = mono(10, track = Track.widest),
            )
        }

        if (selected) {
            Row(
                modifier = Modifier
                    .horizontalScroll(rememberScrollState()),
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                QueueRules.ROUND_PRESETS.forEach { preset ->
                    val isActive = preset == pool.round_minutes
                    // Preset taps are not checked against busy here. QueuesScreen's onSetRound
                    // turns them away with a notice while another save is running.
                    Text(
                        text = "${preset}m",
                        modifier = Modifier
                            .background(
                                color = if (isActive) Seq1.Teal else Color.Transparent,
                                shape = R4,
                            )
                            .border(
                                width = 1.dp,
                                color = if (isActive) Seq1.Teal else Seq1.Display.copy(alpha = 0.2f),
                                shape = R4,
                            )
                            .clickable { onRound(preset) }
                            .semantics(mergeDescendants = false) {
                                role = Role.Button
                                contentDescription = "Set ${pool.pool} round to $preset minutes"
                            }
                            .padding(horizontal = 10.dp, vertical = 6.dp),
                        color = if (isActive) Seq1.Stone900 else Seq1.Display.copy(alpha = 0.75f),
                        style = mono(11, track = Track.wide),
                    )
                }
            }
        }
    }
}

/**
 * Adds one pool's rows to a LazyColumn. The tasks are ordered by QueueRules.sorted, then split by
 * whether their deferral is still in effect at instant. Active tasks come first; deferred ones sit
 * behind a header that opens and closes them.
 */
internal fun LazyListScope.poolTasks(
    pool: String,
    tasks: List<QueueTask>,
    instant: Instant,
    expanded: SnapshotStateMap<String, Boolean>,
) {
    // partition keeps the sorted order within each group, so the active rows keep
    // QueueRules.sorted order.
    val (deferred, active) = QueueRules.sorted(tasks).partition { QueueRules.isDeferred(it, instant) }
    // Keys are task ids, so rows keep their place and their open state when a refresh reorders the
    // list.
    items(key = { it.id }, items = active) { task ->
        val open = expanded[task.id] == true
        TaskRow(task, instant, open) { expanded[task.id] = !open }
    }
    if (deferred.isNotEmpty()) {
        // Stored in the same map as task ids, with a "deferred-" prefix added to the pool name.
        val deferredKey = "deferred-$pool"
        val isExpanded = expanded[deferredKey] == true
        item(key = deferredKey) {
            Row(
                Modifier
                    .fillMaxWidth()
                    .border(1.dp, Seq1.Display.copy(alpha = 0.12f))
                    .semantics {
                        role = Role.Button
                        contentDescription = "Deferred tasks in $pool"
                        stateDescription = if (isExpanded) "Expanded" else "Collapsed"
                    }
                    .clickable {
                        expanded[deferredKey] = !isExpanded
                    }
                    .padding(horizontal = 12.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = "${if (isExpanded) "v" else "> "} ${deferred.size} deferred",
                    color = Seq1.Display.copy(alpha = 0.6f),
                    style = mono(10, track = Track.widest),
                )
            }
        }
        if (isExpanded) {
            // Inside the open group the rows are reordered by deferred_until, replacing the
            // QueueRules.sorted order for this group only.
            items(key = { it.id }, items = deferred.sortedBy { it.deferred_until }) { task ->
                val open = expanded[task.id] == true
                TaskRow(task, instant, open) { expanded[task.id] = !open }
            }
        }
    }
}

/**
 * When compact is true, the row shows the full title, the deferral reason, the description and a
 * short id. When it is false, the title is limited to two lines and those extra lines are hidden.
 */
@Composable
internal fun TaskRow(
    task: QueueTask,
    instant: Instant,
    compact: Boolean,
    onClick: () -> Unit,
) {
    val reason = task.deferred_reason
    // Ready tasks get no timing text. Otherwise, a deferred_until later than instant gives a
    // countdown; failing that, interactive tasks need a session and the rest are held.
    val timing = when {
        task.ready -> null
        else -> {
            val until = QueueRules.parse(task.deferred_until)
            when {
                until != null && until.isAfter(instant) -> "deferred ${QueueRules.inFor(instant, until)}"
                task.interactive -> "needs a session"
                else -> "held"
            }
        }
    }
    val created = QueueRules.parse(task.created_at)
    Column(
        Modifier
            .fillMaxWidth()
            .border(
                width = 1.dp,
                color = if (compact) Seq1.Display.copy(alpha = 0.2f) else Seq1.Display.copy(alpha = 0.08f),
                shape = R4,
            )
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(3.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(verticalAlignment = Alignment.Top) {
            // The priority sits in a 64dp column. A blank priority shows as a dash, and only
            // CRITICAL and HIGH, in any case, get their own colours.
            Text(
                text = task.priority.uppercase().ifBlank { "—" },
                Modifier
                    .width(64.dp)
                    .padding(top = 2.dp),
                color = when (task.priority.uppercase()) {
                    "CRITICAL" -> Seq1.Red400
                    "HIGH" -> Seq1.Amber300
                    else -> Seq1.Display.copy(alpha = 0.4f)
                },
                style = mono(9, track = Track.widest),
            )
            Text(
                task.title,
                Modifier.weight(1f),
                color = if (task.ready) Seq1.Display.copy(alpha = 0.85f) else Seq1.Display.copy(alpha = 0.5f),
                overflow = TextOverflow.Ellipsis,
                maxLines = if (compact) Int.MAX_VALUE else 2,
                style = mono(12),
            )
        }

        // The meta line reads system, age and timing, and says "ready" when timing is null. Its
        // 64dp start padding lines it up under the title, past the priority column. Only ready
        // tasks get the teal colour.
        Text(
            buildString {
                append(task.system)
                if (created != null) {
                    append(" · ")
                    append(QueueRules.ago(created, instant))
                }
                append(" · ")
                append(timing ?: "ready")
            },
            Modifier.padding(start = 64.dp),
            color = if (timing == null) Seq1.Teal.copy(alpha = 0.7f) else Seq1.Display.copy(alpha = 0.35f),
            style = mono(10),
        )

        if (compact) {
            if (!reason.isNullOrBlank()) {
                Text(
                    "deferred: $reason",
                    Modifier.padding(start = 64.dp, top = 4.dp),
                    color = Seq1.Display.copy(alpha = 0.45f),
                    style = mono(10).copy(
                        fontStyle = FontStyle.Italic,
                    ),
                )
            }
            // A blank description is replaced with a placeholder so the open row never has an
            // empty line.
            val description = task.description.ifBlank { "No description." }
            Text(
                description,
                Modifier.padding(start = 64.dp, top = 4.dp),
                color = Seq1.Display.copy(alpha = 0.6f),
                style = mono(11),
            )
            // Shows the first 8 characters of the id; a shorter id is shown whole.
            Text(
                task.id.take(8),
                Modifier.padding(start = 64.dp, top = 2.dp),
                color = Seq1.Display.copy(alpha = 0.3f),
                style = mono(9, track = Track.wide),
            )
        }
    }
}

// The older board's pieces (QueuesBoxContent, QueuesLazyColumnContent, QueuesContentCardItem),
// drawn with this board's cards, rows and headers.

/**
 * One pool's card: its round toggle opens the presets, one card at a time in [state]; a preset
 * goes to [content] with the pool's name. [poolName] is the pool whose round is being saved.
 */
@Composable
internal fun QueuesContentCard(
    now: Instant?,
    poolName: String?,
    content: (String, Int) -> Unit,
    state: MutableState<String?>,
    pool: QueuePool,
    modifier: Modifier = Modifier,
) {
    // Same wiring as Card in QueuesContent, except the selection lives in the caller's
    // MutableState and a null now falls back to the device clock.
    PoolCard(
        pool = pool,
        instant = now ?: Instant.now(),
        modifier = modifier,
        selected = state.value == pool.pool,
        busy = poolName == pool.pool,
        onToggle = { state.value = if (state.value == pool.pool) null else pool.pool },
        onRound = {
            content(pool.pool, it)
            state.value = null
        },
    )
}

/** The pending summary over the task groups, as the board heads its columns. */
@Composable
internal fun QueuesPendingHead(tasks: List<QueueTask>, now: Instant?) {
    // Falls back to the device clock when now is null, so the deferred count then depends on local
    // time.
    Text(
        pendingSummary(tasks, now ?: Instant.now()),
        Modifier.fillMaxWidth(),
        color = Seq1.Display.copy(alpha = 0.45f),
        style = mono(10, track = Track.widest),
        textAlign = TextAlign.Center,
    )
}

/** The header of one pool's task group. */
@Composable
internal fun QueuesSectionLabel(pool: QueuePool) {
    Text(
        pool.pool.uppercase(),
        color = Seq1.Display.copy(alpha = 0.45f),
        style = mono(10, track = Track.widest),
    )
}

/** The header of the tasks whose pool is not listed. */
@Composable
internal fun QueuesOrphansHeader() {
    // Same text and style as the header of the unassigned column in QueuesBoard, so both headers
    // look the same.
    Text(
        "UNASSIGNED",
        color = Seq1.Display.copy(alpha = 0.45f),
        style = mono(10, track = Track.widest),
    )
}

/** One task row; a tap opens or closes it in [expanded]. */
@Composable
internal fun PoolTask(task: QueueTask, now: Instant?, expanded: SnapshotStateMap<String, Boolean>) {
    // Same open-and-close toggle as the rows in poolTasks. Since both use task ids as keys, a
    // row's state is shared wherever the same map is passed.
    val open = expanded[task.id] == true
    TaskRow(task, now ?: Instant.now(), open) { expanded[task.id] = !open }
}
