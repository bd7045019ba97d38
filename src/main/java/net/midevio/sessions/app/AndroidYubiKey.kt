package net.midevio.sessions.app

import android.content.Context
import com.yubico.yubikit.android.YubiKitManager
import com.yubico.yubikit.android.transport.usb.UsbConfiguration
import com.yubico.yubikit.core.YubiKeyDevice
import com.yubico.yubikit.core.smartcard.SmartCardConnection
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

/**
 * The YubiKey as this device sees it, through YubiKit: [watch] listens for a key on USB, and
 * [open] waits for one and runs a block on its smart-card (PIV) connection.
 */
class AndroidYubiKey(private val ctx: Context) {
    private val manager by lazy { YubiKitManager(ctx) }

    /** The key plugged in now, or null; set by the USB discovery. */
    internal val found = MutableStateFlow<YubiKeyDevice?>(null)

    /** Whether a key is plugged in. */
    val present: StateFlow<Boolean> =
        found.map { it != null }.stateIn(CoroutineScope(Dispatchers.Unconfined), SharingStarted.Eagerly, false)

    /** Starts (true) or stops (false) listening for a YubiKey on USB. */
    fun watch(on: Boolean) {
        if (!on) {
            runCatching { manager.stopUsbDiscovery() }
            found.value = null
            return
        }
        manager.startUsbDiscovery(UsbConfiguration().handlePermissions(true)) { device ->
            found.value = device
            // A key pulled out closes its device; the next open waits for another.
            device.setOnClosed { if (found.value === device) found.value = null }
        }
    }

    /**
     * Waits for a key, opens its smart-card connection and runs [block] on it; the connection is
     * closed when the block returns or throws. Blocking: call it off the main thread.
     */
    suspend fun <T> open(block: (SmartCardConnection) -> T): T {
        val device = found.filterNotNull().first()
        return device.openConnection(SmartCardConnection::class.java).use { block(it) }
    }
}
