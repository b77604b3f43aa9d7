/*
 * Bundles program, channel, current and future counts with the last sync record and both
 * timezones; sync and server timezone may be null.
 */
package br.com.aldetra.tv.repository

import br.com.aldetra.tv.database.SyncHistoryEntity

data class EpgDiagnostics(
    val programCount: Int,
    val channelCount: Int,
    val currentCount: Int,
    val futureCount: Int,
    val lastSync: SyncHistoryEntity?,
    val timezoneServer: String?,
    val timezoneDevice: String,
)
