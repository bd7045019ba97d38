package net.midevio.sessions.app.ui

/** Turns a single inserted newline into a send: [filter] calls [onSend]
 *  and returns null instead of the new text. Positions are found by
 *  diffing the old and new text. [allowNewline] lets the next such
 *  newline through once; any other edit disarms it. */
internal class SendOnEnter(
    val onSend: () -> Unit,
) {
    var allowNewline = false

    fun filter(old: String, new: String): String? {
        if (new.length == old.length + 1) {
            var k = 0
            // k stops at the first mismatch, at most old.length, so new[k] stays in range.
            while (k < old.length && old[k] == new[k]) k++
            if (new[k] == '\n' && new.regionMatches(k + 1, old, k, old.length - k)) {
                return if (allowNewline) {
                    allowNewline = false
                    new
                } else {
                    onSend()
                    null
                }
            }
        }
        // Any edit that is not one inserted newline disarms.
        allowNewline = false
        return new
    }
}
