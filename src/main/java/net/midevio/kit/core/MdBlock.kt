package net.midevio.kit.core

/** A markdown block. ListItems holds a run of list items with a depth and an ordered flag per item. */
sealed interface MdBlock {
    data class Heading(val level: Int, val runs: List<MdRun>) : MdBlock
    data class Paragraph(val runs: List<MdRun>) : MdBlock
    data class Quote(val runs: List<MdRun>) : MdBlock
    /**
     * items, depths and orderedAt are indexed together, one entry per list item.
     */
    data class ListItems(
        val ordered: Boolean,
        val start: Int,
        val items: List<List<MdRun>>,
        val depths: List<Int>,
        val orderedAt: List<Boolean>,
    ) : MdBlock
    data class Code(val lang: String, val text: String) : MdBlock
    data class Image(val url: String) : MdBlock
    data class File(val url: String, val ext: String, val label: String?) : MdBlock
    /**
     * Each row holds one list of runs per cell, like header.
     */
    data class Table(val header: List<List<MdRun>>, val rows: List<List<List<MdRun>>>) : MdBlock
    data object Rule : MdBlock
}
