/*
 * Room row for diagnostic_events: auto-numbered id, optional server id, category, message and a
 * creation time that defaults to now in epoch milliseconds.
 */
package br.com.aldetra.tv.database

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "diagnostic_events")
data class DiagnosticEventEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val serverId: String?,
    val category: String,
    val message: String,
    val timestamp: Long = System.currentTimeMillis()
)
