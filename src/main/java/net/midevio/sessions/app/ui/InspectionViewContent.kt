/*
 * Thin composable that passes every argument to InspectionView unchanged and in the same order.
 */
package net.midevio.sessions.app.ui

import androidx.compose.runtime.Composable

import net.midevio.sessions.app.recover.RestoreImage
import net.midevio.sessions.core.NetInspection
import net.midevio.sessions.core.NetRestore

/**
 * The two ready flags and three callbacks go straight through; nothing is read or held here.
 */
@Composable
internal fun InspectionViewContent(
    inspection: NetInspection,
    pointer: RestoreImage.Pointer,
    disk: NetRestore.Disk?,
    imageDisk: NetRestore.Disk?,
    diskReady: Boolean,
    imageReady: Boolean,
    onSelectDisk: (NetRestore.Disk) -> Unit,
    onSelectImageDisk: (NetRestore.Disk) -> Unit,
    onRestore: () -> Unit
) = InspectionView(
    inspection,
    pointer,
    disk,
    imageDisk,
    diskReady,
    imageReady,
    onSelectDisk,
    onSelectImageDisk,
    onRestore
)
