/*
 * The composite key lets different servers reuse the same categoryId.
 */
package br.com.aldetra.tv.database

import androidx.room.Entity

@Entity(tableName = "vod_categories", primaryKeys = ["serverId", "categoryId"])
data class VodCategoryEntity(val serverId: String, val categoryId: String, val name: String)
