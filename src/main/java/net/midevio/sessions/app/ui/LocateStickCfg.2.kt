package net.midevio.sessions.app.ui

import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.midevio.sessions.core.StickKey

/** Find the image's spare config block (offset and room), or null when it has none. Runs off the
 *  main thread, as it reads the image. */
internal suspend fun locateStickCfg(image: File): Pair<Long, Long>? =
    withContext(Dispatchers.IO) { StickKey.locateCfg(image) }
