package br.com.aldetra.tv.database

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(
    tableName = "epg_programs",
    indices = [Index("serverId"), Index("epgChannelId"), Index("startUtcMillis"), Index("title")],
)
data class EpgProgramEntity(
    @PrimaryKey val id: String,
    val serverId: String,
    val epgChannelId: String,
    val title: String,
    val description: String?,
    val startUtcMillis: Long,
    val endUtcMillis: Long,
)
