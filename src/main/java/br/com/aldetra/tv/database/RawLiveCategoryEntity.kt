/*
 * Room entity for a live category row, keyed by serverId plus categoryId, with serverId indexed
 * for lookups by server.
 */
package br.com.aldetra.tv.database

import androidx.room.Entity
import androidx.room.Index

@Entity(
    tableName = "raw_live_categories",
    primaryKeys = ["serverId", "categoryId"],
    indices = [Index("serverId")],
)
data class RawLiveCategoryEntity(
    val serverId: String,
    val categoryId: String,
    val name: String,
    val parentId: String? = null,
)
