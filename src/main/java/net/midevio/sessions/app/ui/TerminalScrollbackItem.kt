/*
 * Adds the scrollback to a lazy list, where only whole blocks are lazy: each block's prose items
 * or lines are composed all at once in a plain Column.
 */
package net.midevio.sessions.app.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import net.midevio.sessions.core.TermBlock

// One entry per block: prose in a width-capped column, technical blocks line by line,
// followed by a gap for every entry except index 0.
internal fun LazyListScope.terminalScrollbackItems(
    items: List<TermBlock>,
    proseMax: Dp,
) {
    itemsIndexed(items) { index, block ->
        Column {
            when (block) {
                is TermBlock.Prose -> Column(Modifier.widthIn(max = proseMax)) {
                    // Only prose is capped at proseMax; technical lines take whatever width the
                    // list gives them.
                    for (item in block.items) {
                        ProseItemView(item)
                    }
                }
                is TermBlock.Technical -> Column {
                    for (line in block.lines) {
                        TermLineView(line)
                    }
                }
            }
            // The spacer comes after the block's content. With three blocks, entries 1 and 2 end
            // in a 14.dp gap, while block 0 sits directly against block 1.
            if (index != 0) {
                Spacer(Modifier.height(14.dp))
            }
        }
    }
}
