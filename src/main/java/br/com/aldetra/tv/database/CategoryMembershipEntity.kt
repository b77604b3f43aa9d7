/*
 * Links categories to logical channels. The composite key allows each channel only once per
 * category, and the two single-column indices support lookups from either side.
 */
package br.com.aldetra.tv.database

import androidx.room.Entity
import androidx.room.Index

@Entity(
    tableName = "category_memberships",
    primaryKeys = ["categoryId", "logicalChannelId"],
    indices = [
        Index(value = ["logicalChannelId"]),
        Index(value = ["categoryId"])
    ]
)
data class CategoryMembershipEntity(
    val categoryId: String,
    val logicalChannelId: String,
    val sortOrder: Int
)
