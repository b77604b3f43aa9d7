/*
 * Records per-profile blocked items, keyed by profile, type and item so the same block is stored
 * only once.
 */
package br.com.aldetra.tv.database

import androidx.room.Entity
import androidx.room.Index

@Entity(
    tableName = "content_blocks",
    primaryKeys = ["profileId", "type", "itemId"],
    indices = [Index("profileId")],
)
data class ContentBlockEntity(
    val profileId: String,
    val type: String,
    val itemId: String,
)
