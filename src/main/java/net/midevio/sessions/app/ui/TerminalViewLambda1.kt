/*
 * Packs one of two composable calls into a single object: a TerminalHeader with title, subtitle
 * and click handlers, or an OpenWithYubiKey flow with a sign request and key. The constructor used
 * sets variant, and the generic fields first, second, action, secondAction and content then hold
 * differently typed values. invoke branches on variant and casts each field back to the type that
 * constructor stored, so those casts hold only while each field keeps what its matching
 * constructor put there.
 */
package net.midevio.sessions.app.ui

import androidx.compose.runtime.Composable
import net.midevio.sessions.app.AndroidYubiKey
import net.midevio.sessions.core.SignRequest

class TerminalViewLambda1 {
    /**
     * 0 selects TerminalHeader and any other value selects OpenWithYubiKey. The second constructor
     * takes variant from its caller, so passing 0 there would make invoke cast a SignRequest to
     * String and throw ClassCastException.
     */
    val variant: Int
    val first: Any
    val second: Any
    val flag: Boolean
    val action: Function<*>
    val secondAction: Function<*>
    val content: Any?

    constructor(
        title: String,
        subtitle: String,
        flag: Boolean,
        onClick: () -> Unit,
        onLongClick: () -> Unit,
        content: (@Composable () -> Unit)?,
    ) {
        variant = 0
        first = title
        second = subtitle
        this.flag = flag
        action = onClick
        secondAction = onLongClick
        this.content = content
    }

    constructor(
        request: SignRequest,
        key: AndroidYubiKey,
        flag: Boolean,
        content: suspend (String) -> ByteArray,
        action: suspend (String, String, Long, String) -> SignRequest,
        onResult: (SignRequest?) -> Unit,
        changed: Int,
        variant: Int,
    ) {
        this.variant = variant
        first = request
        second = key
        this.flag = flag
        this.content = content
        this.action = action
        secondAction = onResult
    }

    @Suppress("UNCHECKED_CAST")
    @Composable
    operator fun invoke() {
        when (variant) {
            0 -> {
                val title = first as String
                val subtitle = second as String
                val onClick = action as () -> Unit
                val onLongClick = secondAction as () -> Unit
                TerminalHeader(title, subtitle, flag, onClick, onLongClick, content as (@Composable () -> Unit)?)
            }
            1 -> {
                val request = first as SignRequest
                val key = second as AndroidYubiKey
                // At this cast only the function shape is checked, not the parameter or return
                // types, so a lambda with the wrong types fails later, when OpenWithYubiKey calls
                // it.
                val signAction = action as suspend (String, String, Long, String) -> SignRequest
                val onResult = secondAction as (SignRequest?) -> Unit
                OpenWithYubiKey(request, key, flag, content as suspend (String) -> ByteArray, signAction, onResult)
            }
            else -> {
                val request = first as SignRequest
                val key = second as AndroidYubiKey
                val signAction = action as suspend (String, String, Long, String) -> SignRequest
                val onResult = secondAction as (SignRequest?) -> Unit
                OpenWithYubiKey(request, key, flag, content as suspend (String) -> ByteArray, signAction, onResult)
            }
        }
    }
}
