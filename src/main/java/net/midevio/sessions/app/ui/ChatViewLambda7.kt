/*
 * Holds the arguments for either ChatBody or PoolCard and repeats that call when invoked. The
 * private constructor takes a classId, five untyped slots and two flags. The two public
 * constructors fix the id and place their values so that the casts in invoke match. Because the
 * primary constructor is private, classId is only ever 0 or 1 in this class.
 */
package net.midevio.sessions.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import java.time.Instant
import net.midevio.sessions.app.AppHost
import net.midevio.sessions.app.SessionsViewModel
import net.midevio.sessions.core.QueuePool

internal class ChatViewLambda7 private constructor(
    private val classId: Int,
    private val subject: Any?,
    private val source: Any?,
    private val detail: Any?,
    private val extra: Any?,
    private val option: Any?,
    private val primaryFlag: Boolean,
    private val secondaryFlag: Boolean,
) {
    /**
     * Sets classId to 0. marker may be null and is passed on as Long?.
     */
    constructor(
        model: SessionsViewModel,
        host: AppHost,
        chatId: String,
        sessionId: String,
        marker: Long?,
        primaryFlag: Boolean,
        secondaryFlag: Boolean,
    ) : this(0, model, host, chatId, sessionId, marker, primaryFlag, secondaryFlag)

    /**
     * Sets classId to 1. onClick is stored in extra and onAction in option, so their slots follow
     * the modifier ahead of the flags.
     */
    constructor(
        pool: QueuePool,
        instant: Instant,
        modifier: Modifier,
        primaryFlag: Boolean,
        secondaryFlag: Boolean,
        onClick: Function0<*>,
        onAction: Function1<*, *>,
    ) : this(1, pool, instant, modifier, onClick, onAction, primaryFlag, secondaryFlag)

    // Re-runs the composable with the captured arguments
    @Suppress("UNCHECKED_CAST")
    @Composable
    operator fun invoke() {
        // Id 0 selects ChatBody, and every other id selects PoolCard.
        when (classId) {
            0 -> {
                ChatBody(
                    subject as SessionsViewModel,
                    source as AppHost,
                    detail as String,
                    extra as String,
                    option as Long?,
                    primaryFlag,
                    secondaryFlag,
                )
            }

            else -> {
                // PoolCard takes both flags before the two callbacks, unlike the parameter order
                // of the second constructor.
                PoolCard(
                    subject as QueuePool,
                    source as Instant,
                    detail as Modifier,
                    primaryFlag,
                    secondaryFlag,
                    extra as () -> Unit,
                    option as (Any?) -> Unit,
                )
            }
        }
    }
}
