/*
 * Room entity holding the resume position, total duration and a completed flag for one profile,
 * content type and item.
 */
package br.com.aldetra.tv.database

import androidx.room.Entity
import androidx.room.Index

/**
 * With this composite key, saving progress again for the same profile, type and item hits the same
 * row instead of adding a new one.
 */
@Entity(tableName = "playback_progress", primaryKeys = ["profileId", "type", "itemId"], indices = [Index("profileId")])
data class PlaybackProgressEntity(
    val profileId: String,
    val type: String,
    val itemId: String,
    val positionMs: Long,
    val durationMs: Long,
    val updatedAt: Long = System.currentTimeMillis(),
    val completed: Boolean = false
)
