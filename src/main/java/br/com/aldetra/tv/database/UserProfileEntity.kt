/*
 * Room row keyed by a caller-supplied string id; createdAt defaults to creation time in epoch
 * milliseconds.
 */
package br.com.aldetra.tv.database

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "user_profiles")
data class UserProfileEntity(
    @PrimaryKey val id: String,
    val name: String,
    val isActive: Boolean = false,
    val isKids: Boolean = false,
    val createdAt: Long = System.currentTimeMillis(),
)
