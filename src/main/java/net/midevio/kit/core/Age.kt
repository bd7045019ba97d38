package net.midevio.kit.core

/** The pieces of the age file format (age-encryption.org/v1) that the project reads. */
object Age {
    /** One recipient stanza of an age header: `-> tag args...` then its base64 body. */
    class Stanza(val tag: String, val args: List<String>, val body: ByteArray)

    class AgeException(message: String) : Exception(message)
}
