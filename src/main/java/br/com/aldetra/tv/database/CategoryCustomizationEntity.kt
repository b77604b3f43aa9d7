/*
 * Holds one override row for each server and category pair, enforced by the unique index. A null
 * customName, hidden set to false and sortOrder 0 leave the category as it is.
 */
package br.com.aldetra.tv.database

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(
    tableName = "category_customizations",
    indices = [Index(value = ["serverId", "categoryId"], unique = true)]
)
data class CategoryCustomizationEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val serverId: String,
    val categoryId: String,
    val customName: String? = null,
    val hidden: Boolean = false,
    val sortOrder: Int = 0
)
