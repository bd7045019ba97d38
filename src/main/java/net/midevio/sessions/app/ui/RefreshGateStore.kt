package net.midevio.sessions.app.ui

import net.midevio.sessions.app.SessionsViewModel
import net.midevio.sessions.core.gates

// Refresh the process-wide gates store from the VM's API.
internal suspend fun refreshGateStore(vm: SessionsViewModel) = GatesStore.refresh(vm.api::gates)
