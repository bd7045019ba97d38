package net.midevio.sessions.app.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.midevio.sessions.app.AppHost
import net.midevio.sessions.app.voice.PrincipalVoice
import net.midevio.sessions.core.Ansi
import net.midevio.sessions.core.PrincipalApi

// Starts a new chat unless one is already starting or a launch phase is active; on success the
// new chat becomes both the launched and the open one, on failure the shell's fail path reports it.
fun newChatLauncher(launchPhase: PrincipalVoice.Phase?, scope: CoroutineScope, starting: MutableState<Boolean>, problem: MutableState<String?>, api: PrincipalApi, launched: MutableState<String?>, open: MutableState<String?>, viewing: Boolean, app: AppHost): () -> Unit = {
    if (!starting.value && launchPhase == null) {
        // Set before launching so a second tap arriving before the coroutine runs is refused.
        starting.value = true
        problem.value = null
        scope.launch {
            runCatching {
                // The launch call runs on the IO dispatcher, off the caller's thread.
                withContext(Dispatchers.IO) { Ansi.launchChat(api) }
            }.onSuccess { name ->
                launched.value = name
                open.value = name
            }.onFailure { chatShellFail(scope, problem, viewing, api, app, "new chat", it) }
            // Reset after success and failure alike, reopening the guard.
            starting.value = false
        }
    }
}
