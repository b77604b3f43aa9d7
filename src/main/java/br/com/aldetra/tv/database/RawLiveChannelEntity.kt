/*
 * Defines the Room row for the live channel cache. The unique index allows one row per server and
 * stream id. The other two indices serve lookups by category or by the removal flag within a
 * server.
 */
package br.com.aldetra.tv.database

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Cache bruto e minimo da lista de canais ao vivo.
 * Mantem campos para identidade e sync.
 */
@Entity(
    tableName = "raw_live_channels",
    indices = [
        Index(value = ["serverId", "streamId"], unique = true),
        Index(value = ["serverId", "categoryId"]),
        Index(value = ["serverId", "isRemoved"])
    ]
)
/**
 * Room generates the id when it is left at 0. lastSeenAt defaults to the clock time in
 * milliseconds when the object is built, not when it is written.
 */
data class RawLiveChannelEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val serverId: String,
    val streamId: Int,
    val name: String,
    val streamIcon: String?,
    val epgChannelId: String?,
    val categoryId: String?,
    val added: Long?,
    val tvArchive: Boolean,
    val directSource: String?,
    val containerExtension: String?,
    val stableIdentity: String,
    val lastSeenAt: Long = System.currentTimeMillis(),
    val isRemoved: Boolean = false
)
