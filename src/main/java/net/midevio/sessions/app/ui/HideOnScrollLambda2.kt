/*
 * Adds scrollback text rows to a lazy list in reverse order, each padded horizontally.
 */
package net.midevio.sessions.app.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.Text
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp

/** Adds [lines] newest first, each row inset by [inset]. */
internal fun LazyListScope.scrollbackNewestFirst(lines: List<String>, inset: Dp) {
    // asReversed reads lines back to front through a view, so its last line becomes the first row;
    // an empty list adds no rows.
    itemsIndexed(lines.asReversed()) { _, line ->
        Text(line, modifier = Modifier.padding(horizontal = inset))
    }
}
