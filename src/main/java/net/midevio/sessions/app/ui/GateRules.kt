package net.midevio.sessions.app.ui

import java.util.Locale
import net.midevio.sessions.core.Gate
import net.midevio.sessions.core.GateAnswerResult

/**
 * Pure, Android-free helpers for Gates UI logic.
 */
internal object GateRules {
    val known = listOf(
        "Example Co", "Alder", "Birchwood", "Cedar", "Dunmore", "Elmfield", "Foxglove Studio",
    )

    /**
     * Toast copy after answering/dismissing a gate. A "relaying" status means the
     * answer is recorded but not yet confirmed; "COMPLETED" is a normal answer; any
     * other status falls through to the plain confirmation.
     */
    fun answeredToast(label: String, dismissed: Boolean, result: GateAnswerResult): String {
        val status = result.status
        return when {
            // Matching is case-sensitive, and dismissal is checked first regardless of status.
            dismissed -> "Dismissed in $label"
            status == "relaying" -> "Recorded. $label hasn't confirmed yet; you'll get a push when it's sent"
            status == "COMPLETED" -> "Done in $label"
            else -> "Answer sent to $label"
        }
    }

    /**
     * Due line from the gate's due_ms, labelled with due_label or, when that is
     * blank, the raw due_date. Returns null when the gate has no due_ms.
     */
    fun due(gate: Gate, now: Long): String? {
        val ms = gate.due_ms ?: return null
        // With both labels blank or null, the text ends with an empty label.
        val canon = gate.due_label.ifBlank { gate.due_date ?: "" }.uppercase()
        // Whole days, floored toward negative infinity.
        val diff = ms - now
        // Example: 1 ms past due gives -1 (overdue 1 day); 25 hours ahead gives 1.
        val days = if (diff >= 0) diff / 86_400_000L
                   else -((-diff + 86_399_999L) / 86_400_000L)
        return when {
            days < 0 -> "OVERDUE ${-days} DAY${if (days == -1L) "" else "S"} · WAS DUE $canon"
            days == 0L -> "DUE TODAY · $canon"
            else -> "DUE $canon · $days DAY${if (days == 1L) "" else "S"}"
        }
    }

    /** Resolve an option's display label back to its non-blank option id, or null. */
    fun optionId(gate: Gate, label: String?): String? =
        label?.let { s -> gate.options.firstOrNull { it.label == s }?.id?.takeIf { it.isNotBlank() } }

    /** "waiting now" / "waiting 12m" / "…3h" / "…2d" since the given epoch (ms). */
    fun waited(waitingSince: Long, now: Long): String {
        if (waitingSince <= 0) return ""
        // A start later than now clamps to zero, which reads as waiting now.
        val m = maxOf(0L, (now - waitingSince) / 60000L)
        return when {
            m < 1 -> "waiting now"
            m < 60 -> "waiting ${m}m"
            // Hours run up to 47h; from 48 hours whole days show, so 48h reads 2d.
            m < 60 * 48 -> "waiting ${m / 60}h"
            else -> "waiting ${m / (60 * 24)}d"
        }
    }

}
