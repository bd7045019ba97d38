/*
 * Plain class with hand-written equality so the sealed byte array compares by content.
 */
package net.midevio.sessions.core

/** Pending disk-unlock request for a host's device, carrying its sealed payload. */
class DiskUnlockRequest(
    val hostname: String,
    val device: String,
    val sealed: ByteArray?,
) {
    /**
     * Two null sealed arrays match, while a null and a non-null never do.
     */
    override fun equals(other: Any?): Boolean =
        other is DiskUnlockRequest &&
            other.hostname == hostname &&
            other.device == device &&
            (other.sealed?.contentEquals(sealed) ?: (sealed == null))

    /**
     * contentHashCode makes arrays with equal content hash alike, matching equals.
     */
    override fun hashCode(): Int =
        ((hostname.hashCode() * 31 + device.hashCode()) * 31) + (sealed?.contentHashCode() ?: 0)

    override fun toString(): String =
        "DiskUnlockRequest(hostname=$hostname, device=$device, sealed=${sealed.contentToString()})"
}
