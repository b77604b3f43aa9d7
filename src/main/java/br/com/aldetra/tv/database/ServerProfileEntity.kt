/*
 * Room row for one server profile: base URL, account status, connection counts and last sync time.
 */
package br.com.aldetra.tv.database

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * createdAt defaults to construction time in epoch milliseconds and sets newest-first listing
 * order.
 */
@Entity(tableName = "server_profiles")
data class ServerProfileEntity(
    @PrimaryKey val id: String,
    val name: String,
    val baseUrl: String,
    val isActive: Boolean = false,
    val status: String? = null,
    val expiresAt: Long? = null,
    val activeConnections: Int? = null,
    val maxConnections: Int? = null,
    val outputFormats: String = "",
    val serverTimeZone: String? = null,
    val preferredRegion: String? = null,
    val lastSyncAt: Long? = null,
    val createdAt: Long = System.currentTimeMillis()
)
