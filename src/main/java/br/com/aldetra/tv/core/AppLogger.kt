/*
 * Writes warnings and errors to the platform log with credentials masked; debug messages are
 * dropped.
 */
package br.com.aldetra.tv.core

import android.util.Log

object AppLogger {
    private const val TAG = "AldeTra"
    /**
     * "username=u1&password=p1" becomes "username=***&password=***"; a value ends at & or
     * whitespace.
     */
    private val queryCredentialPattern = Regex(
        """(?i)(username|password|token)=([^&\s]+)""",
    )
    private val xtreamPlaybackPathPattern = Regex(
        """(?i)/(live|movie|series)/[^/\s?]+/[^/\s?]+/""",
    )
    /**
     * "Authorization: Bearer abc" becomes "Authorization: ***", because up to two tokens are
     * masked.
     */
    private val authHeaderPattern = Regex(
        """(?i)(authorization\s*[:=]\s*)([^,;\s]+(?:\s+[^,;\s]+)?)""",
    )

    // Debug messages are not logged.
    fun d(message: String) {
    }

    fun w(message: String, throwable: Throwable? = null) {
        // The stack trace is appended before sanitizing, so exception text is masked too.
        Log.w(TAG, sanitize(message + throwable?.let { "\n" + Log.getStackTraceString(it) }.orEmpty()))
    }

    fun e(message: String, throwable: Throwable? = null) {
        Log.e(TAG, sanitize(message + throwable?.let { "\n" + Log.getStackTraceString(it) }.orEmpty()))
    }

    fun sanitize(value: String): String {
        return value
            .replace(queryCredentialPattern) { match -> "${match.groupValues[1]}=***" }
            .replace(xtreamPlaybackPathPattern) { match -> "/${match.groupValues[1]}/***/***/" }
            .replace(authHeaderPattern) { match -> "${match.groupValues[1]}***" }
    }
}
