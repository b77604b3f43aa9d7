/*
 * Room row storing one series' metadata, such as name, cover, plot and rating.
 */
package br.com.aldetra.tv.database

import androidx.room.Entity

/**
 * The composite key lets the same id be stored once per serverId.
 */
@Entity(
    tableName = "series_items",
    primaryKeys = ["id", "serverId"]
)
data class SeriesItemEntity(
    val id:          String,
    val serverId:    String,
    val seriesId:    Int,
    val name:        String,
    val categoryId:  String?,
    val cover:       String?,
    val plot:        String?,
    val genre:       String?,
    val releaseDate: String?,
    val rating:      String?,
    val backdropUrl: String?
)
