/*
 * Holds one account's auth flag, status, expiry, connection counts, allowed output formats and
 * server time zone.
 */
package br.com.aldetra.tv.xtream

data class XtreamAccountInfo(
    val auth: Boolean,
    val status: String?,
    val expDate: Long?,
    val activeCons: Int?,
    val maxConnections: Int?,
    val allowedOutputFormats: List<String>,
    val serverTimeZone: String?,
)
