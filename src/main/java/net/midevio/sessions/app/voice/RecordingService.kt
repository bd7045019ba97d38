package net.midevio.sessions.app.voice

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import java.io.ByteArrayOutputStream
import java.io.File
import kotlin.math.sqrt
import kotlinx.coroutines.launch
import net.midevio.sessions.app.Platform

/**
 * The foreground service that holds the microphone while a recording runs. Actions: `start`
 * (with the purpose and target), `stop` (the recording is handed to [VoiceActions.onRecorded])
 * and `cancel` (it is dropped). It reads 16 kHz mono PCM from [AudioRecord], publishes the
 * recording on [Recorder.active] and its input level on [Recorder.level], and writes it as WAV.
 */
class RecordingService : Service() {
    companion object {
        const val RATE = 16_000
        const val MIME = "audio/wav"
        private const val NOTIFICATION_ID = 4713

        /** Starts recording for [purpose] into [target] (a session, or null). */
        fun start(ctx: Context, purpose: Purpose, target: String?) {
            val intent = Intent(ctx, RecordingService::class.java)
                .setAction("start")
                .putExtra("purpose", purpose.name)
                .putExtra("target", target)
            ctx.startForegroundService(intent)
        }
    }

    private var recording: ActiveRecording? = null
    private var capture: Thread? = null
    private val pcm = ByteArrayOutputStream()
    @Volatile private var running = false

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            "start" -> begin(
                Purpose.valueOf(intent.getStringExtra("purpose") ?: Purpose.RECORD.name),
                intent.getStringExtra("target"),
            )
            "stop" -> end(keep = true)
            "cancel" -> end(keep = false)
        }
        return START_NOT_STICKY
    }

    private fun begin(purpose: Purpose, target: String?) {
        // One recording at a time: a second start while one runs is ignored.
        if (recording != null) return
        val nm = getSystemService(NotificationManager::class.java)!!
        nm.createNotificationChannel(NotificationChannel("recording", "Recording", NotificationManager.IMPORTANCE_LOW))
        val n = NotificationCompat.Builder(this, "recording")
            .setSmallIcon(android.R.drawable.ic_btn_speak_now)
            .setContentTitle("Recording")
            .setOngoing(true)
            .build()
        ServiceCompat.startForeground(this, NOTIFICATION_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE)
        val minBuf = AudioRecord.getMinBufferSize(RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
        val mic = runCatching {
            AudioRecord(
                MediaRecorder.AudioSource.MIC, RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, maxOf(minBuf, RATE / 5),
            ).also { r -> runCatching { r.startRecording() }.onFailure { r.release() }.getOrThrow() }
        }.getOrNull()
        if (mic == null) {
            Recorder.abort(purpose, "Couldn't open the microphone")
            stopSelf()
            return
        }
        val rec = ActiveRecording(purpose, target, System.currentTimeMillis())
        recording = rec
        pcm.reset()
        running = true
        capture = Thread({ read(mic) }, "seq1-recorder").also { it.start() }
        Recorder._active.value = rec
    }

    /** Reads 100 ms at a time until stopped, keeping the samples and publishing their level. */
    private fun read(mic: AudioRecord) {
        val buf = ShortArray(RATE / 10)
        try {
            while (running) {
                val n = mic.read(buf, 0, buf.size)
                if (n < 0) break
                var sum = 0.0
                for (i in 0 until n) {
                    val s = buf[i].toInt()
                    pcm.write(s and 0xFF)
                    pcm.write((s shr 8) and 0xFF)
                    sum += s.toDouble() * s
                }
                if (n > 0) Recorder._level.value = (sqrt(sum / n) / 32768.0).toFloat().coerceIn(0f, 1f)
            }
        } finally {
            runCatching { mic.stop() }
            mic.release()
        }
    }

    private fun end(keep: Boolean) {
        val rec = recording ?: run { stopSelf(); return }
        running = false
        capture?.join()
        capture = null
        recording = null
        Recorder._active.value = null
        Recorder._level.value = 0f
        val bytes = pcm.toByteArray()
        pcm.reset()
        if (keep) {
            val file = File(cacheDir, "recording-${rec.startedAt}.wav")
            writeWav(file, bytes, RATE)
            // The duration is that of the audio captured: 2 bytes a sample.
            val durationMs = bytes.size / 2 * 1000L / RATE
            Platform.require().appScope.launch {
                try {
                    VoiceActions.onRecorded(rec, file, MIME, durationMs)
                } finally {
                    file.delete()
                }
            }
        }
        ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
        stopSelf()
    }
}
