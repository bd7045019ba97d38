package net.midevio.sessions.core

import android.animation.Animator
import android.animation.AnimatorSet
import android.content.Context
import android.os.Bundle
import android.util.Log
import android.util.SparseIntArray
import android.view.Menu
import android.view.View
import android.view.animation.Animation
import android.view.inputmethod.InputMethodManager
import androidx.appcompat.view.ActionMode
import androidx.appcompat.view.menu.MenuBuilder
import androidx.appcompat.view.menu.MenuWrapperICS
import androidx.collection.LruCache
import androidx.collection.SimpleArrayMap
import androidx.core.os.bundleOf
import androidx.core.view.ViewCompat
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.Status
import com.google.android.gms.common.api.internal.BasePendingResult
import com.google.android.gms.tasks.TaskCompletionSource
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.nio.channels.FileChannel
import java.nio.channels.FileLock
import java.nio.channels.OverlappingFileLockException
import java.util.Collections
import java.util.WeakHashMap
import java.util.regex.Pattern

object TerminalRender {

    @Suppress("UNCHECKED_CAST")
    class Run {
        @JvmField
        val pieces: Any?

        @JvmField
        var cur: Any? = null

        constructor(pieces: Any?, cur: Any?) {
            this.pieces = pieces
            this.cur = cur
        }

        constructor(view: View) {
            pieces = view
            cur = lazy(LazyThreadSafetyMode.NONE) { view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager }
        }

        constructor(animation: Animation) {
            pieces = animation
            cur = null
        }

        constructor(animator: Animator) {
            pieces = null
            val set = AnimatorSet()
            cur = set
            // The set is stored before the animator is added to it, so cur is set even if play
            // throws.
            set.play(animator)
        }

        /**
         * Kinds 10 and 11 build dedicated pairs. Any other kind starts an empty piece list
         * with no current piece, which is the state drain expects.
         */
        constructor(kind: Int) {
            when (kind) {
                10 -> {
                    pieces = Collections.synchronizedMap(WeakHashMap<Any, Any>())
                    cur = Collections.synchronizedMap(WeakHashMap<Any, Any>())
                }
                11 -> {
                    val availability = GoogleApiAvailability.getInstance()
                    pieces = SparseIntArray()
                    cur = availability
                }
                else -> pieces = ArrayList<Any?>()
            }
        }


        /** Hands out the collected pieces plus the current one, mapping blank ones to [blank]. */
        fun <T> drain(blank: T, transform: (Any) -> T): List<T> {
            // Everything collected so far plus the current piece is handed out once. Both are
            // reset before returning, so a second call with nothing added yields an empty list.
            val pieces = this.pieces as ArrayList<Any?>
            val list = ArrayList<Any?>(pieces.size + 1)
            list.addAll(pieces)
            list.add(cur)
            pieces.clear()
            cur = null
            // A lone blank piece means nothing was collected, so it gives an empty list instead of
            // a list holding one blank.
            if (list.size == 1 && empty(list[0])) return emptyList()
            // a blank trailing piece is dropped
            if (empty(list.last())) list.removeAt(list.size - 1)
            // Only one trailing blank is dropped. For example, pieces ["a", ""] with cur "" become
            // ["a", ""] and then [transform("a"), blank].
            return list.map { if (empty(it)) blank else transform(it!!) }
        }


        val imm: InputMethodManager
            get() = (cur as Lazy<*>).value as InputMethodManager


        fun releaseAndClose() {
            try {
                (cur as FileLock).release()
                (pieces as FileChannel).close()
            } catch (e: IOException) {
                Log.e("CrossProcessLock", "encountered error while releasing, ignoring", e)
            }
        }


        fun failPending(force: Boolean, status: Status) {
            val pendingResults = pieces as Map<Any?, Boolean>
            // Each map is copied under its own lock, so callbacks run without holding either lock.
            val results = synchronized(pendingResults) { HashMap(pendingResults) }
            val pendingTasks = cur as Map<Any?, Boolean>
            val tasks = synchronized(pendingTasks) { HashMap(pendingTasks) }
            for ((key, value) in results) {
                if (force || value) {
                    (key as BasePendingResult<*>).forceFailureUnlessReady(status)
                }
            }
            for ((key, value) in tasks) {
                // Unless forced, only entries flagged true are failed; the rest stay untouched.
                if (!force && !value) continue
                (key as TaskCompletionSource<*>).trySetException(ApiException(status))
            }
        }

        companion object {
            @JvmStatic
            fun acquire(context: Context): Run? {
                var channel: FileChannel? = null
                var lock: FileLock? = null
                try {
                    val file = File(context.filesDir, "generatefid.lock")
                    channel = RandomAccessFile(file, "rw").channel
                    // This blocks until the exclusive file lock is held, which serialises holders
                    // across processes sharing filesDir.
                    lock = channel.lock()
                    return Run(channel, lock)
                } catch (e: Throwable) {
                    // Only I/O failures, Errors and overlapping locks within this JVM are
                    // swallowed; any other throwable propagates.
                    if (e !is IOException && e !is Error && e !is OverlappingFileLockException) throw e
                    Log.e("CrossProcessLock", "encountered error while creating and acquiring the lock, ignoring", e)
                    // Partial acquisition is undone: the lock is released before its channel is
                    // closed, and null means no lock is held.
                    if (lock != null) {
                        try {
                            lock.release()
                        } catch (ignored: IOException) {
                        }
                    }
                    if (channel != null) {
                        try {
                            channel.close()
                        } catch (ignored: IOException) {
                        }
                    }
                    return null
                }
            }

            @JvmStatic
            fun empty(o: Any?): Boolean =
                o == null || (o is String && o.length == 0) || (o is TermLine.Text && o.spans.isEmpty())
        }
    }

    class SText(@JvmField val text: String, @JvmField val runs: List<*>?) {

        fun sub(from: Int, to: Int = text.length): SText {
            // The whole range returns this same instance, so no copy is made.
            if (from == 0 && to == text.length) return this
            val part = text.substring(from, to)
            // Runs are sliced only when present; a null runs list stays null.
            return SText(part, runs?.let { sliceRuns(from, to, it) })
        }

        fun trim(): SText {
            var end = text.length
            var start = 0
            // For example, "  ab " trims to sub(2, 4) = "ab". An all-space text ends with start ==
            // end and gives an empty SText.
            while (start < end && isJsSpace(text[start])) start++
            while (end > start && isJsSpace(text[end - 1])) end--
            return sub(start, end)
        }
    }

    // ── The highlighter's patterns (Highlighter.highlight), each with the groups it styles ──

    /** The whole match. */
    @JvmField val G0 = intArrayOf(0)

    /** Only the inside (the delimiters are dropped). */
    @JvmField val G1 = intArrayOf(1)

    /** Two styled parts: the marker and the text after it. */
    @JvmField val G12 = intArrayOf(1, 2)

    /** The selected entry of a menu: `❯` and its text. */
    @JvmField val R_MENU: Pattern = Pattern.compile("^(\u276F)(.*)$")

    /** A key hint in parentheses, such as "(esc to interrupt)" or "(ctrl+o to expand)". */
    @JvmField val R_HINT: Pattern = Pattern.compile("\\([^()]*\\b(?:esc|ctrl\\+\\w+|shift\\+\\w+|tab|enter|to expand|to interrupt|to cycle)\\b[^()]*\\)")

    /** A yes/no prompt: "(y/n)", "(Y/n)", "(yes/no)". */
    @JvmField val R_YN: Pattern = Pattern.compile("\\([yY](?:es)?/[nN]o?\\)")

    @JvmField val R_ERR1: Pattern = Pattern.compile("\\b(?:[Ee]rror|ERROR|[Ff]ailed|FAILED|FAIL|[Ff]atal|FATAL|panic)\\b:?")

    /** A failure mark and the rest of its line. */
    @JvmField val R_ERR2: Pattern = Pattern.compile("[\u2717\u2718\u274C].*$")

    @JvmField val R_OK1: Pattern = Pattern.compile("\\b(?:[Ss]uccess(?:ful(?:ly)?)?|[Ss]ucceeded|[Pp]assed|PASSED|PASS|OK)\\b")

    /** A success mark and the rest of its line. */
    @JvmField val R_OK2: Pattern = Pattern.compile("[\u2713\u2714\u2705].*$")

    @JvmField val R_WARN: Pattern = Pattern.compile("\\b(?:[Ww]arning|WARNING|WARN|[Dd]eprecated)\\b:?|\u26A0")

    @JvmField val R_NOTE: Pattern = Pattern.compile("\\b(?:Note|NOTE|Hint|TODO):")

    /** A file path: absolute, ~ or ./ relative; not the slashes of a URL. */
    @JvmField val R_PATH: Pattern = Pattern.compile("(?<![\\w:/.~-])(?:~|\\.{1,2})?(?:/[\\w.@+-]+)+/?")

    /** Inline code between backticks. */
    @JvmField val R_CODE: Pattern = Pattern.compile("`([^`]+)`")

    /** Bold between double asterisks. */
    @JvmField val R_BOLD: Pattern = Pattern.compile("\\*\\*([^*]+)\\*\\*")

    /** The plan-mode indicator. */
    @JvmField val R_PLAN: Pattern = Pattern.compile("(?:\u23F8\\s*)?\\bplan mode(?: on)?\\b")

    /** The agent's status and bullet symbols. */
    @JvmField val R_SYM: Pattern = Pattern.compile("[\u23FA\u23BF\u273B\u2736\u2722\u2733\u25CF\u2022\u203A\u25B8]")

    /**
     * The runs of [runs] (Spans that together spell the text) that cover text[from, to), cut at
     * both ends.
     */
    fun sliceRuns(from: Int, to: Int, runs: List<*>): List<Span> {
        val out = ArrayList<Span>()
        var at = 0
        for (r in runs) {
            val span = r as Span
            val start = maxOf(from, at)
            val end = minOf(to, at + span.text.length)
            if (start < end) out.add(Span(span.text.substring(start - at, end - at), span.style))
            at += span.text.length
        }
        return out
    }

    /** JavaScript's `\s`: the ASCII spaces, NBSP, the Unicode space separators and the BOM. */
    fun isJsSpace(c: Char): Boolean =
        c == ' ' || c in '\t'..'\r' || c == '\u00A0' || c == '\u1680' || c in '\u2000'..'\u200A' ||
            c == '\u2028' || c == '\u2029' || c == '\u202F' || c == '\u205F' || c == '\u3000' || c == '\uFEFF'
}
