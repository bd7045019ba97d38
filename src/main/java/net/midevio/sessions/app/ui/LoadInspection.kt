package net.midevio.sessions.app.ui

import androidx.compose.runtime.MutableState
import net.midevio.sessions.core.RescueRelay

/** Asks the relay to inspect the rescue system's disks. */
internal suspend fun loadInspection(
    relay: RescueRelay,
    portN: Int,
    host: MutableState<String>,
    user: MutableState<String>,
    password: MutableState<String>,
) = relay.netRestoreInspect(
    host.value.trim(),
    portN,
    user.value.trim(),
    password.value,
)
