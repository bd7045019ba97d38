package net.midevio.sessions.core

import java.util.regex.Pattern

/**
 * Regex highlighter for terminal lines.
 *
 * Each pass matches a pattern over the current text [v] and wraps every highlighted
 * group in a pair of `\uFDD0` markers. Every marker has one entry in [tags]: the
 * 1-based index of the pushed [Layer] when it opens a range, its negation when it
 * closes one. Later passes match the text including the markers of earlier passes.
 * At the end the markers are folded into styled [Span] runs.
 */
class Highlighter(val pal: TerminalPalette) {

    // ── layer styles, one per highlight rule ────────────────────────────────
    val planSelMark  = Layer(pal.planSel,  bold = true)
    val planSelText  = Layer(pal.planSelText, bold = true)
    val hint         = Layer(pal.planHint, italic = true)
    val yn           = Layer(pal.planYN)
    val error        = Layer(pal.error,   bold = true)
    val success      = Layer(pal.success, bold = true)
    val warn         = Layer(pal.warn,    bold = true)
    val path         = Layer(pal.path)
    val code         = Layer(pal.code,    pal.codeBg, code = true)
    val strong       = Layer(pal.bold,    bold = true, formatting = true)
    val planMode     = Layer(pal.violet, bold = true)
    val symbol       = Layer(pal.violet)

    // ── per-line scratch (reused across lines; one span list out) ──────────
    /** Layers pushed for the current line; a tag `n > 0` refers to `layers[n - 1]`. */
    val layers = ArrayList<Layer>()

    /** Current text, with `\uFDD0` markers around the highlighted ranges. */
    var v = ""

    /** One tag per marker in [v], in order: `> 0` opens `layers[tag - 1]`, `< 0` closes it. */
    var tags = IntArray(16)

    /** Builds the next text during an apply; [newTags] collects its tags and is swapped with [tags] afterwards. */
    val out = StringBuilder()
    var newTags = IntArray(16)
    /** Number of tags written to [newTags] during the current apply. */
    var newCount = 0
    /**
     * Number of valid entries at the front of tags; entries past it are stale.
     */
    var tagCount = 0


    fun highlight(text: String): List<Span> {
        if (text.isEmpty()) return emptyList()

        // The marker char is reserved, so any occurrence in the input is replaced.
        v = if (text.indexOf('\uFDD0') >= 0) text.replace('\uFDD0', '\uFFFD') else text; tagCount = 0
        layers.clear()

        // The rules run in this order; each apply() rewrites `v`, so later passes
        // see the markers of the earlier ones.

        if (v[0] == '\u276F') apply(TerminalRender.R_MENU, TerminalRender.G12, arrayOf(planSelMark, planSelText))

        // The character checks only skip a pass without running its matcher.
        if (v.indexOf('(') >= 0) {
            apply(TerminalRender.R_HINT, TerminalRender.G0, arrayOf(hint))
            apply(TerminalRender.R_YN, TerminalRender.G0, arrayOf(yn))
        }

        apply(TerminalRender.R_ERR1, TerminalRender.G0, arrayOf(error))
        apply(TerminalRender.R_ERR2, TerminalRender.G0, arrayOf(error))
        apply(TerminalRender.R_OK1,  TerminalRender.G0, arrayOf(success))
        apply(TerminalRender.R_OK2,  TerminalRender.G0, arrayOf(success))
        apply(TerminalRender.R_WARN, TerminalRender.G0, arrayOf(warn))
        apply(TerminalRender.R_NOTE, TerminalRender.G0, arrayOf(warn))

        if (v.indexOf('/') >= 0 || v.indexOf('~') >= 0) apply(TerminalRender.R_PATH, TerminalRender.G0, arrayOf(path))

        if (v.indexOf('`') >= 0) apply(TerminalRender.R_CODE, TerminalRender.G1, arrayOf(code))
        if (v.indexOf("**") >= 0) apply(TerminalRender.R_BOLD, TerminalRender.G1, arrayOf(strong))

        apply(TerminalRender.R_PLAN, TerminalRender.G0, arrayOf(planMode))
        apply(TerminalRender.R_SYM,  TerminalRender.G0, arrayOf(symbol))

        // Fold the markers into styled spans.
        return fold()
    }

    /**
     * Wraps the listed [groups] of every match of [re] in markers tagged with the
     * corresponding entry of [layers]. Text of a match outside its groups is dropped;
     * existing markers are always kept with their tags.
     */
    fun apply(re: Pattern, groups: IntArray, layers: Array<Layer>) {
        val m = re.matcher(v)
        // Without a match, v, tags and tagCount stay as they are.
        if (!m.find()) return
        out.setLength(0)
        newCount = 0
        var seen = 0

        // Copies `v[from until to)` into `out`; markers always, other chars only if [keep].
        fun copy(from: Int, to: Int, keep: Boolean) {
            for (i in from until to) {
                val c = v[i]
                // Markers of earlier passes are copied even from dropped text, and `seen` walks
                // their tags in the same order, so the two stay aligned.
                if (c == '\uFDD0') { out.append(c); pushTag(tags[seen++]) }
                else if (keep) out.append(c)
            }
        }

        var end = 0
        do {
            copy(end, m.start(), true)
            var cursor = m.start()
            for ((i, g) in groups.withIndex()) {
                val start = m.start(g); val stop = m.end(g)
                copy(cursor, start, false)
                val layer = layers[i]
                this.layers.add(layer)
                // Each match pushes a new layer, so idx is its 1-based position; for "ab" with
                // only "b" in the group, the text becomes "a", marker, "b", marker with tags [1,
                // -1].
                val idx = this.layers.size
                out.append('\uFDD0'); pushTag(idx)
                copy(start, stop, true)
                out.append('\uFDD0'); pushTag(-idx)
                cursor = stop
            }
            copy(cursor, m.end(), false)
            end = m.end()
        } while (m.find())
        copy(end, v.length, true)
        val nv = out.toString()
        v = nv
        // Swap the tag buffers: the tags just written belong to the new `v`.
        val t = tags; tags = newTags; newTags = t
        tagCount = newCount
    }

    /** Doubling push into [newTags] — no per-push `IntArray` allocation. */
    fun pushTag(tag: Int) {
        // Both buffers start at 16, so the size is never zero and doubling gives 32, 64 and so on.
        if (newCount == newTags.size) newTags = newTags.copyOf(newCount * 2)
        newTags[newCount++] = tag
    }

    /**
     * Folds [v] and its tags into runs of equal style. Closing a layer also closes
     * the non-formatting layers opened after it that are still open.
     */
    private fun fold(): List<Span> {
        val text = v
        // No markers means one span with the default style.
        if (tagCount == 0) return listOf(Span(text))
        val spans = ArrayList<Span>()
        val stack = ArrayList<Int>() // open layer ids in push order
        val pending = StringBuilder()
        // Text before the first marker is collected under this default style.
        var pending_: SpanStyleSpec = SpanStyleSpec()
        var at = 0
        var atOpen = false
        for (col in text.indices) {
            if (text[col] == '\uFDD0') {
                val t = tags[at++]
                if (t > 0) stack.add(t)
                else {
                    val id = -t
                    // A close for a layer already removed by an earlier close is not on the stack
                    // and is ignored.
                    var pos = stack.indexOf(id)
                    if (pos >= 0) {
                        stack.removeAt(pos)
                        // Later layers still open are closed too, unless they are formatting layers.
                        while (pos < stack.size) {
                            if (layers[stack[pos] - 1].formatting) { pos++ } else stack.removeAt(pos)
                        }
                    }
                }
                // Consecutive markers only set the flag; the style is resolved once, at the next
                // visible character.
                atOpen = true
                continue
            }
            if (atOpen) {                                    // markers just passed → resolve the style again
                // Compose the open layers in push order: the last color wins, the last
                // non-null background wins, and the attributes accumulate.
                var fg: Long? = null; var bg: Long? = null
                var b = false; var i = false; var cd = false
                for (id in stack) {
                    val styleSpec = layers[id - 1]
                    // The color is taken as is, so a later layer with a null color clears an
                    // earlier one.
                    fg = styleSpec.color
                    if (styleSpec.bg != null) bg = styleSpec.bg
                    if (styleSpec.bold) b = true
                    if (styleSpec.italic) i = true
                    if (styleSpec.code) cd = true
                }
                val s = SpanStyleSpec(fg, bg, b, i, cd)
                // A new run starts only when the style changes.
                if (s != pending_) {
                    // An empty pending run is never emitted, so markers at the start of the line
                    // produce no empty span.
                    if (pending.isNotEmpty()) { spans.add(Span(pending.toString(), pending_)); pending.setLength(0) }
                    pending_ = s
                }
                atOpen = false
            }
            pending.append(text[col])
        }
        // Trailing markers add no span of their own.
        if (pending.isNotEmpty()) spans.add(Span(pending.toString(), pending_))
        return spans
    }
}
