package br.com.aldetra.tv.database

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Identity mapping: assigns a canonicalKey to a given (serverId, rawStableIdentity) pair.
 */
@Entity(tableName = "channel_mappings")
data class ChannelMappingEntity(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,

    val serverId: String,
    val rawStableIdentity: String,
    val canonicalKey: String,

    val source: String,

    val confidence: Int,

    val ignored: Boolean = false,

    val createdAt: Long = System.currentTimeMillis()
)
