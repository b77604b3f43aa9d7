/*
 * Room table vod_items, one row per item keyed by id alone; every field except id, serverId,
 * streamId and name may be null.
 */
package br.com.aldetra.tv.database

import androidx.room.Entity
import androidx.room.Index

/**
 * Column order matters: the index serves filters on serverId, or serverId with categoryId, but not
 * categoryId alone.
 */
@Entity(
    tableName = "vod_items",
    primaryKeys = ["id"],
    indices = [Index(value = ["serverId", "categoryId"])]
)
data class VodItemEntity(
    val id: String,
    val serverId: String,
    val streamId: Int,
    val name: String,
    val categoryId: String?,
    val streamIcon: String?,
    val containerExtension: String?,
    val rating: String?,
    val year: String?,
    val plot: String?,
    val genre: String?,
    val director: String?,
    val cast: String?,
    val duration: String?,
    val backdropUrl: String?
)
