package net.midevio.sessions.core

// DTOs that callers name under another name than their declaration: one meaning each.

/** The answer of a box action (`POST /api/box/action`). */
typealias BoxActionResponse = BoxActionResult

/** One sign request, as `{request: …}` carries it. */
typealias SignRequestEntry = SignRequest

/** One enrolled signer of `GET /api/sign/signers`. */
typealias SignerRecord = SignerKey

/** One entry of the notes list. */
typealias Notification = Note

/** One emoji reaction on a chat message. */
typealias Reaction = ChatReaction

/** One chat in a principal's state frame. */
typealias Session = PrincipalChat
