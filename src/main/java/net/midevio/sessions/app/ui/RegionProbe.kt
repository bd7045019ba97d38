/*
 * Answers one of two questions about session s, chosen by the public constructor that built it:
 * which region shows it, or whether it is the model's selected session.
 */
package net.midevio.sessions.app.ui

import net.midevio.sessions.app.SessionsViewModel

internal class RegionProbe private constructor(private val kind: Int, private val s: String?, private val model: SessionsViewModel) : Function0<Any?> {
    /**
     * The two constructors differ only in parameter order, which sets kind to 0 or 1.
     */
    constructor(s: String?, model: SessionsViewModel) : this(0, s, model)
    constructor(model: SessionsViewModel, s: String?) : this(1, s, model)

    override fun invoke(): Any? {
        return when (kind) {
            // A null s yields Region.TERMINAL without consulting the model.
            0 -> if ((s != null) && model.showsChat(s)) Region.CHAT else Region.TERMINAL
            // whether this session is the currently selected one
            else -> model.selected.value == s
        }
    }
}
