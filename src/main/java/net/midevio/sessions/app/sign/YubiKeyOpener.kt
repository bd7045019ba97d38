package net.midevio.sessions.app.sign

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.midevio.sessions.app.AndroidYubiKey

/**
 * Opens a file with the YubiKey, reporting progress through onStep.
 */
class YubiKeyOpener(private val delegate: AndroidYubiKey) {

    class Opened(val serial: Long, val plaintext: ByteArray)

    /**
     * The caller's pin array is zeroed whether open returns or throws, so it cannot be reused
     * afterwards.
     */
    suspend fun open(file: ByteArray, pin: CharArray, onStep: (YubiKeySigner.Step) -> Unit): Opened {
        val stanzas = AgeFile.stanzas(file)
        try {
            // Card calls run on the IO dispatcher because they block.
            return withContext(Dispatchers.IO) {
                delegate.open { card -> card.unseal(pin, onStep, stanzas, file) }
            }
        } finally {
            // The PIN is not kept once the card is done.
            pin.fill('\u0000')
        }
    }
}
