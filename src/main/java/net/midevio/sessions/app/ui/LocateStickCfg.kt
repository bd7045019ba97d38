package net.midevio.sessions.app.ui

import net.midevio.sessions.app.recover.RestoreImage
import net.midevio.sessions.core.StickKey

private fun locateStickCfg(cached: RestoreImage.Cached) = StickKey.locateCfg(cached.file)
