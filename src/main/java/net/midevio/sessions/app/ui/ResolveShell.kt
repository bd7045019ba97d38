package net.midevio.sessions.app.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.midevio.sessions.core.PrincipalApi

/** Chooses the shell: "chat" for chat/developer profiles that need no signature, else "home". */
suspend fun resolveShell(api: PrincipalApi, shell: androidx.compose.runtime.MutableState<String>) {
  // Any failure reading the profile falls back to "home".
  shell.value = try {
    val me = withContext(Dispatchers.IO) { fetchMe(api) }
    // The agreement is fetched only for chat or developer profiles.
    val chatProfile = s(me, "profile") in setOf("chat", "developer")
    // A failed agreement lookup counts as no signature needed.
    val needsCovenant = chatProfile &&
      runCatching { withContext(Dispatchers.IO) { fetchAgreement(api) } }.getOrNull()
        ?.let { s(it, "needs_signature") } == "true"
    if (chatProfile && !needsCovenant) "chat" else "home"
  } catch (_: Throwable) {
    "home"
  }
}
