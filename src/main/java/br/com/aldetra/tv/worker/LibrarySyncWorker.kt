package br.com.aldetra.tv.worker

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import br.com.aldetra.tv.SmartIPTVApplication

/**
 * Refreshes the active server's library in the background.
 */
class LibrarySyncWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        val application = applicationContext as SmartIPTVApplication
        val server = application.container.database.serverDao().active()
            ?: return Result.success() // No server configured — nothing to do.
        return runCatching {
            application.container.library.sync(server.id)
            Result.success()
        }.getOrElse {
            // Any failure is handed back to WorkManager for a retry.
            Result.retry()
        }
    }
}
