package net.midevio.sessions.app

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.net.Uri
import android.util.Log
import androidx.core.app.NotificationCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import net.midevio.kit.ui.AuthState
import net.midevio.sessions.app.ui.GatesStore
import net.midevio.sessions.app.ui.NotesStore
import net.midevio.sessions.core.ServerConfig
import net.midevio.sessions.core.SessionsApi

/**
 * Receives FCM data pushes; `data.type` picks the shape:
 *   • no type        → an agent QUESTION awaiting your answer. `data = {title, body, session, id}`.
 *   • `type: "gate"` → a gate waiting on you. `data = {title, body, gate, urgent}`.
 *   • `type: "note"` → a Notes mirror. `data = {title, body, id, alert}`.
 *   • `type: "box"`  → a box item that needs you. `data = {title, body, id}`.
 */
class PushService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        // The token rotated or arrived for a fresh install — re-register it against the current account.
        register(applicationContext as SessionsApp, token)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        val data = message.data
        // A push without a title is dropped entirely: no notification, and neither the Notes nor
        // the Gates store is poked.
        val title = data["title"] ?: return
        val body = data["body"] ?: ""
        // A missing or unrecognised `type` falls through to a question, so new push types show as
        // questions until they get a branch. A missing `urgent` counts as urgent, because only the
        // exact string "0" is routine.
        when (data["type"]) {
            "gate"   -> postGate(title, body, data["gate"], data["urgent"] != "0") // urgent "0" → routine channel
            "note"   -> { NotesStore.poke.value++; postNote(title, body, data["id"], data["alert"] == "1") } // `alert` = "1" → the important notes channel
            "box"    -> postBox(title, body, data["id"])
            else     -> postQuestion(title, body, data["session"], data["id"])
        }
    }

    /**
     * Show a gate waiting on you; "Talk it through" opens the gate's talk screen.
     * Gates with `urgent=0` go to the quieter `gates-routine` channel.
     */
    private fun postGate(name: String, body: String, gateId: String?, urgent: Boolean = true) {
        // The refresh is poked before the notification is built, so the Gates list updates even if
        // posting fails.
        GatesStore.poke.value++ // a Gate surfaced → the Gates list refreshes
        val nm = getSystemService(NotificationManager::class.java)!!
        val chId = if (urgent) "gates" else "gates-routine"
        // Recreating an existing channel id keeps the importance it was first created with, so
        // changing importance here needs a new channel id.
        nm.createNotificationChannel(
            if (urgent) NotificationChannel(chId, "Gates waiting on you", NotificationManager.IMPORTANCE_HIGH)
            else NotificationChannel(chId, "Gates (not urgent)", NotificationManager.IMPORTANCE_DEFAULT),
        )
        val open = Intent(this, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            .putExtra("seq1_gate", gateId ?: "")
        val tag = "gate:${gateId ?: name}"
        // The request code comes from the tag, so each tag gets its own PendingIntent. With
        // FLAG_UPDATE_CURRENT, a later push for the same tag, or a hash collision, overwrites the
        // extras of the pending tap.
        val pending = PendingIntent.getActivity(this, tag.hashCode(), open, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        try {
            val b = NotificationCompat.Builder(this, chId)
                .setSmallIcon(android.R.drawable.ic_dialog_alert)
                .setContentTitle(name)
                .setContentText(body)
                .setStyle(NotificationCompat.BigTextStyle().bigText(body))
                .setPriority(if (urgent) NotificationCompat.PRIORITY_HIGH else NotificationCompat.PRIORITY_DEFAULT)
                .setCategory(NotificationCompat.CATEGORY_REMINDER)
                .setContentIntent(pending)
                .setAutoCancel(true)
            // A null or blank gate id gets no "Talk it through" action, but the tap still opens
            // MainActivity with an empty `seq1_gate`.
            gateId?.takeIf { it.isNotBlank() }?.let { b.addAction(0, "Talk it through", talkIntent(it)) }
            // Each kind uses its own notify id (question 1, gate 2, note 3, box 4), so equal tags
            // across kinds never replace each other. A repeat push with the same tag replaces the
            // earlier notification of that kind.
            nm.notify(tag, 2, b.build())
        } catch (_: Throwable) { /* Don't crash the push receiver. */ }
    }

    /** A Notes mirror: quiet by default, on the important channel when `alert`. */
    private fun postNote(title: String, body: String, id: String?, alert: Boolean) {
        val nm = getSystemService(NotificationManager::class.java)!!
        val chId = if (alert) "notes-alert" else "notes"
        nm.createNotificationChannel(
            if (alert) NotificationChannel(chId, "Notifications that need you soon", NotificationManager.IMPORTANCE_HIGH)
            else NotificationChannel(chId, "Notifications", NotificationManager.IMPORTANCE_LOW),
        )
        val open = Intent(this, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            .putExtra("seq1_notes", true)
        val tag = "note:${id ?: title}"
        val pending = PendingIntent.getActivity(this, tag.hashCode(), open, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        try {
            nm.notify(tag, 3,
                NotificationCompat.Builder(this, chId)
                    .setSmallIcon(android.R.drawable.ic_dialog_info)
                    .setContentTitle(title)
                    .setContentText(body)
                    .setStyle(NotificationCompat.BigTextStyle().bigText(body))
                    // Low priority unless `alert` — the notes-alert channel is the important one.
                    .setPriority(if (alert) NotificationCompat.PRIORITY_HIGH else NotificationCompat.PRIORITY_LOW)
                    .setCategory(NotificationCompat.CATEGORY_STATUS)
                    .setAutoCancel(true)
                    .setContentIntent(pending)
                    .build(),
            )
        } catch (_: Throwable) { /* Don't crash the push receiver. */ }
    }

    /** A box item needs you; a tap opens the app with `seq1_rescue`. */
    private fun postBox(title: String, body: String, id: String?) {
        val nm = getSystemService(NotificationManager::class.java)!!
        nm.createNotificationChannel(NotificationChannel("box", "The box needs you", NotificationManager.IMPORTANCE_HIGH))
        val open = Intent(this, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            .putExtra("seq1_rescue", true)
        val tag = "box:${id ?: title}"
        val pending = PendingIntent.getActivity(this, tag.hashCode(), open, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        try {
            nm.notify(tag, 4,
                NotificationCompat.Builder(this, "box")
                    .setSmallIcon(android.R.drawable.ic_dialog_alert)
                    .setContentTitle(title)
                    .setContentText(body)
                    .setStyle(NotificationCompat.BigTextStyle().bigText(body))
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setCategory(NotificationCompat.CATEGORY_ALARM)
                    .setAutoCancel(true)
                    .setContentIntent(pending)
                    .build(),
            )
        } catch (_: Throwable) { /* Don't crash the push receiver. */ }
    }

    private fun postQuestion(title: String, body: String, session: String?, id: String?) {
        val nm = getSystemService(NotificationManager::class.java)!!
        nm.createNotificationChannel(NotificationChannel("questions", "Questions waiting on you", NotificationManager.IMPORTANCE_HIGH))
        val open = Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP).apply {
            if (session != null) putExtra("seq1_session", session)
        }
        // One notification per question id (falls back to the session, then the title).
        val tag = id ?: session ?: title
        // This tag has no kind prefix, unlike the others. Notify id 1 is what keeps it apart from
        // gate, note and box notifications.
        val pending = PendingIntent.getActivity(this, tag.hashCode(), open, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        try {
            nm.notify(tag, 1,
                NotificationCompat.Builder(this, "questions")
                    .setSmallIcon(android.R.drawable.ic_dialog_info)
                    .setContentTitle(title)
                    .setContentText(body)
                    .setStyle(NotificationCompat.BigTextStyle().bigText(body))
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                    .setAutoCancel(true)
                    .setContentIntent(pending)
                    .build(),
            )
        } catch (_: Throwable) { /* Don't crash the push receiver. */ }
    }

    /** Deep link into talking the gate through. */
    private fun talkIntent(gateId: String): PendingIntent {
        val open = Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            .setData(Uri.parse("seq1sessions://gates/$gateId/talk"))
        // The "talk:" prefix keeps this request code apart from the content intent's "gate:" code
        // for the same gate.
        return PendingIntent.getActivity(this, "talk:$gateId".hashCode(), open, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
    }

    companion object {
        // Registers the FCM token each time auth reaches signed-in.
        fun registerWhenSignedIn(app: SessionsApp) {
            app.appScope.launch {
                // A fresh token is fetched and registered on every SignedIn emission, not only the
                // first.
                app.auth.filterIsInstance<AuthState.SignedIn>().collect(SessionsCollector(5, app))
            }
        }
        internal fun register(app: SessionsApp, token: String) {
            // A token that arrives while signed out is dropped here. It is sent later, when
            // registerWhenSignedIn sees the next SignedIn.
            if (app.auth.value !is AuthState.SignedIn) return
            app.appScope.launch { // request() is a suspend fun; the setup + call both run inside
                // Failures are only logged, with no retry. The next token rotation or sign-in
                // registers again.
                runCatching {
                    SessionsApi(ServerConfig.baseUrl, app.http) { app.refreshAuth() }.request(
                        "POST", "/api/native-push/register",
                        JsonObject(mapOf("token" to JsonPrimitive(token), "platform" to JsonPrimitive("android"), "app_version" to JsonPrimitive("971863 (1009718630)"))),
                    )
                }
                    .onFailure { Log.i("push", "register failed: ${it.message}") } // best-effort
            }
        }
    }
}
