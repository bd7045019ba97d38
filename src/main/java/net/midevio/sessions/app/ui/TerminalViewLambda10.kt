/*
 * Lays out a scrolling message list inside a BoxWithConstraints body and derives a table width
 * from the width the box reports. HideOnScrollLambda2 builds the row builder from the messages and
 * that width, and the builder is remembered until either one changes. The list fills the box,
 * follows the supplied listState, and pads its bottom by inputLift.
 */
package net.midevio.sessions.app.ui

import androidx.compose.foundation.layout.BoxWithConstraintsScopeImpl
import androidx.compose.foundation.layout.FillElement
import androidx.compose.foundation.layout.PaddingValuesImpl
import androidx.compose.foundation.layout.SizeKt
import androidx.compose.foundation.lazy.LazyDslKt
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerImpl
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

class TerminalViewLambda10(
    val inputLift: Float,
    val listState: LazyListState,
    val messages: List<*>,
) : Function3<Any?, Any?, Any?, Any?> {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(scopeArg: Any?, composerArg: Any?, changedArg: Any?): Any {
        val scope = scopeArg as BoxWithConstraintsScopeImpl
        val composer = composerArg as ComposerImpl
        var changed = changedArg as Int
        // When the caller left the scope bits unset, this records whether scope changed (4) or
        // stayed the same (2), so the skip check below can use it.
        if ((changed and 6) == 0) {
            changed = changed or if (composer.changed(scope)) 4 else 2
        }
        // With the change bits masked by 0x13 equal to 18, the body is skipped and the existing
        // group is kept.
        if (composer.shouldExecute((changed and 0x13) != 18, changed and 1)) {
            // Available width minus the side margins, kept between 600dp and 1400dp
            val tableWidth = (scope.maxWidth - 32.dp).coerceIn(600.dp, 1400.dp).value
            val element: FillElement = SizeKt.FillWholeMaxSize
            val padding = 16.dp
            // With inputLift 56 the bottom padding becomes 72dp, which keeps the last message
            // clear of the raised input.
            val bottomPadding = Dp(inputLift + padding.value)
            val contentPadding = PaddingValuesImpl(padding, padding, padding, bottomPadding)
            val list = messages
            // A new list instance or a new width alone is enough to rebuild the remembered
            // builder.
            val invalid = composer.changedInstance(list) or composer.changed(tableWidth)
            var itemsContent = composer.rememberedValue()
            if (invalid || itemsContent === Composer.Empty) {
                itemsContent = HideOnScrollLambda2(list, tableWidth, 1)
                composer.updateRememberedValue(itemsContent)
            }
            val content = itemsContent as (LazyListScope) -> Unit
            LazyDslKt.LazyColumn(
                3078,
                496,
                null,
                null,
                null,
                contentPadding,
                listState,
                composer,
                null,
                element,
                content,
                true,
                false,
            )
        } else {
            composer.skipToGroupEnd()
        }
        return Unit
    }
}
