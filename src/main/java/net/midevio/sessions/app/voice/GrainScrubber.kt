/*
 * Renders short grains from pcm and sums overlapping grains into one float buffer, which a daemon
 * worker thread drains into an AudioTrack. The line, worker, pending and mix fields are read and
 * written under lock. play() opens the line if needed, mixes in a grain and starts a worker if
 * none is running. The worker exits once pending reaches zero or it is no longer the current
 * worker. closeLine() detaches the line and worker under the lock, then pauses, flushes and
 * releases the track outside it.
 */
package net.midevio.sessions.app.voice

import android.media.AudioTrack
import kotlin.math.max

class GrainScrubber(
    val pcm: Pcm,
    val openLine: () -> AudioTrack? = AndroidAudio::scrubLine,
    val now: () -> Long = System::currentTimeMillis,
) {
    var idleSince = 0L
    var lastGrainAt = 0L
    var lastSecs = 0.0
    var lastT = 0L
    var line: AudioTrack? = null
    /**
     * Count of unwritten samples at the start of mix; zero means the worker has nothing left to
     * drain.
     */
    var pending = 0
    var worker: Thread? = null
    val lock = Any()
    var mix = FloatArray(0)

    /**
     * Render one grain and sum it into the pending mix, so overlapping grains
     * add up. Opens the line and starts the worker thread when needed.
     */
    fun play(forward: Boolean, secs: Double, speed: Double) {
        synchronized(lock) {
            if (line == null) line = openLine()
            val ln = line ?: return
            val grain = render(pcm, forward, secs, speed) ?: return
            // The buffer grows to at least 48000 samples, one second at 48 kHz, so that short
            // grains do not force a resize on each call.
            if (mix.size < grain.size + pending) {
                mix = mix.copyOf(max((grain.size + pending), 48000))
            }
            for (i in grain.indices) mix[i] += grain[i]
            // This takes the max, not the sum, because every grain is laid over mix from index 0,
            // so pending is the longest unread span.
            pending = max(pending, grain.size)
            idleSince = 0L
            if (worker == null)
                // Drains the summed grains into the line until nothing is pending.
                Thread(
                        {
                            ln.play()
                            while (true) {
                                val chunk = synchronized(lock) {
                                    // A worker that closeLine() or a newer worker has replaced
                                    // stops here and leaves the shared state alone.
                                    if (worker !== Thread.currentThread()) null
                                    else if (pending == 0) {
                                        idleSince = now()
                                        // the next play() starts a new worker
                                        if (worker === Thread.currentThread()) worker = null
                                        null
                                    } else {
                                        val p = pending
                                        pending = 0
                                        // The pending samples are copied out and then zeroed, so
                                        // the next grain sums onto silence.
                                        mix.copyOf(p).also { mix.fill(0f, 0, p) }
                                    }
                                } ?: break
                                // This write runs outside the lock, so play() can keep mixing
                                // while it blocks.
                                ln.write(chunk, 0, chunk.size, AudioTrack.WRITE_BLOCKING)
                            }
                        },
                        "seq1-scrub",
                    )
                    .also { it.isDaemon = true; it.start() }
                    .also { worker = it }
        }
    }

    fun closeLine() {
        val ln = synchronized(lock) {
            val l = line
            line = null
            worker = null
            l
        }
        // The track is shut down outside the lock, and any failure is swallowed.
        if (ln != null) runCatching {
            runCatching {
                ln.pause()
                ln.flush()
                ln.release()
            }
        }
    }
}
