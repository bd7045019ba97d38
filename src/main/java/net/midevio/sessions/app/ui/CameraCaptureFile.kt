package net.midevio.sessions.app.ui

import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import net.midevio.sessions.app.PickedFile

/** Read back the freshly-captured photo (kept in the app cache dir) for attaching. */
private class CameraCaptureFile(private val file: File) : PickedFile {
    override fun mime(): String = "image/jpeg"
    override fun name(): String = file.name
    /**
     * Each call opens a new stream that the caller must close. It throws FileNotFoundException if
     * the file is gone.
     */
    override fun open(): InputStream = FileInputStream(file)
}
