package net.midevio.sessions.app.ui

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.midevio.sessions.app.PickedFile
import net.midevio.sessions.core.PrincipalApi
import net.midevio.sessions.core.PrincipalAttachment
import net.midevio.sessions.core.PrincipalChat

/**
 * uploadAttachments uploads the picked files (at most 10 staged in total) and stages them for the next send.
 * `problem`/`uploading` are the screen's state cells (Composable-scoped, so passed in).
 */
private suspend fun uploadAttachments(
  files: List<PickedFile>,
  staged: androidx.compose.runtime.MutableState<List<PrincipalAttachment>>,
  api: PrincipalApi, chat: PrincipalChat, onProblem: (String, Throwable) -> Unit,
  problem: androidx.compose.runtime.MutableState<String?>,
  uploading: androidx.compose.runtime.MutableState<Boolean>,
) {
  // Room is clamped at zero because take() throws on a negative count; with 8 staged and 5 picked,
  // only the first 2 upload.
  val room = 10 - staged.value.size
  for (f in files.take(if (room < 0) 0 else room)) {
    try {
      val att = withContext(Dispatchers.IO) { uploadOneAttachment(api, chat, f) }
      // Each success is staged at once, so earlier files stay staged when a later one fails.
      staged.value = staged.value + att
    } catch (e: Throwable) {
      if (e is CancellationException) throw e
      // A failure skips only that file, and problem keeps the last error.
      problem.value = plainProblem(e).first
      onProblem("attach", e)
    }
  }
  uploading.value = false
}
