package net.midevio.sessions.app

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

/**
 * The chat outbox's durable pass (unique work "chat-outbox", linear 10 s backoff, see
 * [ChatOutbox.drain]). A true result from [ChatOutbox.deliver] means something is still waiting to
 * be sent or resolved, so WorkManager runs the pass again after the backoff.
 */
class ChatSendWorker(ctx: Context, params: WorkerParameters) : CoroutineWorker(ctx, params) {
    override suspend fun doWork(): Result = if (ChatOutbox.deliver()) Result.retry() else Result.success()
}
