package br.com.aldetra.tv.database

import androidx.room.Entity
import androidx.room.Index

@Entity(
    tableName = "favorites",
    primaryKeys = ["profileId", "type", "itemId"],
    indices = [Index("profileId")],
)
data class FavoriteEntity(
    val profileId: String,
    val type: String,
    val itemId: String,
    val createdAt: Long = System.currentTimeMillis(),
)
