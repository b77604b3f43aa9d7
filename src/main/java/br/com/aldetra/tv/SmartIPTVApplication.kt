/*
 * Starts the app: the shared container is built in onCreate, then one-time background setup runs.
 * That setup initializes WorkManager, prepares the default library profile on a coroutine and,
 * after half a second, schedules a library sync every 12 hours that needs a network. Each step
 * catches its own failure, records it with CrashDiagnostics and logs it, so startup goes on. The
 * AtomicBoolean guard turns repeat calls into no-ops.
 */
package br.com.aldetra.tv

import android.app.Application
import android.content.Context
import android.os.Build
import android.util.Log
import androidx.work.Configuration
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import br.com.aldetra.tv.worker.LibrarySyncWorker
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class SmartIPTVApplication : Application() {

    /**
     * SupervisorJob keeps one failing child from cancelling its sibling, and Dispatchers.Default
     * keeps this work off the main thread.
     */
    private val appScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val backgroundInitStarted = AtomicBoolean(false)
    /**
     * SYNCHRONIZED builds the container once, and concurrent first callers wait for it. Marks
     * before and after show whether a crash happened during construction.
     */
    val container: AppContainer by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        CrashDiagnostics.mark(this, "Creating AppContainer")
        AppContainer(this).also {
            CrashDiagnostics.mark(this, "AppContainer created")
        }
    }

    override fun onCreate() {
        super.onCreate()
        Log.i(TAG, "Starting Smartphone / Tablet; model=${Build.MODEL}; api=${Build.VERSION.SDK_INT}")
        // Reading the property forces construction during onCreate, before the background
        // coroutines use it.
        container
        startBackgroundInitialization()
    }

    fun startBackgroundInitialization() {
        // Only the first caller flips false to true; every later call returns here.
        if (!backgroundInitStarted.compareAndSet(false, true)) return
        CrashDiagnostics.mark(this, "Starting background initialization")
        runCatching {
            // WorkManager throws if it is already initialized; runCatching absorbs that and setup
            // continues.
            WorkManager.initialize(this, Configuration.Builder().build())
            CrashDiagnostics.mark(this, "WorkManager initialized")
        }.onFailure { ex ->
            CrashDiagnostics.mark(this, "WorkManager initialization failed: ${ex.javaClass.simpleName}: ${ex.message.orEmpty()}")
            Log.e(TAG, "WorkManager initialization failed", ex)
        }
        appScope.launch {
            runCatching {
                container.library.ensureDefaultProfile()
            }.onSuccess {
                CrashDiagnostics.mark(this@SmartIPTVApplication, "Default profile ready")
            }.onFailure { ex ->
                CrashDiagnostics.mark(this@SmartIPTVApplication, "Default profile failed: ${ex.javaClass.simpleName}: ${ex.message.orEmpty()}")
                Log.e(TAG, "Default profile initialization failed", ex)
            }
        }
        appScope.launch {
            // Scheduling waits 500 ms after launch.
            delay(500)
            runCatching {
                val request = PeriodicWorkRequest.Builder(LibrarySyncWorker::class.java, 12, TimeUnit.HOURS)
                    .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                    .build()
                // With KEEP, an existing "library-sync" schedule stays and this request is
                // dropped, so each launch does not restart the 12-hour period.
                WorkManager.getInstance(this@SmartIPTVApplication).enqueueUniquePeriodicWork(
                    "library-sync",
                    ExistingPeriodicWorkPolicy.KEEP,
                    request,
                )
                CrashDiagnostics.mark(this@SmartIPTVApplication, "Periodic sync scheduled")
            }.onFailure { ex ->
                CrashDiagnostics.mark(this@SmartIPTVApplication, "Periodic sync scheduling failed: ${ex.javaClass.simpleName}: ${ex.message.orEmpty()}")
                Log.e(TAG, "Periodic sync scheduling failed", ex)
            }
        }
    }

    companion object {
        private const val TAG = "AldeTra"
    }
}
