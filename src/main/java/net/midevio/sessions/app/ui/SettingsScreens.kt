/*
 * Draws the settings area: the filter dialog with its switch rows, and full-screen pages for
 * settings, about, links and debug details. Each page is built on Page, which adds back handling,
 * a header with a back arrow, a hairline and a scrolling column, and fills it with the small
 * Section, ActionRow and Fact pieces. Settings reads and changes the shared zoom through UiZoom
 * and resets stored pane widths in the ui prefs; the other pages only read host, server and layout
 * values or act on a link.
 */
package net.midevio.sessions.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import net.midevio.kit.ui.Kit
import net.midevio.kit.ui.R4
import net.midevio.kit.ui.Seq1
import net.midevio.kit.ui.Track
import net.midevio.kit.ui.mono
import net.midevio.sessions.app.AppHost
import net.midevio.sessions.app.SessionsApp
import net.midevio.sessions.core.RescueRelay
import net.midevio.sessions.core.ServerConfig
import net.midevio.sessions.core.SessionPrefs

/** The filter dialog over the session list; each switch changes the prefs at once. */
@Composable
fun FilterDialog(prefs: SessionPrefs, onChange: (SessionPrefs) -> Unit, onClose: () -> Unit) {
    // Tapping outside the dialog or pressing back calls onClose; filterDialogContent returns a
    // composable that is invoked right here.
    Dialog(onDismissRequest = onClose) {
        filterDialogContent(prefs, onChange, onClose)()
    }
}

/** One switch of the filter dialog: the kind's icon in its accent, its label and its switch. */
@Composable
fun FilterRow(icon: ImageVector, label: String, accent: Color, on: Boolean, onClick: (Boolean) -> Unit) {
    // The test tag uses the label's first word, lowercased, so "Idle sessions" gives filter-idle.
    // Tapping the row sends !on and the switch sends its new value, so both reach onClick the same
    // way.
    Row(
        Modifier
            .fillMaxWidth()
            .testTag("filter-" + label.substringBefore(' ').lowercase())
            .clickable { onClick(!on) }
            .padding(horizontal = 20.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Off dims the icon to 40 % of the accent's own alpha, so an accent at 0.5 becomes 0.2.
        Icon(icon, null, Modifier.size(16.dp), tint = if (on) accent else accent.copy(alpha = accent.alpha * 0.4f))
        Spacer(Modifier.width(12.dp))
        Text(label, Modifier.weight(1f), color = Seq1.Display.copy(alpha = if (on) 0.9f else 0.5f), style = mono(12))
        Switch(
            checked = on,
            onCheckedChange = onClick,
            colors = SwitchDefaults.colors(checkedTrackColor = Seq1.Teal.copy(alpha = 0.6f), checkedThumbColor = Seq1.Display),
        )
    }
}

/** A hairline between rows. */
@Composable
fun Line() {
    Spacer(Modifier.fillMaxWidth().height(1.dp).background(Seq1.Display.copy(alpha = 0.08f)))
}

/** A full-screen page with a back arrow and a title; back and the arrow both call [onClose]. */
@Composable
private fun Page(title: String, tag: String, wide: Boolean, onClose: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    // System back and the header arrow both call onClose, so a page closes the same way from
    // either.
    PlatformBackHandler(onBack = onClose)
    Column(
        Modifier
            .fillMaxSize()
            .background(Seq1.Stone900, RectangleShape)
            .testTag(tag),
    ) {
        Row(
            Modifier.statusBarsPadding().fillMaxWidth().padding(start = 12.dp, top = 12.dp, end = 16.dp, bottom = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The description comes from the title, so SETTINGS gives "Close settings"; the
            // padding sits inside the 32 dp tap target.
            Icon(
                Ic.Left, "Close ${title.lowercase()}",
                Modifier.size(32.dp).clickable(onClick = onClose).padding(8.dp),
                tint = Seq1.Display.copy(alpha = 0.4f),
            )
            Spacer(Modifier.width(8.dp))
            Text(title, color = Seq1.Display, style = mono(12, FontWeight.Bold, Track.widest))
        }
        Line()
        // The width cap comes after the padding, so it limits the content inside the margins to
        // 640 dp; the side margins are 32 dp on a wide layout and 16 dp otherwise.
        Column(
            Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = if (wide) 32.dp else 16.dp, vertical = 16.dp)
                .widthIn(max = 640.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            content = content,
        )
    }
}

@Composable
private fun Section(title: String) {
    Text(title, Modifier.padding(top = 8.dp), color = Seq1.Display.copy(alpha = 0.4f), style = mono(9, tracking = Track.x2))
}

/** A row that does something when tapped: a label and, below it, what it does. */
@Composable
private fun ActionRow(label: String, detail: String, tag: String, onClick: () -> Unit) {
    Column(
        Modifier
            .fillMaxWidth()
            .testTag(tag)
            .border(1.dp, Seq1.Display.copy(alpha = 0.1f), R4)
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 10.dp),
    ) {
        Text(label, color = Seq1.Display, style = mono(12))
        Text(detail, color = Seq1.Display.copy(alpha = 0.4f), style = mono(10))
    }
}

/** A label with its value. */
@Composable
private fun Fact(label: String, value: String) {
    Row(Modifier.fillMaxWidth()) {
        // A fixed 120 dp label column lines the values up from row to row.
        Text(label, Modifier.width(120.dp), color = Seq1.Display.copy(alpha = 0.4f), style = mono(10))
        Text(value, color = Seq1.Display.copy(alpha = 0.8f), style = mono(10))
    }
}

/**
 * Settings: the interface zoom, the widths of the wide layout's panes, and the way to the restore
 * tools (which use [relay]) and to about.
 */
@Composable
fun SettingsScreen(host: AppHost, wide: Boolean, relay: RescueRelay, onClose: () -> Unit, onAbout: () -> Unit, onRestore: () -> Unit) {
    // Collected with the lifecycle, so the percent label and the step buttons follow every stored
    // change.
    val zoom by UiZoom.zoom.collectAsStateWithLifecycle()
    Page("SETTINGS", "settings-screen", wide, onClose) {
        Section("DISPLAY")
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Zoom", Modifier.weight(1f), color = Seq1.Display, style = mono(12))
            // Each step adds or takes 0.1 from the value last collected, so from 1.0 a tap on plus
            // asks for 1.1, shown as 110%. Any limit on the range is left to UiZoom.set.
            ZoomButton("\u2212", "settings-zoom-out") { UiZoom.set(zoom - 0.1f) }
            // toInt truncates, so a fractional percent is cut down, never rounded.
            Text("${(zoom * 100).toInt()}%", Modifier.width(56.dp).testTag("settings-zoom"), color = Seq1.Teal, style = mono(12))
            ZoomButton("+", "settings-zoom-in") { UiZoom.set(zoom + 0.1f) }
            Spacer(Modifier.width(8.dp))
            ZoomButton("RESET", "settings-zoom-reset") { UiZoom.set(1.0f) }
        }
        ActionRow("Reset pane widths", "The list and the chat beside the terminal go back to their first widths", "settings-reset-panes") {
            // Both stored widths are written as 0; apply saves them in the background without
            // waiting for the write.
            host.prefs("ui").p.edit().putFloat("list_width_dp", 0f).putFloat("chat_share", 0f).apply()
        }
        Section("RECOVERY")
        ActionRow("Restore", "Restore the box from its image, over the network or from a stick", "settings-restore", onRestore)
        Section("APP")
        ActionRow("About", "Version, key and server", "settings-about", onAbout)
    }
}

@Composable
private fun ZoomButton(label: String, tag: String, onClick: () -> Unit) {
    Text(
        label,
        Modifier
            .testTag(tag)
            .border(1.dp, Seq1.Display.copy(alpha = 0.2f), R4)
            .clickable(onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 4.dp),
        color = Seq1.Display.copy(alpha = 0.8f),
        style = mono(11),
    )
}

/** About: which app this is, its version, the key it is signed in with and its server. */
@Composable
fun AboutScreen(host: AppHost, wide: Boolean, onClose: () -> Unit) {
    val context = LocalContext.current
    // A lookup that throws becomes null, which the Version fact shows as unknown.
    val version = runCatching {
        context.packageManager.getPackageInfo(context.packageName, 0).versionName
    }.getOrNull()
    Page("ABOUT", "about-screen", wide, onClose) {
        Text("SEQ1 Sessions", color = Seq1.Display, style = mono(14, FontWeight.Bold))
        Fact("Version", version ?: "unknown")
        Fact("Client", host.clientName)
        // Without an identity key, the fact reads signed out.
        Fact("Signed in as", host.identityPubkey ?: "signed out")
        Fact("Server", ServerConfig.baseUrl)
        Fact("Device", host.deviceDescription)
    }
}

/** A link handed to the app: where it points, to open it in the browser or copy it. */
@Composable
fun LinkScreen(url: String, wide: Boolean, onClose: () -> Unit) {
    Page("LINK", "link-screen", wide, onClose) {
        Text(url, Modifier.testTag("link-url"), color = Seq1.Teal, style = mono(12))
        // With no Kit available, a tap on Open or Copy does nothing.
        ActionRow("Open", "In the browser", "link-open") { Kit.current?.openUrl(url) }
        ActionRow("Copy", "To the clipboard", "link-copy") { Kit.current?.copyToClipboard(url) }
    }
}

/** Debug: the live state of the connection and the layout, for a bug report. */
@Composable
fun DebugScreen(host: AppHost, wide: Boolean, onClose: () -> Unit) {
    val zoom by UiZoom.zoom.collectAsStateWithLifecycle()
    val region by ActiveRegion.region.collectAsStateWithLifecycle()
    // Only a host that is a SessionsApp can report an activity; any other host makes the Activity
    // fact read none.
    val app = host as? SessionsApp
    Page("DEBUG", "debug-screen", wide, onClose) {
        Fact("Server", ServerConfig.baseUrl)
        Fact("Client", host.clientName)
        Fact("Device", host.deviceDescription)
        Fact("Storage", host.storageDir.path)
        Fact("Zoom", "$zoom")
        // The layout is read first and the tri flag then adds its suffix to either layout, giving
        // for example "wide, three panes".
        Fact("Layout", (if (ActiveRegion.wide) "wide" else "narrow") + (if (ActiveRegion.tri) ", three panes" else ""))
        Fact("Region", region.name)
        Fact("Activity", if (app?.activity?.get() != null) "attached" else "none")
    }
}
