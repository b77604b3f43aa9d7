/*
 * Stores one Room row per server sync run: timing, status, per-category counts and an optional
 * message.
 */
package br.com.aldetra.tv.database

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * With id left at 0, Room generates the key on insert.
 */
@Entity(tableName = "sync_history")
data class SyncHistoryEntity(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0L,
    val serverId: String,
    val startedAt: Long,
    val finishedAt: Long? = null,
    val status: String,
    val liveCount: Int = 0,
    val logicalCount: Int = 0,
    val vodCount: Int = 0,
    val seriesCount: Int = 0,
    val epgProgramCount: Int = 0,
    val message: String? = null,
)
