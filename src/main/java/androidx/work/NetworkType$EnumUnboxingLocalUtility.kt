/*
 * Collects unrelated static helpers: protobuf size sums, string joining, single-entry and
 * read-only map builders, exception guards, Tink FIPS compatibility checks, and integer-to-name
 * lookups for work states and network types. The helpers share no state and need no call order.
 * Most read only their arguments; the FIPS checks also query TinkFipsUtil, and some overloads
 * append to a builder the caller passes in. The resource overloads choose close, shutdown, recycle
 * or release by runtime type, and for executors they block until the executor has terminated.
 */
package androidx.work

import android.content.res.TypedArray
import android.media.MediaDrm
import android.media.MediaMetadataRetriever
import com.google.android.gms.internal.mlkit_code_scanner.zzac
import com.google.crypto.tink.config.internal.TinkFipsUtil
import com.google.crypto.tink.shaded.protobuf.CodedOutputStream.ArrayEncoder
import com.google.firebase.encoders.proto.AtProtobuf.ProtobufImpl
import java.util.Collections
import java.util.concurrent.ExecutorService
import java.util.concurrent.ForkJoinPool
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.JsonPrimitive
import net.midevio.sessions.app.UsbStickWriter.Bot

abstract class `NetworkType$EnumUnboxingLocalUtility` {
    companion object {
        @JvmStatic
        fun m(fieldNumber: Int, sizeA: Int, sizeB: Int): Int {
            // Adds the encoded size of the field tag to two sizes already computed; for field 1
            // the tag takes one byte, so m(1, 4, 2) returns 7.
            return ArrayEncoder.computeTagSize(fieldNumber) + sizeA + sizeB
        }

        @JvmStatic
        fun m(value: Int, sizeA: Int, sizeB: Int, sizeC: Int): Int {
            // Adds the varint length of value to three sizes; 300 needs two varint bytes, so
            // m(300, 1, 1, 1) returns 5.
            return ArrayEncoder.computeUInt32SizeNoTag(value) + sizeA + sizeB + sizeC
        }

        @JvmStatic
        fun m(map: HashMap<Any?, Any?>, value: Int): zzac {
            Collections.unmodifiableMap(HashMap(map))
            return zzac(value)
        }

        @JvmStatic
        fun m(value: String?, name: String, map: LinkedHashMap<String, Any?>, key: String): Any? {
            // A null value becomes JSON null, and any other string becomes a JSON string
            // primitive; put replaces any entry already under key and returns the previous value
            // or null.
            val primitive = JsonPrimitive(value)
            return map.put(key, primitive)
        }

        @JvmStatic
        fun m(c: Class<*>, builder: StringBuilder): String {
            // Appends to the caller's builder, which keeps the text afterwards; anonymous and
            // local classes have no canonical name, so the text null is added for them.
            builder.append(c.canonicalName)
            return builder.toString()
        }

        @JvmStatic
        fun m(text: String, number: Long): String {
            // The number comes first: m("ms", 250) returns "250ms".
            return number.toString() + text
        }

        @JvmStatic
        fun m(first: String, second: String, third: String, fourth: String, fifth: String): String {
            // The five strings are joined in argument order through one builder.
            return StringBuilder(first).append(second).append(third).append(fourth).append(fifth).toString()
        }

        @JvmStatic
        fun m_2(first: String, second: String, third: String, fourth: String, fifth: String): StringBuilder {
            // Joins exactly as the five-string m does, but returns the builder unfinished so
            // callers can keep appending.
            return StringBuilder(first).append(second).append(third).append(fourth).append(fifth)
        }

        @JvmStatic
        fun m(c: Class<*>, holder: zzac): HashMap<Class<*>, zzac> {
            // Each call makes a fresh mutable map holding exactly one entry.
            val map = HashMap<Class<*>, zzac>()
            map[c] = holder
            return map
        }

        @JvmStatic
        fun m(c: Class<*>, impl: ProtobufImpl): HashMap<Class<*>, ProtobufImpl> {
            val map = HashMap<Class<*>, ProtobufImpl>()
            map[c] = impl
            return map
        }

        @JvmStatic
        fun m(map: HashMap<Any?, Any?>): Map<Any?, Any?> {
            // The copy detaches the result from later changes to map, and the wrapper makes any
            // put or remove on the result throw UnsupportedOperationException.
            return Collections.unmodifiableMap(HashMap(map))
        }

        // Closes, shuts down, recycles or releases the given resource depending on its type.
        @JvmStatic
        fun m(o: Any?) {
            // Checks run in this order, so anything AutoCloseable is closed here even if it also
            // matches a later type.
            if (o is AutoCloseable) {
                o.close()
                return
            }
            if (o is ExecutorService) {
                val service: ExecutorService = o
                // The common pool ignores shutdown and never terminates, so waiting on it would
                // loop forever.
                if (service !== ForkJoinPool.commonPool()) {
                    var terminated = service.isTerminated
                    if (!terminated) {
                        service.shutdown()
                        var i = 0
                        // Each wait lasts up to one day and repeats until termination, so the
                        // calling thread blocks for as long as tasks keep running.
                        while (!terminated) {
                            try {
                                terminated = service.awaitTermination(1L, TimeUnit.DAYS)
                            } catch (e: InterruptedException) {
                                // Only the first interrupt escalates to shutdownNow; i records it,
                                // and later interrupts just keep the loop waiting.
                                if (i == 0) {
                                    service.shutdownNow()
                                    i = 1
                                }
                            }
                        }
                        if (i != 0) {
                            // Catching the interrupt cleared the thread's interrupt status;
                            // setting it again lets callers still see the interruption.
                            Thread.currentThread().interrupt()
                        }
                    }
                }
                return
            }
            if (o is TypedArray) {
                o.recycle()
                return
            }
            if (o is MediaMetadataRetriever) {
                o.release()
                return
            }
            if (o !is MediaDrm) {
                // Any other type, null included, is rejected.
                throw IllegalArgumentException()
            }
            o.release()
        }

        @JvmStatic
        fun m(builder: StringBuilder, s: String, l: Long, s1: String) {
            // Appends in order, so ("id=", 7, ";") adds "id=7;".
            builder.append(s)
            builder.append(l)
            builder.append(s1)
        }

        @JvmStatic
        fun m(builder: StringBuilder, s: String, s1: String, s2: String, s3: String) {
            // Appends the four strings in order to the caller's builder and returns nothing.
            builder.append(s)
            builder.append(s1)
            builder.append(s2)
            builder.append(s3)
        }

        @JvmStatic
        fun m_3(map: HashMap<Any?, Any?>) {
            Collections.unmodifiableMap(HashMap(map))
        }

        // Closes the bot, or shuts it down and waits for termination when it is an executor.
        @JvmStatic
        fun m(bot: Bot) {
            if (bot is AutoCloseable) {
                bot.close()
                return
            }
            // A bot that is neither closeable nor an executor is rejected.
            if ((bot as Any) !is ExecutorService) {
                throw IllegalArgumentException()
            }
            val service: ExecutorService = (bot as Any) as ExecutorService
            // Runs the same wait as m(Any?): the common pool is skipped, the first interrupt
            // forces shutdownNow, and the interrupt flag is restored afterwards.
            if (service !== ForkJoinPool.commonPool()) {
                var terminated = service.isTerminated
                if (!terminated) {
                    service.shutdown()
                    var i = 0
                    while (!terminated) {
                        try {
                            terminated = service.awaitTermination(1L, TimeUnit.DAYS)
                        } catch (e: InterruptedException) {
                            if (i == 0) {
                                service.shutdownNow()
                                i = 1
                            }
                        }
                    }
                    if (i != 0) {
                        Thread.currentThread().interrupt()
                    }
                }
            }
        }

        @JvmStatic
        fun m(i: Int) {
            // Zero throws a NullPointerException with no message; any nonzero i returns normally.
            if (i == 0) {
                throw NullPointerException()
            }
        }

        @JvmStatic
        fun m(s: String?, i: Int) {
            if (i == 0) {
                // Works like m(Int), but s becomes the exception message.
                throw NullPointerException(s)
            }
        }

        @JvmStatic
        fun _isCompatible(value: Int): Boolean {
            // The result depends only on whether Tink is restricted to FIPS, and is true when it
            // is not.
            return !TinkFipsUtil.useOnlyFips()
        }

        // In FIPS-only mode, requires Conscrypt built on a FIPS BoringSSL.
        @JvmStatic
        fun `_isCompatible$1`(value: Int): Boolean {
            if (TinkFipsUtil.useOnlyFips()) {
                // The method is looked up by name and invoked with a null receiver. Any exception,
                // such as a missing class or a non-Boolean result, is logged and counts as not
                // FIPS.
                val b: Boolean = try {
                    Class.forName("org.conscrypt.Conscrypt")
                        .getMethod("isBoringSslFIPSBuild")
                        .invoke(null) as Boolean
                } catch (e: Exception) {
                    TinkFipsUtil.logger.info("Conscrypt is not available or does not support checking for FIPS build.")
                    false
                }
                if (!b) {
                    return false
                }
            }
            // Outside FIPS-only mode no check runs, and the answer is true.
            return true
        }

        // True for SUCCEEDED, FAILED and CANCELLED.
        @JvmStatic
        fun _isFinished(state: Int): Boolean {
            return state == 3 || state == 4 || state == 6
        }

        @JvmStatic
        fun `stringValueOf$1`(networkType: Int): String {
            // Codes start at 1; 0 and any other unknown code return the text "null".
            return when (networkType) {
                1 -> "NOT_REQUIRED"
                2 -> "CONNECTED"
                3 -> "UNMETERED"
                4 -> "NOT_ROAMING"
                5 -> "METERED"
                6 -> "TEMPORARILY_UNMETERED"
                else -> "null"
            }
        }

        @JvmStatic
        fun `stringValueOf$2`(state: Int): String {
            // Uses the same numbering as _isFinished, where 3, 4 and 6 are the finished states.
            return when (state) {
                1 -> "ENQUEUED"
                2 -> "RUNNING"
                3 -> "SUCCEEDED"
                4 -> "FAILED"
                5 -> "BLOCKED"
                6 -> "CANCELLED"
                else -> "null"
            }
        }
    }
}
