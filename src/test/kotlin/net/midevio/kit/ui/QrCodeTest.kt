/*
 * Proves that qrMatrix yields a code a standard reader accepts: the test rasterises the matrix
 * into greyscale pixels and decodes them with ZXing's QRCodeReader.
 */
package net.midevio.kit.ui

import com.google.zxing.BinaryBitmap
import com.google.zxing.LuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import org.junit.Assert.assertEquals
import org.junit.Test

class QrCodeTest {
    /** The modules QrCode draws, with a quiet zone of [pad] modules, as a reader sees them. */
    private fun decode(text: String, pad: Int = 4, scale: Int = 4): String {
        val m = qrMatrix(text)
        // Each module becomes scale×scale pixels inside a quiet zone of pad modules; a 21-module
        // matrix with the defaults gives (21 + 8) × 4 = 116 pixels a side.
        val side = (m.width + 2 * pad) * scale
        val pixels = ByteArray(side * side) { i ->
            val x = i % side / scale - pad
            val y = i / side / scale - pad
            if (x in 0 until m.width && y in 0 until m.height && m[x, y]) 0 else 0xFF.toByte()
        }
        val source = object : LuminanceSource(side, side) {
            // The buffer ZXing offers is ignored, and a fresh copy of the row is returned each
            // time.
            override fun getRow(y: Int, row: ByteArray?): ByteArray = pixels.copyOfRange(y * side, (y + 1) * side)
            override fun getMatrix(): ByteArray = pixels
        }
        return QRCodeReader().decode(BinaryBitmap(HybridBinarizer(source))).text
    }

    @Test
    fun aQrCodeReadsBackAsItsText() {
        val npub = "npub10elfcs4fr0l0r8af98jlmgdh9c8tcxjvz9qkw038js35mp4dma8qzvjptg"
        assertEquals(npub, decode(npub))
        assertEquals("seq1 sessions · ✓", decode("seq1 sessions · ✓"))
    }
}
