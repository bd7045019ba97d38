/*
 * Captures the arguments of a QuestionBody call as fields so the same call can be replayed later
 * without recomputing them.
 */
package net.midevio.sessions.app.ui

import androidx.compose.runtime.Composable
import net.midevio.kit.core.Secp256k1
import net.midevio.sessions.core.QuestionItem

/** Calls [QuestionBody] again with the arguments it was last composed with. */
class QuestionBodyLambda(
    @JvmField val item: QuestionItem,
    @JvmField val questions: List<String>,
    @JvmField val text: String,
    @JvmField val flagA: Boolean,
    @JvmField val flagB: Boolean,
    @JvmField val onFirst: (Any?) -> Unit,
    @JvmField val onSecond: () -> Unit,
    @JvmField val onThird: (Any?) -> Unit,
    @JvmField val onFourth: () -> Unit,
    @JvmField val text1: String,
    @JvmField val text2: String,
    @JvmField val key: QuestionAttach,
    @JvmField val text3: String,
    @JvmField val text4: String,
) {
    @Composable
    operator fun invoke() {
        // Arguments are passed by position, so this order must match QuestionBody's parameters.
        // Several fields share a type (String, Boolean, callbacks), so a reordering still compiles
        // but silently swaps values.
        QuestionBody(
            item,
            questions,
            text,
            flagA,
            flagB,
            onFirst,
            onSecond,
            onThird,
            onFourth,
            text1,
            text2,
            key,
            text3,
        )
    }
}
