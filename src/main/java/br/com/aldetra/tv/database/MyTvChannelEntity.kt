/*
 * Room entity for the my_tv_channels table, where each row is one channel in a profile's custom
 * lineup and points to a server entry by its lineup index. Within one profile, the unique indices
 * stop two rows from sharing the same server and lineupIndex pair, or the same channelNumber.
 */
package br.com.aldetra.tv.database

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * SQLite treats NULLs as distinct in a unique index, so many rows in one profile may leave
 * channelNumber null; only numbers that are set must differ.
 */
@Entity(
    tableName = "my_tv_channels",
    indices = [
        Index(value = ["profileId", "serverId", "lineupIndex"], unique = true),
        Index(value = ["profileId", "channelNumber"], unique = true),
        Index(value = ["profileId", "canonicalKey"]),
        Index(value = ["profileId", "sortOrder"])
    ]
)
data class MyTvChannelEntity(
    @PrimaryKey val id: String,
    val profileId: String,
    val serverId: String,
    val lineupIndex: Int,
    val channelNumber: Int?,
    val canonicalKey: String?,
    val displayName: String,
    val logoUrl: String?,
    val sortOrder: Int,
    val createdAt: Long = System.currentTimeMillis(),
    val updatedAt: Long = System.currentTimeMillis(),
)
