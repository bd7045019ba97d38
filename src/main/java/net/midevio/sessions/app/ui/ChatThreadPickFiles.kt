/*
 * Builds the file-picker callback, which starts an upload in the screen's scope for a non-empty
 * pick.
 */
package net.midevio.sessions.app.ui

import kotlinx.coroutines.launch
import net.midevio.sessions.core.PrincipalAttachment

internal fun ChatThreadScreen.pickFilesHandler(): (List<PrincipalAttachment>) -> Unit =
    { picked ->
        if (picked.isNotEmpty() && !uploading) {
            // Set before launching, so a pick made while this upload runs is ignored.
            uploading = true
            problem = null
            scope.launch { chatThreadUpload(api, chat, onProblem, picked, { problem = it }, { staged += it }, { uploading = it }) }
        }
    }
