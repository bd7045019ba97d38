/*
 * The server replacement's seed (test data): the owner's key, allowed to sign in, and a few
 * sessions of different kinds and states.
 */
package net.midevio.stubs

import java.math.BigInteger
import net.midevio.kit.core.DeviceKey
import net.midevio.kit.core.Secp256k1

object Seed {
    /** The owner's device key for runs against the stub (test data only). */
    internal val OWNER: DeviceKey = DeviceKey(Secp256k1.bytes32(BigInteger("5eed0c0de", 16)))

    fun load(state: StubState) {
        state.allow(OWNER.pubkey)
        val now = System.currentTimeMillis()
        state.sessions.addAll(
            listOf(
                StubSession("claude1", label = "Sessions list refactor", activity = "working", lastSent = now - 60_000, model = "opus", generation = 3),
                StubSession("claude2", label = "Release notes", activity = "blocked", lastSent = now - 600_000, model = "sonnet", created = "1700000000"),
                StubSession("opencode1", activity = "idle", lastSent = now - 3_600_000, harness = "OC", created = "1700000100"),
                StubSession("seq1", activity = "idle", harness = "SH", created = "1700000200"),
                StubSession("heal-disk-check", activity = "working", lastSent = now - 30_000, created = "1700000300"),
                StubSession("pasn-inbox", activity = "idle", isHerdr = true),
            )
        )
        state.focus = "claude1"
    }
}
