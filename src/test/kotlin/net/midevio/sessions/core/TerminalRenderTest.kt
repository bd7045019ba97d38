/*
 * Checks how raw terminal output becomes styled lines with the Dark palette.
 * TerminalRenderer.render turns text into TermLine values, such as Text spans, Heading, CodeFence,
 * Table and Rule. Ansi.sgrStyle applies one SGR parameter string to an AnsiStyle, and Highlighter
 * splits plain text into pattern-styled spans. palette16 gives the lower-level Ansi calls the
 * palette's 16 entries as ints.
 */
package net.midevio.sessions.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** ANSI colours and the highlighter, as the terminal pane renders a screen. */
class TerminalRenderTest {
    private val pal = TerminalPalette.Dark
    private val renderer = TerminalRenderer(pal)
    private val palette16 = IntArray(16) { pal.ansi[it].toInt() }

    /**
     * Fails with a cast error if the line is not plain text.
     */
    private fun text(line: TermLine) = (line as TermLine.Text).spans

    @Test
    fun ansiColoursAndBoldBecomeSpans() {
        // Traced: "1;31" gives bold with ansi[1], and "0" resets, so " tests" gets the default
        // SpanStyleSpec. "38;5;196" is index 196 of the 256-colour cube (16+36·5), full red
        // 0xFFFF0000, and "48;2;1;2;3" is a true-colour background, 0xFF010203.
        val lines = renderer.render("\u001B[1;31mFAIL\u001B[0m tests\n\u001B[38;5;196mred\u001B[39m \u001B[48;2;1;2;3mbg\u001B[0m\n")
        // The trailing newline adds no empty third line.
        assertEquals(2, lines.size)
        val (fail, rest) = text(lines[0])
        assertEquals("FAIL", fail.text)
        assertTrue(fail.style.bold)
        assertEquals(pal.ansi[1], fail.style.color)
        assertEquals(" tests", rest.text)
        assertEquals(SpanStyleSpec(), rest.style)
        val second = text(lines[1])
        assertEquals(0xFFFF0000L, second[0].style.color)
        assertEquals(0xFF010203L, second.last().style.background)
        // Other escapes (cursor moves, titles) leave no trace in the text.
        assertEquals(listOf("ab"), renderer.visibleText("\u001B]0;title\u0007a\u001B[2Kb\u001B[m\n\n"))
    }

    @Test
    fun sgrStateRulesHold() {
        // The style carries across lines until a reset; inverse swaps the colours.
        val lines = renderer.render("\u001B[32mgreen\nstill\u001B[0m\n\u001B[7minv\u001B[27m")
        // "still" keeps the green set on the line before, since no reset came between.
        assertEquals(pal.ansi[2], text(lines[1])[0].style.color)
        val inv = text(lines[2])[0].style
        // Inverse swaps the default colours: the foreground becomes the palette background and the
        // background becomes the text colour.
        assertEquals(pal.background, inv.color)
        assertEquals(pal.text, inv.background)
        // Bright colours are 8 to 15; 39 and 22 undo one attribute each.
        val s = Ansi.sgrStyle(AnsiStyle(bold = true, fg = 1), "92;22", palette16)
        assertEquals(Ansi.colour256(palette16, 10), s.fg)
        assertTrue(!s.bold)
        // 39 returns the foreground to null, the default.
        assertNull(Ansi.sgrStyle(s, "39", palette16).fg)
        // A whole-row background fill becomes the row's background.
        val row = renderer.render("\u001B[44m+ added      \u001B[0m")[0] as TermLine.Text
        // The background span covers the whole row, so it is reported as rowBackground.
        assertEquals(pal.ansi[4], row.rowBackground)
    }

    @Test
    fun theHighlighterMarksErrorsPathsCodeAndBold() {
        val spans = Highlighter(pal).highlight("Error: cannot read /etc/app.conf, run `make` **now**")
        val byText = spans.associateBy { it.text }
        assertEquals(pal.error, byText.getValue("Error:").style.color)
        assertTrue(byText.getValue("Error:").style.bold)
        assertEquals(pal.path, byText.getValue("/etc/app.conf").style.color)
        // Code and bold lose their markers.
        assertTrue(byText.getValue("make").style.code)
        assertTrue(byText.getValue("now").style.bold)
        // The joined text shows the backticks and asterisks removed, while every other character
        // stays.
        assertEquals("Error: cannot read /etc/app.conf, run make now", spans.joinToString("") { it.text })
        // A URL's slashes are not a path; a line without a pattern is one plain span.
        assertEquals(listOf(Span("see https://example.org/x")), Highlighter(pal).highlight("see https://example.org/x"))
        val menu = Highlighter(pal).highlight("\u276F 1. Yes (y/n)")
        // A line opening with the menu marker gets planSel on its first span.
        assertEquals(pal.planSel, menu[0].style.color)
    }

    @Test
    fun blocksBecomeFencesTablesRulesAndHeadings() {
        // Six lines come out, each block collapsing into one TermLine. The three fence lines
        // become lines[1], the three pipe-table lines lines[2] (with the dashed separator row
        // dropped), the box of five lines lines[4], and the horizontal bar line a Rule.
        val lines = renderer.render(
            "# Plan\n```kotlin\nval x = 1\n```\n| a | b |\n|---|---|\n| 1 | 2 |\n────────\n┌───┬───┐\n│ k │ v │\n├───┼───┤\n│ x │ y │\n└───┴───┘\ndone",
        )
        assertEquals(1, (lines[0] as TermLine.Heading).level)
        // The fence keeps its language and its body, without the backtick lines.
        assertEquals(TermLine.CodeFence("kotlin", listOf("val x = 1")), lines[1])
        val table = (lines[2] as TermLine.Table).table
        assertEquals(listOf("a", "b"), table.header)
        assertEquals(listOf(listOf("1", "2")), table.rows)
        assertEquals(TermLine.Rule, lines[3])
        val box = (lines[4] as TermLine.Table).table
        assertEquals(listOf("k", "v"), box.header)
        assertEquals(listOf(listOf("x", "y")), box.rows)
        assertEquals("done", text(lines[5]).joinToString("") { it.text })
    }
}
