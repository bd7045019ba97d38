/*
 * Shows the principal home screen and holds its loaded data in remembered state. That state goes
 * to principalHomeScreenLoad on first composition, whenever viewing changes, and when Retry or
 * Refresh is tapped. The error text and its Retry button appear only while note holds a message.
 */
package net.midevio.sessions.app.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import net.midevio.sessions.app.AppHost

@Composable
fun PrincipalHomeScreen(app: AppHost, viewing: Boolean, onSwitchSpace: () -> Unit) {
    val loading = remember { mutableStateOf(false) }
    val me = remember { mutableStateOf<JsonObject?>(null) }
    val note = remember { mutableStateOf<String?>(null) }
    // When viewing turns false, view keeps its last value, because the load only writes it while
    // viewing.
    val view = remember { mutableStateOf<JsonObject?>(null) }
    val looks = remember { mutableStateOf<List<JsonObject>>(emptyList()) }
    val agreement = remember { mutableStateOf<JsonObject?>(null) }
    // Loads started from taps run in this scope and are cancelled when the screen leaves
    // composition.
    val scope = rememberCoroutineScope()

    // Keyed on viewing, so a change cancels any running effect load and starts a new one with the
    // new flag.
    LaunchedEffect(viewing) {
        principalHomeScreenLoad(viewing, app, loading, me, note, view, looks, agreement)
    }

    Column {
        note.value?.let { message ->
            Text(message)
            TextButton(onClick = {
                scope.launch {
                    principalHomeScreenLoad(viewing, app, loading, me, note, view, looks, agreement)
                }
            }) { Text("Retry") }
        }
        // Refresh is disabled while loading to avoid starting a second load at the same time;
        // Retry has no such check.
        TextButton(
            enabled = !loading.value,
            onClick = {
                scope.launch {
                    principalHomeScreenLoad(viewing, app, loading, me, note, view, looks, agreement)
                }
            },
        ) { Text("Refresh") }
        TextButton(onClick = onSwitchSpace) { Text("Switch space") }
    }
}
