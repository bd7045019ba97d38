/*
 * Backs two sign-in actions with one Function0: the first public constructor selects classId 1,
 * sign-in with a typed code, and the second selects classId 0, a QR scan. Both end in
 * PrincipalSignInWithJob; the scan route gets there through PrincipalUiKtLambda19 once ML Kit
 * returns a barcode. The constructors give the states different roles.
 */
package net.midevio.sessions.app.ui

import android.content.ContextWrapper
import net.midevio.kit.core.DeviceKey
import net.midevio.kit.core.NostrSigner
import net.midevio.sessions.core.PrincipalKey
import androidx.compose.runtime.MutableState
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.codescanner.GmsBarcodeScannerOptions
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import net.midevio.sessions.app.AppHost
import net.midevio.sessions.app.SessionsApp

internal class PrincipalUiKtLambda4 private constructor(
    private val classId: Int,
    private val host: AppHost,
    private val scope: CoroutineScope,
    private val state: MutableState<Any?>,
    private val state1: MutableState<Any?>,
    private val state2: MutableState<Any?>,
    private val state3: MutableState<Any?>,
) : Function0<Unit> {

    /**
     * Selects classId 1: state must hold the code as a String, state1 is the busy flag, state2 the
     * error and state3 the message.
     */
    constructor(
        state: MutableState<Any?>,
        scope: CoroutineScope,
        state1: MutableState<Any?>,
        state2: MutableState<Any?>,
        state3: MutableState<Any?>,
        host: AppHost,
    ) : this(1, host, scope, state, state1, state2, state3)

    /**
     * Selects classId 0: state is the busy flag, state1 the error, state2 the message and state3
     * the code, the order PrincipalUiKtLambda19 takes.
     */
    constructor(
        host: AppHost,
        scope: CoroutineScope,
        state: MutableState<Any?>,
        state1: MutableState<Any?>,
        state2: MutableState<Any?>,
        state3: MutableState<Any?>,
    ) : this(0, host, scope, state, state1, state2, state3)

    override fun invoke() {
        when (classId) {
            0 -> {
                // Scan a QR code and sign in with its contents.
                val onCode = PrincipalUiKtLambda19(state, scope, state1, state2, state3, host)
                val onError: (Exception) -> Unit = { e -> state1.value = e.message }
                // Any AppHost that is not a SessionsApp makes this cast throw. The scanner is
                // started with the held activity when there is one, else with the application.
                val app = host as SessionsApp
                var context: ContextWrapper = app
                val current = app.activity?.get()
                if (current != null) {
                    context = current
                }
                val onCanceled: () -> Unit = {}
                val options = GmsBarcodeScannerOptions.Builder()
                    .setBarcodeFormats(Barcode.FORMAT_QR_CODE)
                    .build()
                // Without Play services there is no scanner: that is handled like a failed scan.
                val task = try {
                    GmsBarcodeScanning.getClient(context, options).startScan()
                } catch (e: Exception) {
                    onError(e)
                    return
                }
                // A barcode with no raw value is dropped without touching any state.
                val onScanned: (Barcode) -> Unit = { barcode -> barcode.rawValue?.let { onCode(it) } }
                task.addOnSuccessListener { onScanned(it) }
                task.addOnCanceledListener { onCanceled() }
                task.addOnFailureListener { onError(it) }
            }
            else -> {
                val request: suspend () -> Pair<NostrSigner, String> = { PrincipalKey.parse(state.value as String).let { DeviceKey(it.secret) to it.source } }
                // Busy is set and old error and message cleared before launching, so the new
                // attempt shows at once.
                state1.value = true
                state2.value = null
                state3.value = null
                scope.launch(block = PrincipalSignInWithJob(request, host, state2, state3, state, state1, null))
            }
        }
    }
}
