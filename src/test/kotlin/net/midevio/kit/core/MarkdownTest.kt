/*
 * Checks the Markdown parser from end to end. parseBlocks turns one multi-line text into typed
 * MdBlock values, and inline and linked split a single line into styled MdRun pieces. The first
 * test feeds one sample of every block kind and checks the order of the kinds and the fields of
 * several blocks. The second test checks bracket links, bare URLs and emphasis inside a line.
 */
package net.midevio.kit.core

import net.midevio.sessions.core.ServerConfig

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class MarkdownTest {
    @Test
    fun everyBlockKindIsParsed() {
        val text = """
            # Title
            Some **bold** and `code`.

            - one
              - nested
            1. first
            > quoted
            ---
            ```kotlin
            val x = 1
            ```
            | a | b |
            |---|---|
            | 1 | 2 |
            https://img.example/cat.png
            [report](${ServerConfig.baseUrl}/share/report.pdf)
        """.trimIndent()
        // The indented "- nested" stays in the first ListItems with depth 1, while "1. first"
        // opens a separate ordered ListItems, so the sample yields exactly ten blocks.
        val blocks = Markdown.parseBlocks(text)
        assertEquals(
            listOf("Heading", "Paragraph", "ListItems", "ListItems", "Quote", "Rule", "Code", "Table", "Image", "File"),
            blocks.map { it::class.simpleName },
        )
        val heading = blocks[0] as MdBlock.Heading
        assertEquals(1, heading.level)
        assertEquals(listOf(MdRun("Title")), heading.runs)
        val para = (blocks[1] as MdBlock.Paragraph).runs
        assertTrue(MdRun("bold", bold = true) in para && MdRun("code", code = true) in para)
        assertEquals(listOf(0, 1), (blocks[2] as MdBlock.ListItems).depths)
        assertTrue((blocks[3] as MdBlock.ListItems).ordered)
        assertEquals(MdBlock.Code("kotlin", "val x = 1"), blocks[6])
        val table = blocks[7] as MdBlock.Table
        assertEquals(listOf(listOf(MdRun("a")), listOf(MdRun("b"))), table.header)
        // The |---|---| separator line is not counted as a row, so only "| 1 | 2 |" remains.
        assertEquals(1, table.rows.size)
        assertEquals(MdBlock.Image("https://img.example/cat.png"), blocks[8])
        // A link on its own line that points at a file becomes a File block holding the URL, the
        // extension "pdf" and the link text.
        assertEquals(MdBlock.File("${ServerConfig.baseUrl}/share/report.pdf", "pdf", "report"), blocks[9])
    }

    @Test
    fun inlineLinksAndBareUrls() {
        val runs = Markdown.inline("see [docs](https://a.example/x), www.b.example/y_z. and _it_")
        // runs[0] is the plain text "see ", so the bracket link is the second run.
        assertEquals(MdRun("docs", link = "https://a.example/x"), runs[1])
        // A bare www link gets https:// once, loses the trailing dot and keeps its underscore.
        assertTrue(MdRun("www.b.example/y_z", link = "https://www.b.example/y_z") in runs)
        assertEquals(MdRun("it", italic = true), runs.last())
        // A bare https URL also drops its trailing full stop, and "at " is the first run.
        val bare = Markdown.linked("at https://c.example/a.", bold = false, italic = false)
        assertEquals(MdRun("https://c.example/a", link = "https://c.example/a"), bare[1])
    }
}
