/*
 * Room table of series categories whose key is the server and category id together, so category
 * ids may repeat across servers.
 */
package br.com.aldetra.tv.database

import androidx.room.Entity

@Entity(
    tableName = "series_categories",
    primaryKeys = ["serverId", "categoryId"],
)
data class SeriesCategoryEntity(
    val serverId: String,
    val categoryId: String,
    val name: String,
)
