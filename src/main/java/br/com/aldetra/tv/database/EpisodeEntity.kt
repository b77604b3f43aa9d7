package br.com.aldetra.tv.database

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(
    tableName = "episodes",
    indices = [Index("seriesId"), Index(value = ["seriesId", "seasonNumber", "episodeNumber"])],
)
data class EpisodeEntity(
    @PrimaryKey val id: String,
    val serverId: String,
    val seriesId: String,
    val episodeId: Int,
    val seasonNumber: Int,
    val episodeNumber: Int,
    val title: String,
    val containerExtension: String?,
    val duration: String?,
    val plot: String?,
    val imageUrl: String?,
)
