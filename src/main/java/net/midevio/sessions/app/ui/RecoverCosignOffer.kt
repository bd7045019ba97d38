package net.midevio.sessions.app.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.midevio.sessions.core.SessionsApi

/**
 * Only when [present] holds true, reads on the IO dispatcher whether to offer cosigning and
 * stores the answer in [cosignOffered].
 */
internal suspend fun loadCosignOffer(
    present: MutableState<Boolean?>,
    cosignApi: SessionsApi,
    cosignOffered: MutableState<Boolean?>,
) {
    // An absent or false presence leaves cosignOffered as it was and makes no call.
    if (present.value != true) return
    cosignOffered.value =
        withContext(Dispatchers.IO) {
            // If the check throws, cosigning is still offered rather than hidden.
            runCatching { cosignApi.present() }.getOrDefault(true)
        }
}

/** Whether a restore image waits for the owner's co-signature. */
internal suspend fun SessionsApi.present(): Boolean = cosignPendingCheck(this)
