/*
 * Immutable view of account state; nullable fields stay null when the value is unknown.
 */
package br.com.aldetra.tv.core

data class AccountSnapshot(
    val authenticated: Boolean,
    val status: String?,
    val expiresAtEpochSeconds: Long?,
    val activeConnections: Int?,
    val maxConnections: Int?,
    val allowedOutputFormats: List<String>,
    val serverTimeZone: String?,
)
