package net.midevio.sessions.app.ui

import androidx.compose.runtime.MutableState

// Kind 0 writes the value into a state, kind 1 passes it to a callback.
private class StateSetterLambda private constructor(
    private val kind: Int,
    private val value: Int,
    private val target: Any,
) : () -> Unit {
    /**
     * Argument order picks the kind: value first means a state write.
     */
    constructor(value: Int, target: MutableState<Int>) : this(0, value, target)

    constructor(callback: (Int) -> Unit, value: Int) : this(1, value, callback)

    /**
     * The casts hold because each constructor pairs its kind with the matching target type.
     */
    @Suppress("UNCHECKED_CAST")
    override fun invoke() {
        when (kind) {
            0 -> (target as MutableState<Int>).value = value
            else -> (target as (Int) -> Unit)(value)
        }
    }
}
