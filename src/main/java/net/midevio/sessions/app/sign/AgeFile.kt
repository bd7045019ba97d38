package net.midevio.sessions.app.sign

import net.midevio.kit.core.Age

/** The recipient stanzas in the header of an age file, read before anything is opened. */
object AgeFile {
    fun stanzas(file: ByteArray): List<Age.Stanza> = Age.header(file)
}
