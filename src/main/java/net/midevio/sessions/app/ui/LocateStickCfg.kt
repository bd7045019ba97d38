package net.midevio.sessions.app.ui

import net.midevio.sessions.app.recover.RestoreImage
import net.midevio.sessions.core.StickKey
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private fun locateStickCfg(cached: RestoreImage.Cached) = StickKey.locateCfg(cached.file)

/** Find the image's spare config block (offset and room), or null when it has none. Runs off the
 *  main thread, as it reads the image. */
internal suspend fun locateStickCfg(image: File): Pair<Long, Long>? =
    withContext(Dispatchers.IO) { StickKey.locateCfg(image) }
