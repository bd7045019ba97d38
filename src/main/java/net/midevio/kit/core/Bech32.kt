/*
 * Decodes and encodes Bech32 strings. Characters map to 5-bit values through CHARSET, and polymod
 * computes the checksum over hrpExpand(hrp) followed by the data. Bit regrouping converts between
 * 5-bit symbols and bytes. decode verifies the checksum before it reads the payload, and encode
 * appends a six-symbol checksum.
 */
package net.midevio.kit.core

/**
 * Bech32 (BIP-173): the subset NIP-19 needs.
 */
internal object Bech32 {
    private const val CHARSET = "qpzry9x8gf2tvdw0s3jn54khce6mua7l"
    private val GEN = intArrayOf(0x3b6a57b2, 0x26508e6d, 0x1ea119fa, 0x3d4233dd, 0x2a1462b3)

    /**
     * Each step shifts the state left by one 5-bit symbol and xors in the GEN entries chosen by
     * the five bits that fell off the top. A valid string yields 1.
     */
    fun polymod(v: IntArray): Int {
        var chk = 1
        for (x in v) {
            val top = chk ushr 25
            chk = ((chk and 0x1ffffff) shl 5) xor x
            for (i in 0 until 5) if (((top ushr i) and 1) == 1) chk = chk xor GEN[i]
        }
        return chk
    }

    fun hrpExpand(hrp: String): IntArray =
        (hrp.map { it.code ushr 5 } + listOf(0) + hrp.map { it.code and 31 }).toIntArray()

    /** Strict decode with full checksum verify → (hrp, payload). Throws on any malformation. */
    fun decode(input: String): Pair<String, ByteArray> {
        val s = input.lowercase()
        val sep = s.lastIndexOf('1')
        // The separator needs a non-empty hrp before it and at least six checksum symbols after
        // it.
        require(sep >= 1 && sep + 7 <= s.length) { "bad bech32 separator" }
        val hrp = s.substring(0, sep)
        val data = s.substring(sep + 1).map { c ->
            val i = CHARSET.indexOf(c)
            require(i >= 0) { "bad bech32 char" }
            i
        }.toIntArray()
        require(polymod(hrpExpand(hrp) + data) == 1) { "bad bech32 checksum" }
        val payload = data.copyOfRange(0, data.size - 6)
        // 5→8 bit regroup, strict padding (NIP-19 keys are 32-byte aligned; leftover bits must be 0)
        var acc = 0; var bits = 0
        val out = ArrayList<Byte>()
        for (value in payload) {
            acc = (acc shl 5) or value; bits += 5
            while (bits >= 8) { bits -= 8; out.add(((acc ushr bits) and 0xff).toByte()) }
        }
        // For example, 32 bytes arrive as 52 symbols (260 bits). Of those, 256 bits become bytes,
        // and the 4 leftover bits must all be zero.
        require(bits < 5 && ((acc shl (8 - bits)) and 0xff) == 0) { "bad bech32 padding" }
        return hrp to out.toByteArray()
    }

    /** Encodes [payload] under [hrp] with a Bech32 checksum. */
    @Suppress("unused")
    fun encode(hrp: String, payload: ByteArray): String {
        val ints = payload.map { it.toInt() and 255 }.toIntArray()
        // 8→5 regroup with zero padding
        var acc = 0; var bits = 0
        val five = ArrayList<Int>()
        for (v in ints) { acc = (acc shl 8) or v; bits += 8
            while (bits >= 5) { bits -= 5; five.add((acc ushr bits) and 31) } }
        if (bits > 0) five.add((acc shl (5 - bits)) and 31)
        val data = five.toIntArray()
        // The polymod is taken over six trailing zero symbols and xored with 1. That gives the
        // checksum that makes decode's polymod come out as 1.
        val pm = polymod(hrpExpand(hrp) + data + IntArray(6)) xor 1
        val check = IntArray(6) { (pm ushr (5 * (5 - it))) and 31 }
        return "$hrp" + "1" + (data + check).joinToString("") { CHARSET[it].toString() }
    }
}
