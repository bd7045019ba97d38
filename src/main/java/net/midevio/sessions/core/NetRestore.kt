package net.midevio.sessions.core

object NetRestore {
    /** One disk from a restore inspection. */
    data class Disk(
        val path: String,
        val bytes: Long,
        val model: String,
        val serial: String,
        val mounted: Boolean,
    ) {
        /**
         * Whether this disk is a selectable restore target: a non-empty serial of
         * at most 64 ASCII letters, digits or `-_.`, and not mounted.
         */
        val usable: Boolean get() {
            val s = serial
            return s.isNotEmpty() && s.length <= 64 &&
                s.all { (it.isLetterOrDigit() && it < '\u0080') || it in "-_." } && !mounted
        }
    }
}
