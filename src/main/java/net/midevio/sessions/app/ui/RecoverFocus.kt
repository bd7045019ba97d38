package net.midevio.sessions.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester

import net.midevio.sessions.app.recover.Recover

/**
 * Focuses the key field when the card is open on the manual guide and no
 * document is shown. A failed focus request is ignored.
 */
internal suspend fun focusKeyIfManual(
    present: MutableState<Boolean?>,
    doc: MutableState<Recover.Doc?>,
    page: MutableState<RecoverPage?>,
    keyFocus: FocusRequester,
) {
    if (present.value == true && doc.value == null && page.value == RecoverPage.Manual) {
        // requestFocus throws if the field is not attached yet. runCatching keeps that from
        // failing the caller.
        runCatching { keyFocus.requestFocus() }
    }
}
