/*
 * Holds named categories belonging to a profile, each with a sort order and a hidden flag that
 * defaults to false, indexed by profileId.
 */
package br.com.aldetra.tv.database

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(tableName = "custom_categories", indices = [Index("profileId")])
data class CustomCategoryEntity(
    @PrimaryKey val id: String,
    val profileId: String,
    val name: String,
    val sortOrder: Int,
    val hidden: Boolean = false,
)
