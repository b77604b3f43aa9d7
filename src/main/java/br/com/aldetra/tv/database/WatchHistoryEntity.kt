/*
 * Room table of watch-history rows, indexed on profileId then lastWatchedAt so per-profile,
 * recency-ordered lookups can use the index.
 */
package br.com.aldetra.tv.database

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(
    tableName = "watch_history",
    indices = [Index(value = ["profileId", "lastWatchedAt"])]
)
/**
 * lastWatchedAt defaults to the epoch-millisecond time the object is constructed, not when it is
 * inserted.
 */
data class WatchHistoryEntity(
    @PrimaryKey val id: String,
    val profileId: String,
    val type: String,
    val itemId: String,
    val title: String,
    val imageUrl: String?,
    val lastWatchedAt: Long = System.currentTimeMillis()
)
