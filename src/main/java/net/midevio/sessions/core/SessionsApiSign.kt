package net.midevio.sessions.core

// The sign-request calls as the signing card makes them on its SessionsApi: each one is the
// matching helper of Ansi, over the same endpoints.

/**
 * A YubiKey's link to its owner: the certificate naming the key, signed by the owner in Amber,
 * and the key's DER signature over the certificate's id.
 */
class SignerLink(val certificate: String, val proofDer: ByteArray)

/** A sign request signed on a YubiKey: the slot's public key (hex) and its DER signature. */
class KeySignature(val requestId: String, val pubkey: String, val signatureDer: ByteArray)

/** One request, freshly read. */
suspend fun SessionsApi.signRequest(requestId: String): SignRequest = Ansi.signRequest(this, requestId)

/** The file a decrypt request is bound to. */
suspend fun SessionsApi.ciphertext(requestId: String): ByteArray = Ansi.signCiphertext(this, requestId)

/** Reports a file opened on the YubiKey: only the hash of what came out is sent. */
suspend fun SessionsApi.reportOpened(requestId: String, plaintextSha256: String, serial: Long, device: String): SignRequest =
    Ansi.reportOpened(this, requestId, plaintextSha256, serial, device)

/** The signers (YubiKeys) enrolled for the owner. */
suspend fun SessionsApi.lenders(): List<SignerKey> = Ansi.signers(this)

/** Enrols a YubiKey as a signer. */
suspend fun SessionsApi.linkKey(link: SignerLink) {
    Ansi.enrolSigner(this, link.certificate, link.proofDer)
}

/** Hands the YubiKey's signature of a request to be checked. */
suspend fun SessionsApi.submitSignature(signed: KeySignature): SignRequest =
    Ansi.signWithYubiKey(this, signed.requestId, signed.pubkey, signed.signatureDer)
