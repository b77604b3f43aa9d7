/*
 * Stores one normalized channel per server. The unique serverId and canonicalKey index allows only
 * one row for each key on each server. The serverId and sortOrder index serves ordered reads
 * within one server.
 */
package br.com.aldetra.tv.database

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(
    tableName = "canonical_channels",
    indices = [
        Index(value = ["serverId", "canonicalKey"], unique = true),
        Index(value = ["serverId", "sortOrder"])
    ]
)
data class CanonicalChannelEntity(
    @PrimaryKey val id: String,
    val serverId: String,
    val canonicalKey: String,
    val displayName: String,
    val logoUrl: String?,
    val originalCategoryId: String?,
    val mappingSource: String,
    val confidence: Int,
    val sortOrder: Int,
    val channelNumber: Int?,
    val createdAt: Long = System.currentTimeMillis(),
    val updatedAt: Long = System.currentTimeMillis(),
)
