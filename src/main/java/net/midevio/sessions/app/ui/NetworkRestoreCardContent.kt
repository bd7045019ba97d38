/*
 * Renders the network restore card as one of three views chosen from caller-owned MutableState. A
 * closed panel shows only an open row. With no job, or with an inspection present, it shows the
 * server list, the rescue login fields and the inspection. Otherwise it shows the running job. The
 * problem line follows every view. Every action helper gets the same state holders that drive
 * recomposition, and a single armedKey string switches buttons between RESCUE and CONFIRM.
 */
package net.midevio.sessions.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import net.midevio.kit.ui.Seq1
import net.midevio.kit.ui.mono
import net.midevio.sessions.app.AppHost
import net.midevio.sessions.app.recover.RestoreImage
import net.midevio.sessions.core.HetznerServer
import net.midevio.sessions.core.NetInspection
import net.midevio.sessions.core.NetJob
import net.midevio.sessions.core.NetRestore
import net.midevio.sessions.core.RescueRelay

// Content of the network restore card: the Hetzner server list, the rescue
// login fields, the inspection result or the running job, and the status line.
class NetworkRestoreCardContent(
    private val scope: CoroutineScope,
    private val relay: RescueRelay,
    private val job: MutableState<NetJob?>,
    private val panelOpen: MutableState<Boolean>,
    private val expanded: MutableState<Boolean>,
    private val problem: MutableState<Pair<String, Boolean>?>,
    private val busy: MutableState<Boolean>,
    private val serversLoaded: MutableState<Boolean>,
    private val inspection: MutableState<NetInspection?>,
    private val servers: MutableState<List<HetznerServer>?>,
    private val host: AppHost,
    private val armedKey: MutableState<String>,
    private val serverIp: MutableState<String>,
    private val port: MutableState<String>,
    private val sshUser: MutableState<String>,
    private val password: MutableState<String>,
    private val pointer: MutableState<RestoreImage.Pointer?>,
    private val disk1: MutableState<NetRestore.Disk?>,
    private val disk2: MutableState<NetRestore.Disk?>,
) {

    @Composable
    fun ColumnScope.RecoverCard() {
        // The job is read once, so the branch test and JobView see the same value during this
        // composition.
        val current = job.value
        // While the panel is closed, only the title row appears, and the holders go to
        // NetworkRestoreOpen.
        if (!panelOpen.value) {
            RecoverActionRow(null, { NetworkRestoreTitle() },
                { NetworkRestoreOpen(expanded, problem, busy, serversLoaded, job, panelOpen, scope, relay) })
        } else if (current == null || inspection.value != null) {
            // Each listed Hetzner server gets a RESCUE button; the first tap arms it
            // (CONFIRM), and the live box gets an extra warning.
            if (serversLoaded.value) {
                // The list is read only after serversLoaded is true.
                val list = servers.value
                // A null list means the servers have not been fetched yet, so a load row is shown.
                // An empty list shows no rows and no load row.
                if (list == null) {
                    RecoverActionRow(null, { ServerListTitle() },
                        { ServerListLoad(scope, relay, expanded, servers, problem) })
                } else {
                    list.forEach { server ->
                        val ip = server.ip
                        val key = "rescue-$ip"
                        // The row and button test tags carry the ip, so each server row can be
                        // found on its own.
                        Row(Modifier.fillMaxWidth().testTag("net-restore-server-$ip"),
                            verticalAlignment = Alignment.CenterVertically) {
                            val label = "$ip  ${server.name.ifEmpty { server.product }} " +
                                server.dc + if (server.liveBox) "  (THIS BOX)" else ""
                            // Armed rows turn amber to match the CONFIRM label and the warning
                            // below.
                            Text(label, modifier = Modifier.weight(1f),
                                color = if (armedKey.value == key) Seq1.Amber300
                                        else Seq1.Display.copy(alpha = 0.7f),
                                overflow = TextOverflow.Ellipsis, maxLines = 2, style = mono(11))
                            // The button is disabled while expanded is true.
                            RecoverButton(
                                label = if (armedKey.value == key) "CONFIRM" else "RESCUE",
                                testTag = "net-restore-rescue-$ip", tone = Tone.Danger, enabled = !expanded.value,
                                click = remember(scope, relay, host, server) {
                                    {
                                        // remember keeps this lambda until scope, relay, host or
                                        // server changes. The MutableState holders are fixed
                                        // constructor references, so the cached lambda still
                                        // reaches current values.
                                        ServerRescueAction(server, armedKey, host, problem, relay, busy,
                                            serversLoaded, job, serverIp, port, sshUser, password, inspection,
                                            scope, expanded)
                                    }
                                })
                        }
                        // Only the armed server gets this hint. The live-box warning is put in
                        // front when liveBox is set.
                        if (armedKey.value == key) {
                            val warn = (if (server.liveBox)
                                "That is the live box: rescue restarts it now. " else "")
                            Text("${warn}Tap CONFIRM, then approve in Amber: it restarts $ip into Hetzner rescue.",
                                color = Seq1.Amber300, style = mono(10))
                        }
                    }
                }
            }
            // Manual rescue login: address, user, port and password. Editing the
            // address, user or port drops the current inspection.
            PField(serverIp.value, { serverIp.value = it; inspection.value = null },
                label = "Server IP address", testTag = "net-restore-host")
            // The user field takes the remaining width, and the port keeps a fixed 96 dp.
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp),
                modifier = Modifier.fillMaxWidth()) {
                // Each field's change handler also clears inspection, so stale disk choices are
                // not kept after the target changes.
                Column(Modifier.weight(1f))
                { PField(sshUser.value, { sshUser.value = it; inspection.value = null }, "ssh user (root)", "net-restore-user") }
                Column(Modifier.width(96.dp))
                { PField(port.value, { port.value = it; inspection.value = null }, "port", "net-restore-port") }
            }
            // A password edit leaves any inspection in place.
            PField(password.value, { password.value = it },
                label = "Rescue password", testTag = "net-restore-password", password = true)
            // The inspect row passes the typed address, user, port and password, along with the
            // holders for inspection, pointer, disks, busy and job.
            RecoverActionRow(null, { InspectTitle() },
                {
                    // Inspection results, the restore pointer and both disk choices come back
                    // through these holders.
                    InspectActions(expanded, serverIp, password, problem, port, sshUser, inspection, pointer,
                        disk1, disk2, busy, serversLoaded, job, scope, host, relay)
                })
            // The inspection view shows only after an inspection is set. Its restore is armed when
            // armedKey equals "restore", which shares the single slot with the server keys.
            inspection.value?.also { view ->
                InspectionView(view, pointer.value, disk1.value, disk2.value,
                    restoring = armedKey.value == "restore", expanded = expanded.value,
                    onDisk1 = { disk1.value = it }, onDisk2 = { disk2.value = it },
                    restore = remember(scope, relay, host) {
                        {
                            // InspectionAction gets both disk choices and the pointer, along with
                            // the password, armedKey and job holders.
                            InspectionAction(inspection, pointer, disk1, disk2, problem, armedKey, host, relay,
                                busy, serversLoaded, job, password, scope, expanded)
                        }
                    })
            }
        } else {
            // The end action clears job, inspection and problem. With the panel still open and
            // current now null, the next composition goes back to the list and login view.
            JobView(current, expanded.value,
                dismiss = remember(scope, relay) {
                    { JobAction(relay, problem, busy, serversLoaded, job, scope, expanded) }
                },
                end = { job.value = null; inspection.value = null; problem.value = null })
        }
        // The Boolean in the problem pair marks an error. It picks the amber colour and the
        // "net-restore-problem" tag, while a plain status uses the dimmed colour and
        // "net-restore-line".
        problem.value?.also { (text, bad) ->
            Text(text, color = if (bad) Seq1.Amber300 else Seq1.Display.copy(alpha = 0.7f),
                overflow = TextOverflow.Ellipsis, maxLines = 6, style = mono(11),
                modifier = Modifier.testTag(if (bad) "net-restore-problem" else "net-restore-line"))
        }
    }
}
