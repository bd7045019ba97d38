package net.midevio.sessions.app.ui

import net.midevio.sessions.app.PickedFile
import net.midevio.sessions.core.Ansi
import net.midevio.sessions.core.PrincipalApi
import net.midevio.sessions.core.PrincipalAttachment
import net.midevio.sessions.core.PrincipalChat

/** uploadOneAttachment uploads one picked file to the principal as a chat attachment. */
internal suspend fun uploadOneAttachment(
  api: PrincipalApi, chat: PrincipalChat, file: PickedFile
): PrincipalAttachment = Ansi.uploadAttachment(api, chat.name, file.name(), file.mime(),
  file.open().use { it.readBytes() })
