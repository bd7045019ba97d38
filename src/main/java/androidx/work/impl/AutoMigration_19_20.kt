/*
 * Creates JCA engines for Tink: a Cipher for id 10 and a MessageDigest for any other id. It also
 * turns a list of OkHttp protocols into ALPN names and then into a length-prefixed byte list.
 * concatLengthPrefixed builds on alpnProtocolNames, so both follow the same filtering rule.
 * isAndroid checks the name of the running VM.
 */
package androidx.work.impl

import com.google.crypto.tink.subtle.EngineWrapper
import java.security.MessageDigest
import java.security.Provider
import javax.crypto.Cipher
import okhttp3.Protocol
import okio.Buffer

// The id selects which engine this wrapper creates.
class AutoMigration_19_20(@JvmField val `$r8$classId`: Int) : EngineWrapper {
    override fun getInstance(algorithm: String, provider: Provider?): Any {
        when (`$r8$classId`) {
            10 -> if (provider == null) {
                return Cipher.getInstance(algorithm)
            } else {
                return Cipher.getInstance(algorithm, provider)
            }
            else -> if (provider == null) {
                return MessageDigest.getInstance(algorithm)
            } else {
                return MessageDigest.getInstance(algorithm, provider)
            }
        }
    }

    companion object {
        @JvmField
        var zza: AutoMigration_19_20? = null

        @JvmStatic
        fun alpnProtocolNames(protocols: List<Protocol>): ArrayList<String> {
            val list = ArrayList<Protocol>()
            val iterator = protocols.iterator()
            while (iterator.hasNext()) {
                val o = iterator.next()
                // HTTP/1.0 is dropped and the rest keep their order, so [HTTP_1_0, HTTP_2,
                // HTTP_1_1] gives ["h2", "http/1.1"].
                if (o != Protocol.HTTP_1_0) {
                    list.add(o)
                }
            }
            val list1 = ArrayList<String>(list.size)
            val size = list.size
            var i = 0
            while (i < size) {
                val o = list[i]
                i++
                list1.add(o.protocol)
            }
            return list1
        }

        @JvmStatic
        fun concatLengthPrefixed(protocols: List<Protocol>): ByteArray {
            val buffer = Buffer()
            val list = alpnProtocolNames(protocols)
            val size = list.size
            var i = 0
            while (i < size) {
                val s = list[i]
                i++
                buffer.writeByte_2(s.length)
                buffer.writeUtf8_2(s)
            }
            // Reads out everything written, which leaves the buffer empty.
            return buffer.readByteArray(buffer.size)
        }

        @JvmStatic
        fun isAndroid(): Boolean {
            // Android runtimes report this VM name; a missing property gives false.
            return "Dalvik" == System.getProperty("java.vm.name")
        }
    }
}
