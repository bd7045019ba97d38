package net.midevio.sessions.core

import java.time.Duration
import java.time.Instant
import java.time.OffsetDateTime

/** Pure rules of the queues board: times, ages, deferral, task order and the round presets. */
object QueueRules {
    /** A pool's rounds may run this late before it counts as stalled. */
    val ROUND_GRACE: Duration = Duration.ofMinutes(2)

    /** A ready task older than this marks its pool as stalled. */
    val OLDEST_READY_LIMIT: Duration = Duration.ofMinutes(30)

    /** The round lengths a pool can be set to, in minutes. */
    val ROUND_PRESETS = listOf(1, 2, 5, 10, 15, 30, 60)

    /** An ISO-8601 time ("2026-05-01T10:00:00Z" or with an offset); null when absent or unreadable. */
    fun parse(s: String?): Instant? {
        if (s.isNullOrBlank()) return null
        return runCatching { Instant.parse(s) }.getOrNull()
            ?: runCatching { OffsetDateTime.parse(s).toInstant() }.getOrNull()
    }

    /** How long ago [then] was at [now], compact: "now", "12m", "3h", "2d". */
    fun ago(then: Instant, now: Instant): String = span(Duration.between(then, now))

    /** How long from [now] until [then]: "in 12m", or "now" once it has come. */
    fun inFor(now: Instant, then: Instant): String {
        val d = Duration.between(now, then)
        return if (d.isNegative || d.isZero) "now" else "in " + span(d)
    }

    /** Whether [task] waits out a deferral that has not ended at [now]. */
    fun isDeferred(task: QueueTask, now: Instant): Boolean = parse(task.deferred_until)?.isAfter(now) == true

    /** Tasks in the order they are taken: by priority, ready ones first, then oldest first. */
    fun sorted(tasks: List<QueueTask>): List<QueueTask> =
        tasks.sortedWith(compareBy<QueueTask>({ rank(it.priority) }, { !it.ready }, { parse(it.created_at) ?: Instant.MAX }))

    private fun rank(priority: String): Int = when (priority.uppercase()) {
        "CRITICAL" -> 0
        "HIGH" -> 1
        "", "NORMAL", "MEDIUM" -> 2
        "LOW" -> 3
        else -> 2
    }

    private fun span(d: Duration): String {
        val m = maxOf(0L, d.toMinutes())
        return when {
            m < 1 -> "now"
            m < 60 -> "${m}m"
            m < 60 * 48 -> "${m / 60}h"
            else -> "${m / (60 * 24)}d"
        }
    }
}
