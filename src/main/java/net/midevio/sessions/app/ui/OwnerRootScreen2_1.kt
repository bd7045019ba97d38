package net.midevio.sessions.app.ui

import kotlinx.coroutines.delay
import net.midevio.sessions.app.SessionsViewModel

// Refreshes the gates forever: every minute when refresh returns true, else every 5 seconds.
internal suspend fun pollGates(vm: SessionsViewModel): Unit {
  var flag: Boolean
  flag = GatesStore.load(vm.api)
  while (true) {
    // After a true result it waits 60000 ms, otherwise 5000 ms. Only cancellation or an exception
    // from refresh ends the loop.
    delay(timeMillis = if (flag) 60000L else 5000L)
    flag = GatesStore.load(vm.api)
  }
}
