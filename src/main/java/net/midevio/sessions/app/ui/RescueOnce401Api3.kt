/*
 * Like relayOnce401Api1, but builds the RescueRelayApiLambda with 3 instead of 1 and returns
 * once401's result unchanged.
 */
package net.midevio.sessions.app.ui

import net.midevio.sessions.core.RescueRelay
import net.midevio.sessions.core.RescueRelayApiLambda

suspend fun relayOnce401Api3(relay: RescueRelay): Any? {
  return relay.once401(RescueRelayApiLambda(relay, null, 3))
}
