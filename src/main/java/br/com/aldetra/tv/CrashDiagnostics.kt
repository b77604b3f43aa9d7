package br.com.aldetra.tv

import android.content.Context
import android.util.Log
import br.com.aldetra.tv.core.AppLogger
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

// Records start-up and player steps: each mark is logged and appended, timestamped, to a small
// file in the app's files dir, so the last steps before a crash can be read after it.
object CrashDiagnostics {
    private const val TAG = "AldeTra"
    private const val FILE_NAME = "crash-diagnostics.log"
    private const val MAX_BYTES = 64 * 1024L
    private const val KEPT_LINES = 200

    @Synchronized
    fun mark(context: Context, message: String) {
        val stamp = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(Date())
        val line = "$stamp ${AppLogger.sanitize(message)}"
        Log.i(TAG, line)
        runCatching {
            val file = File(context.filesDir, FILE_NAME)
            if (file.length() > MAX_BYTES) {
                file.writeText(file.readLines().takeLast(KEPT_LINES).joinToString("\n", postfix = "\n"))
            }
            file.appendText(line + "\n")
        }
    }
}
