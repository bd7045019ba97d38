/*
 * Invokes f0 with the stored string f1 and returns Unit; every fnId value makes the same call.
 */
package net.midevio.sessions.app.ui

class ChatViewLambda25(
    @JvmField val f0: Function1<String, *>,
    @JvmField val f1: String,
    fnId: Int,
) : Function0<Any?> {
    @JvmField
    val fnId: Int = fnId

    override fun invoke(): Any? {
        when (fnId) {
            0 -> {
                f0.invoke(f1)
            }
            1 -> {
                f0.invoke(f1)
            }
            else -> {
                f0.invoke(f1)
            }
        }
        return Unit
    }
}
