/*
 * Binds one fixed disk to a selection callback, giving a no-argument click handler that calls
 * onSelect(disk).
 */
package net.midevio.sessions.app.ui

import net.midevio.sessions.core.NetRestore

internal class DiskSelected(
    private val onSelect: (NetRestore.Disk) -> Unit,
    private val disk: NetRestore.Disk
) : () -> Unit {
    override fun invoke() { onSelect(disk) }
}
